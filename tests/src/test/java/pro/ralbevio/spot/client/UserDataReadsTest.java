/*
 * Funds a seller with base and a buyer with quote through the admin client, has them trade one
 * unit at 100, and reads the results back through the trading client. The reads cover balances,
 * orders by id and by client order id, and active orders. The assets and the pair are awaited
 * first because the client learns of them asynchronously, and getAsset supplies the asset ids that
 * getAccount needs.
 */
package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.ralbevio.spot.client.Trading.assertDec;
import static pro.ralbevio.spot.client.Trading.limit;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.tests.Fixture;
import pro.ralbevio.spot.userdata.Account;
import pro.ralbevio.spot.userdata.Order;

/** The user data reads of the trading client: balances after transfers and a fill, orders by id and client id. */
class UserDataReadsTest {

    @Test
    void readsReflectTransfersAndOrders() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long seller = Fixture.next(), buyer = Fixture.next();
        Fixture.admin().transfer(Fixture.next(), seller, pair.getBase(), new BigDecimal("5"));
        Fixture.admin().transfer(Fixture.next(), buyer, pair.getQuote(), new BigDecimal("1000"));
        int base = Trading.await(() -> client.getAsset(pair.getBase()), a -> true).getId();
        int quote = Trading.await(() -> client.getAsset(pair.getQuote()), a -> true).getId();
        Trading.await(() -> client.getPair(pair.getSymbol()), p -> true);

        assertDec("1000", client.getAccount(buyer, quote).getAvailable());
        // The ask for 2 at 100 rests. The bid for 1 at 100 then fills against it completely
        // (status 3), leaving the ask open with 1 executed.
        Order sell = client.placeOrder(limit(pair, seller, "ask", "-2", "100"));
        Order buy = client.placeOrder(limit(pair, buyer, "bid", "1", "100"));
        assertEquals(3, buy.getStatus());

        // No fee settings are made here, so the balances are the bare trade: the buyer has 1000 -
        // 1 × 100 = 900 quote and 1 base.
        assertDec("900", client.getAccount(buyer, quote).getAvailable());
        assertDec("1", client.getAccount(buyer, base).getAvailable());
        // The seller has exactly two accounts, base and quote: base is 5 - 1 = 4 and quote is 0 +
        // 100 = 100. List.copyOf takes a fixed list of whatever collection getAllAccounts returns.
        List<Account> accounts = List.copyOf(client.getAllAccounts(seller));
        assertEquals(2, accounts.size());
        for (Account a : accounts) {
            assertEquals(seller, a.getUserId());
            assertDec(a.getAssetId() == base ? "4" : "100", a.getAvailable());
        }
        Order byId = client.getOrder(seller, sell.getOrderId());
        assertEquals(0, byId.getStatus());
        assertDec("1", byId.getExecutedQty());
        // Looking up an order by client order id finds the same order as looking it up by id, for
        // both the open ask and the filled bid.
        assertEquals(sell.getOrderId(), client.getOrder(seller, "ask").getOrderId());
        assertEquals(buy.getOrderId(), client.getOrder(buyer, "bid").getOrderId());
        // Only the half-filled ask is active. The filled bid does not appear among the buyer's
        // active orders.
        assertEquals(List.of(sell.getOrderId()), client.getActiveOrders(seller).stream().map(Order::getOrderId).toList());
        assertTrue(client.getActiveOrders(buyer).isEmpty());
    }
}
