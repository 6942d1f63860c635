package pro.ralbevio.spot.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.commands.MAddAssetCommand;
import pro.ralbevio.spot.common.commands.MTransferCommand;
import pro.ralbevio.spot.common.requests.MLimitOrderHR;
import pro.ralbevio.spot.data.NeexSpotDataClient;
import pro.ralbevio.spot.tests.Fixture;
import pro.ralbevio.spot.userdata.Account;
import pro.ralbevio.spot.userdata.Order;

class NeexSpotAdminClientTest {

    @Test
    void addedAssetAppearsThenLeaves() throws Throwable {
        NeexSpotDataClient data = Fixture.data();
        String symbol = "A" + Fixture.next();
        Fixture.admin().addAsset(symbol);
        // The asset may show up some time after addAsset returns, so the check is passed to
        // Fixture.await.
        assertTrue(Fixture.await(() -> data.getAsset(symbol) != null));
        Fixture.admin().removeAsset(symbol);
        assertTrue(Fixture.await(() -> data.getAsset(symbol) == null));
    }

    @Test
    void addedPairTakesOrdersUntilRemoved() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig config = Fixture.addPair();
        String symbol = config.getSymbol();
        assertTrue(Fixture.await(() -> client.getAllPairs().stream().anyMatch(p -> p.getSymbol().equals(symbol))));
        // The pair is fresh, so this buy has no opposite orders and status 0 is expected.
        Order order = client.placeOrder(limit(symbol, Fixture.next(), "1", "10"));
        assertEquals(0, order.getStatus());
        Fixture.admin().removePair(symbol);
        assertTrue(Fixture.await(() -> client.getAllPairs().stream().noneMatch(p -> p.getSymbol().equals(symbol))));
        // Once the pair is gone, placing an order on it must fail with a RuntimeException instead
        // of returning an order.
        assertThrows(RuntimeException.class, () -> client.placeOrder(limit(symbol, Fixture.next(), "1", "10")));
    }

    @Test
    void transferAddsToAccount() throws Throwable {
        NeexSpotDataClient data = Fixture.data();
        String symbol = "T" + Fixture.next();
        long user = Fixture.next();
        Fixture.admin().addAsset(symbol);
        assertTrue(Fixture.await(() -> data.getAsset(symbol) != null));
        int assetId = data.getAsset(symbol).getId();
        // Each transfer takes its own command id from Fixture.next(), so both are applied: 12.5 +
        // 2.25 = 14.75.
        Fixture.admin().transfer(Fixture.next(), user, symbol, new BigDecimal("12.5"));
        Fixture.admin().transfer(Fixture.next(), user, symbol, new BigDecimal("2.25"));
        // available() turns a missing account into zero, so the condition can be polled before the
        // first transfer lands; compareTo ignores scale, so 14.75 and 14.750 both pass.
        assertTrue(Fixture.await(() -> available(data.getAccount(user, assetId)).compareTo(new BigDecimal("14.75")) == 0));
    }

    @Test
    void feeSettingsApplyToLaterFills() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig config = Fixture.addPair();
        String symbol = config.getSymbol();
        long user = Fixture.next();
        long other = Fixture.next();
        assertTrue(Fixture.await(() -> client.getPair(symbol) != null));
        // Taker rate first, as the method takes them.
        Fixture.admin().updateFeeSettings(Fixture.next(), user, config.getId(), new BigDecimal("0.002"), new BigDecimal("0.001"));
        // The user rests a sell (maker), the other takes it: fee 10 * 0.001.
        Order made = client.placeOrder(limit(symbol, user, "-1", "10"));
        // This buy of 1 at 10 crosses the user's resting sell at 10 and fills at once.
        Order taken = client.placeOrder(limit(symbol, other, "1", "10"));
        assertEquals(3, taken.getStatus());
        // The other user has no fee settings of its own here, so its taker fee must be zero.
        assertEquals(0, taken.getFee().signum());
        // The maker's order changes only as a side effect of the other user's order, so its filled
        // status is awaited.
        assertTrue(Fixture.await(() -> client.getOrder(user, made.getOrderId()).getStatus() == 3));
        // compareTo is used so the check holds for any scale of the fee.
        assertEquals(0, new BigDecimal("0.01").compareTo(client.getOrder(user, made.getOrderId()).getFee()));
        // The other rests a sell, the user takes it: fee 20 * 0.002.
        client.placeOrder(limit(symbol, other, "-2", "10"));
        // Here the user is the taker, so the taker rate of 0.002 applies, not the maker rate of
        // 0.001.
        Order bought = client.placeOrder(limit(symbol, user, "2", "10"));
        assertEquals(3, bought.getStatus());
        assertEquals(0, new BigDecimal("0.04").compareTo(bought.getFee()));
    }

    @Test
    void basicCommandsApplyLikeTheirMethods() throws Throwable {
        NeexSpotDataClient data = Fixture.data();
        String symbol = "C" + Fixture.next();
        long user = Fixture.next();
        MAddAssetCommand add = new MAddAssetCommand();
        add.setAssetSymbol(symbol);
        // The add-asset command takes only a symbol, which is then expected to act as
        // addAsset(symbol) does.
        Fixture.admin().sendBasicCommand(add);
        assertTrue(Fixture.await(() -> data.getAsset(symbol) != null));
        MTransferCommand transfer = new MTransferCommand();
        transfer.setCommandId(Fixture.next());
        transfer.setUserId(user);
        transfer.setAssetSymbol(symbol);
        transfer.setAmount(new BigDecimal("3"));
        Fixture.admin().sendBasicCommand(transfer);
        // The asset id is read only after the await above has seen the asset.
        int assetId = data.getAsset(symbol).getId();
        assertTrue(Fixture.await(() -> available(data.getAccount(user, assetId)).compareTo(new BigDecimal("3")) == 0));
    }

    @Test
    void sendWithoutNodeServerThrowsConnectException() {
        // Nothing listens on this port: init ends without an event logger, and the send reports it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // assertTimeoutPreemptively caps the whole block at 10 seconds, so a hanging init or
            // send fails the test instead of stalling the suite.
            NeexSpotAdminClient admin = new NeexSpotAdminClient().setServerInfo(Fixture.HOST, 10999)
                    .setLocalNodeName("neex-spot-adminclient-" + Fixture.next()).init();
            // init itself is expected to succeed; the ConnectException comes from the first send.
            assertThrows(ConnectException.class, () -> admin.addAsset("N" + Fixture.next()));
        });
    }

    /**
     * The sign of quantity is the side: the tests pass "-1" for a sell and "1" for a buy. Each
     * order gets a fresh client order id.
     */
    private static MLimitOrderHR limit(String symbol, long user, String quantity, String price) {
        MLimitOrderHR order = new MLimitOrderHR();
        order.productSymbol = symbol;
        order.userId = user;
        order.clientOrderId = "c" + Fixture.next();
        order.quantity = new BigDecimal(quantity);
        order.price = new BigDecimal(price);
        return order;
    }

    private static BigDecimal available(Account account) {
        return account == null ? BigDecimal.ZERO : account.getAvailable();
    }
}
