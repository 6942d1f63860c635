/*
 * Writes three settled orders once for a fresh user and pair, then reads them back through the
 * client's settled-order methods. The checks cover the latest list, before and after id bounds,
 * time windows and QuerySpotOrderRequest filters on status, type and limit. Both tests only read
 * the same rows.
 */
package pro.ralbevio.spot.historicaldata;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.historicaldata.History.dec;
import static pro.ralbevio.spot.historicaldata.History.settled;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.requests.*;
import pro.ralbevio.spot.historicaldata.request.QuerySpotOrderRequest;

class SettledOrderHistoryTest {
    /**
     * These four are set in write and only read by the tests; expected order ids are offsets from
     * sId.
     */
    static long sUser;
    static Pair sPair;
    static long sId;
    static long sTime;

    /** A filled limit buy, a cancelled market sell and a cancelled stop sell, one second apart. */
    @BeforeAll
    static void write() throws Throwable {
        History.start();
        sUser = History.nextId();
        sPair = History.newPair();
        sId = History.nextId();
        sTime = System.currentTimeMillis();
        MLimitOrderHR limit = History.hr(new MLimitOrderHR(), sUser, "1");
        limit.price = dec("100");
        MStopOrderHR stop = History.hr(new MStopOrderHR(), sUser, "-1");
        stop.triggerPrice = dec("95");
        // Order, event and result ids are all sId + n. The limit order settles with status 3 and
        // the other two with 2, at 3, 2 and 1 seconds before sTime.
        History.save(History.sOrders, List.of(
                settled(sPair, new MLimitOrder(limit, sPair), sId + 1, sId + 1, sId + 1, 3, sTime - 3000),
                settled(sPair, new MMarketOrder(History.hr(new MMarketOrderHR(), sUser, "-2"), sPair), sId + 2, sId + 2, sId + 2, 2, sTime - 2000),
                settled(sPair, new MStopOrder(stop, sPair), sId + 3, sId + 3, sId + 3, 2, sTime - 1000)));
    }

    /**
     * Same check as assertIds in the fill tests, with sId as the base.
     */
    static void assertOrders(List<SpotOrder> orders, int... ids) {
        assertEquals(ids.length, orders.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(sId + ids[i], orders.get(i).getOrderId());
        }
    }

    @Test
    void latestBeforeAndAfterByResultId() {
        // Newest first with limit 2: the stop order, then the market order.
        List<SpotOrder> latest = History.sClient.getSettledOrder(sUser, sPair.getId(), 2);
        assertOrders(latest, 3, 2);
        SpotOrder stop = latest.get(0);
        assertEquals("stop", stop.getTypeName());
        // Trigger price 95 is formatted at the pair's quote scale of 2.
        assertEquals("95.00", stop.getTriggerPrice());
        assertEquals(OrderSide.SELL, stop.getSide());
        // The settle time is the OrderInfo time, not the creation time 10 ms earlier.
        assertEquals(sTime - 1000, stop.getSettledAt());
        // compareTo ignores scale, so any stored form of 0.1 passes.
        assertEquals(0, dec("0.1").compareTo(dec(stop.getFee())));
        // The id bound sId + 3 is exclusive, leaving orders 2 and 1.
        assertOrders(History.sClient.getSettledOrderBefore(sUser, sPair.getId(), sId + 3, sTime, 10), 2, 1);
        // An id bound of 0 applies no bound, so all three come back newest first and index 2 is
        // the limit order.
        SpotOrder limit = History.sClient.getSettledOrderBefore(sUser, sPair.getId(), 0, sTime, 10).get(2);
        assertEquals(0, dec("100").compareTo(dec(limit.getPrice())));
        assertEquals(OrderSide.BUY, limit.getSide());
        // each table gives the oldest rows after the id first, so the limit keeps those, oldest first
        assertOrders(History.sClient.getSettledOrderAfter(sUser, sPair.getId(), sId + 1, sTime - 60000, 2), 2, 3);
    }

    /**
     * The window from sTime - 10000 to sTime + 1000 covers all three orders. The calls below show
     * that status 0, a null type and a limit of 0 each leave that filter off.
     */
    static QuerySpotOrderRequest request(int status, String type, int limit) {
        QuerySpotOrderRequest r = new QuerySpotOrderRequest();
        r.userId = sUser;
        r.beforeTime = sTime - 10000;
        r.endTime = sTime + 1000;
        r.status = status;
        r.type = type;
        r.limit = limit;
        return r;
    }

    @Test
    void rangesAndRequestFilters() {
        int pair = sPair.getId();
        // The lower time bound drops order 1, which settled at sTime - 3000.
        assertOrders(History.sClient.getSettledOrders(sUser, pair, sTime - 2500, sTime + 1000, 0, 0, 10), 3, 2);
        assertOrders(History.sClient.getSettledOrders(sUser, pair, sTime - 10000, sTime + 1000, sId + 3, 0, 10), 2, 1);
        // A lower id bound returns orders ascending, and the limit of 2 keeps 2 and 3.
        assertOrders(History.sClient.getSettledOrders(sUser, pair, sTime - 10000, sTime + 1000, 0, sId + 1, 2), 2, 3);
        assertOrders(History.sClient.getSettledOrders(sUser, pair, 0, 0, 0, 0, 10), 3, 2, 1); // zero times: an open range
        // Status 2 matches the market and stop orders and excludes the limit order, which has
        // status 3.
        assertOrders(History.sClient.getSettledOrders(request(2, null, 0)), 3, 2);
        // The type "limit" keeps only order 1, even though its status differs from the others.
        assertOrders(History.sClient.getSettledOrders(request(0, "limit", 0)), 1);
        // With only a limit of 1 set, the newest order is returned.
        assertOrders(History.sClient.getSettledOrders(request(0, null, 1)), 3);
        // an unknown type fails the call (and does not leave the caller waiting)
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(RuntimeException.class, () -> History.sClient.getSettledOrders(request(0, "stop", 0))));
    }
}
