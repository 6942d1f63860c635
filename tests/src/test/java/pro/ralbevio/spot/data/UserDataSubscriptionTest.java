/*
 * Registers an update listener on the data client's user data cache and checks that each reported
 * user holds only what changed. A transfer reports the touched account, a resting order reports
 * the order with no accounts, and a fill reports both users' changed accounts and orders. await
 * polls the collected users for one that matches a condition. mReceived is cleared before each
 * step so that older reports cannot satisfy the next check.
 */
package pro.ralbevio.spot.data;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.limit;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.market;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.same;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.tests.Fixture;
import pro.ralbevio.spot.userdata.Order;
import pro.ralbevio.spot.userdata.User;

/** The data client's user data cache reports the users that changed, holding just what changed. */
class UserDataSubscriptionTest {
    /**
     * Holds every user object the update listener has been handed, in arrival order. It is a
     * copy-on-write list, so each stream in await iterates a stable copy while entries are added.
     */
    private final List<User> mReceived = new CopyOnWriteArrayList<>();

    private User await(long userId, Predicate<User> condition) throws InterruptedException {
        assertTrue(Fixture.await(() -> mReceived.stream().anyMatch(u -> u.getId() == userId && condition.test(u))), "user " + userId);
        // Returns the first matching user, which is the earliest report that meets the condition.
        return mReceived.stream().filter(u -> u.getId() == userId && condition.test(u)).findFirst().get();
    }

    @Test
    void updateListenerGetsTheChangedItems() throws Throwable {
        NeexSpotDataClient data = Fixture.data();
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long seller = Fixture.next(), buyer = Fixture.next();
        assertTrue(Fixture.await(() -> client.getPair(pair.getSymbol()) != null));
        int base = client.getAsset(pair.getBase()).getId(), quote = client.getAsset(pair.getQuote()).getId();
        // Reads load the users into the cache: only cached users are reported
        assertTrue(data.getActiveOrders(seller).isEmpty() && data.getActiveOrders(buyer).isEmpty());
        data.getUserDataCache().setUpdateListener(mReceived::addAll);

        Fixture.admin().transfer(Fixture.next(), seller, pair.getQuote(), new BigDecimal("3"));
        // The first transfer creates the quote account. Its report is cleared before the base
        // transfer, so the next check sees only the base change.
        await(seller, e -> e.getAccounts().get(quote) != null);
        mReceived.clear();
        Fixture.admin().transfer(Fixture.next(), seller, pair.getBase(), new BigDecimal("5"));
        User u = await(seller, e -> e.getAccounts().get(base) != null);
        // The base report carries the base account at 5 and no quote account, since the quote
        // balance did not change.
        assertTrue(same("5", u.getAccounts().get(base).getAvailable()) && u.getAccounts().get(quote) == null);
        assertTrue(u.getActiveOrders().isEmpty() && u.getSettledOrders().isEmpty());

        mReceived.clear();
        Order sell = client.placeOrder(limit(pair, seller, "", "-2", "10"));
        u = await(seller, e -> e.getActiveOrders().get(sell.getOrderId()) != null);
        // Placing the ask changes only the orders: the report holds the new active order and no
        // accounts.
        assertTrue(u.getAccounts().items().isEmpty() && u.getSettledOrders().isEmpty());

        mReceived.clear();
        Order buy = client.placeOrder(market(pair, buyer, "1"));
        u = await(seller, e -> !e.getAccounts().items().isEmpty());
        // The fill of 1 at 10 moves the seller to base 5 - 1 = 4 and quote 3 + 10 = 13, and the
        // ask stays active with 1 executed.
        assertTrue(same("4", u.getAccounts().get(base).getAvailable()) && same("13", u.getAccounts().get(quote).getAvailable()));
        assertTrue(same("1", u.getActiveOrders().get(sell.getOrderId()).getExecutedQty()) && u.getSettledOrders().isEmpty());
        u = await(buyer, e -> !e.getSettledOrders().isEmpty());
        assertEquals(3, u.getSettledOrders().get(buy.getOrderId()).getStatus());
        // The buyer got no transfer, so its quote goes to 0 - 10 = -10 and its base to 1. The
        // filled market order is reported among settled orders with status 3, and no active orders
        // remain.
        assertTrue(same("1", u.getAccounts().get(base).getAvailable()) && same("-10", u.getAccounts().get(quote).getAvailable()));
        assertTrue(u.getActiveOrders().isEmpty());
    }
}
