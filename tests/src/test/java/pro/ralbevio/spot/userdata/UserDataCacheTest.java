/*
 * Funds a fresh user with 7 of the quote asset and places one limit order with client id "c" +
 * user through the shared client. It then starts a separate UserDataCache with initSync, gives it
 * the server address by hand and waits for init. The cache must show the balance, find the order
 * by id and by client id, and pick up a later transfer without being started again.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.limit;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.same;

import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.Future;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.tests.Fixture;

/** The user data cache run on its own thread, pointed at the server by hand. */
class UserDataCacheTest {
    @Test
    void initSyncThenServerInfoThenReads() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long user = Fixture.next();
        assertTrue(Fixture.await(() -> client.getPair(pair.getSymbol()) != null));
        // Accounts are looked up by asset id, so the quote asset's id is taken from the client.
        int quote = client.getAsset(pair.getQuote()).getId();
        Fixture.admin().transfer(Fixture.next(), user, pair.getQuote(), new BigDecimal("7"));
        Order order = client.placeOrder(limit(pair, user, "c" + user, "1", "5"));

        UserDataCache cache = new UserDataCache(100);
        Future<Object> init = cache.initSync();
        // The server address is given after initSync has started, and init.sync() waits for init
        // to finish.
        cache.setServerInfo(new NodeInfo("neex-spot", "neex-spot-userdataserver", Fixture.HOST, UserDataCache.SERVER_PORT));
        init.sync();
        assertTrue(same("7", cache.getAccount(user, quote).getAvailable()));
        assertEquals(order.getOrderId(), cache.getOrder(user, order.getOrderId()).getOrderId());
        assertEquals(order.getOrderId(), cache.getOrder(user, "c" + user).getOrderId());
        assertEquals(1, cache.getActiveOrders(user).size());
        // An order id that was never placed yields null rather than an error.
        assertNull(cache.getOrder(user, order.getOrderId() + 1));
        Fixture.admin().transfer(Fixture.next(), user, pair.getQuote(), new BigDecimal("2"));
        // The second transfer reaches the running cache as an update, so the test polls until
        // available shows 7 + 2 = 9.
        assertTrue(Fixture.await(() -> same("9", cache.getAccount(user, quote).getAvailable())));
    }
}
