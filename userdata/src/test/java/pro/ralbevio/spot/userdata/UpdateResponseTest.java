/*
 * Checks a full round trip of an update response. A response is built as the server builds it,
 * filled with changes and one user's complete state, then written to JSON text and parsed back.
 * The test checks that each order kind comes back as its own class with its fields, and that the
 * user's orders can be found by id or client id across its active and settled lists. Kinds the
 * client does not know are dropped from the user's lists.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pro.ralbevio.spot.userdata.AccountSetTest.account;
import static pro.ralbevio.spot.userdata.OrderSetTest.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateResponseTest {
    @Test
    void aServersResponseParsesIntoTheChangesAndFullUsers() {
        // Built as the user data server builds it, then sent as text.
        UpdateResponse server = new UpdateResponse(100);
        UpdateData d = server.getUpdateData();
        d.setEndTime(250);
        d.add(account(7, 2, "USDT", "10.5", 3));
        // The stop order's trigger price of 99 and trigger of 1 come from the shared fixture.
        d.addActiveOrder(StopOrder.parseFrom(order("stop", 11, "c11", 1, 1)));
        d.addSettledOrder(LimitOrder.parseFrom(order("limit", 10, "c10", 1, 4)));
        d.add(RequestResult.parseFrom(JSON.parseObject("{\"ri\":10,\"s\":1}")));
        JSONObject user = new JSONObject();
        user.put("i", 7);
        // The user's accounts are the update's own accounts written as JSON, so user 7's USDT
        // account carries version 3.
        user.put("a", new JSONArray(d.getAccounts().stream().map(Account::toJSONObject).toList()));
        // A kind the client does not know is skipped in a user.
        user.put("ao", new JSONArray(List.of(order("stop", 11, "c11", 1, 1), order("iceberg", 13, "c13", 1, 1))));
        user.put("so", new JSONArray(List.of(order("limit", 10, "c10", 1, 4), order("trailing-stop", 12, "c12", 1, 2))));
        server.addUser(user);

        // Going through text rather than passing objects checks that every field survives
        // serialization.
        UpdateResponse r = UpdateResponse.parseFrom(JSON.parseObject(JSON.toJSONString(server.toJSONObject())));
        UpdateData rd = r.getUpdateData();
        assertEquals(100, rd.getStartTime());
        assertEquals(250, rd.getEndTime());
        assertEquals(new BigDecimal("10.5"), rd.getAccounts().get(0).getAvailable());
        // The update holds only one active order, so the first element is the stop order.
        StopOrder stop = assertInstanceOf(StopOrder.class, rd.getActiveOrders().iterator().next());
        assertEquals(new BigDecimal("99"), stop.getTriggerPrice());
        assertEquals(1, stop.getTrigger());
        LimitOrder settled = assertInstanceOf(LimitOrder.class, rd.getSettledOrders().iterator().next());
        assertEquals(10, settled.getOrderId());
        assertEquals(new BigDecimal("100.5"), settled.getPrice());
        assertEquals(4, settled.getVersion());
        RequestResult result = rd.getRequestResults().iterator().next();
        assertEquals(10, result.getRequestId());
        assertEquals(1, result.getStatus());

        // Users come back as JSON objects and are parsed into User objects separately.
        User u = User.parseFrom(r.getUsers().get(0));
        assertEquals(7, u.getId());
        assertEquals(3, u.getAccounts().get("USDT").getVersion());
        assertInstanceOf(StopOrder.class, u.getOrder(11));
        // Order 13 was an iceberg order, which was skipped, so it cannot be found.
        assertNull(u.getOrder(13));
        // Looking up c10 finds the settled limit order, so client id lookups also search the
        // settled orders.
        assertInstanceOf(LimitOrder.class, u.getOrder("c10"));
        assertEquals(new BigDecimal("2"), assertInstanceOf(TrailingStopOrder.class, u.getOrder(12)).getTrailingValue());
        // Both settled orders are kept because the limit and trailing stop kinds are both known.
        assertEquals(2, u.getSettledOrders().items().size());
    }
}
