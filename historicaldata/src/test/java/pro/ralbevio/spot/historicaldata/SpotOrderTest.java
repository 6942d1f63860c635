/*
 * Checks how historicaldata's SpotOrder reads accepted orders: its side, its numeric type and
 * name, the JSON of its type-specific fields and the value list it writes for the index table.
 * Each order starts as a readable request, is converted with a test pair (id 7, base scale 8,
 * quote scale 2), gets request id 1, and becomes an order with event id 2 and time 3.
 */
package pro.ralbevio.spot.historicaldata;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import io.bitzmart.trading.requests.MOrder;
import io.bitzmart.trading.requests.MOrderHR;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.requests.*;

class SpotOrderTest {
    /**
     * The two scales explain the expected texts below: quantities print with eight decimals and
     * prices and funds with two, so 100 becomes 100.00.
     */
    static final Pair PAIR = new Pair(PairConfig.parseJSON("{\"id\":7,\"baseScale\":8,\"quoteScale\":2}"));

    /**
     * Sets the quantity on any readable request kind; null leaves it unset, as a funds-sized
     * market request needs.
     */
    static <H extends MOrderHR> H hr(H hr, String quantity) {
        hr.quantity = quantity == null ? null : new BigDecimal(quantity);
        return hr;
    }

    static SpotOrder order(MOrder request) {
        // The request id becomes the order id, so every order built here has id 1.
        request.setRequestId(1);
        return new SpotOrder(PAIR, request.toOrder(2, 3));
    }

    static SpotOrder market(String quantity, String funds) {
        MMarketOrderHR hr = hr(new MMarketOrderHR(), quantity);
        hr.funds = funds == null ? null : new BigDecimal(funds);
        return order(new MMarketOrder(hr, PAIR));
    }

    static SpotOrder limit(MLimitOrderHR hr) {
        hr.price = new BigDecimal("100");
        // Picks the raw request kind from the readable one's class. The stop-limit and
        // take-profit-limit checks come first because both kinds are also MLimitOrderHR.
        return order(hr instanceof MStopLimitOrderHR s ? new MStopLimitOrder(s, PAIR)
                : hr instanceof MTakeProfitLimitOrderHR t ? new MTakeProfitLimitOrder(t, PAIR) : new MLimitOrder(hr, PAIR));
    }

    @Test
    void sideFromQuantityOrFromFundsOfAPlainMarketOrder() {
        assertEquals(OrderSide.BUY, limit(hr(new MLimitOrderHR(), "1")).getSide());
        assertEquals(OrderSide.SELL, limit(hr(new MLimitOrderHR(), "-1")).getSide());
        assertEquals(OrderSide.BUY, market(null, "10").getSide());
        assertEquals(OrderSide.SELL, market(null, "-10").getSide());
        assertEquals(OrderSide.BUY, market("2", "0").getSide()); // zero funds: the quantity's sign
        MStopOrderHR stop = hr(new MStopOrderHR(), "-1");
        stop.funds = BigDecimal.TEN;
        stop.triggerPrice = BigDecimal.ONE;
        assertEquals(OrderSide.SELL, order(new MStopOrder(stop, PAIR)).getSide()); // funds count for type 64 only
    }

    @Test
    void typesAndTheJSONOfTheirExtraFields() {
        MStopLimitOrderHR stopLimit = hr(new MStopLimitOrderHR(), "1");
        stopLimit.triggerPrice = new BigDecimal("99");
        stopLimit.selfTradePrevention = 2;
        MTakeProfitLimitOrderHR takeProfitLimit = hr(new MTakeProfitLimitOrderHR(), "1");
        takeProfitLimit.triggerPrice = new BigDecimal("101");
        MTakeProfitOrderHR takeProfit = hr(new MTakeProfitOrderHR(), "1");
        takeProfit.triggerPrice = new BigDecimal("102");
        MTrailingStopOrderHR trailing = hr(new MTrailingStopOrderHR(), "-1");
        trailing.trailingValue = new BigDecimal("1.5");
        // The orders, the expected type texts and the expected JSON line up by index.
        SpotOrder[] orders = {limit(hr(new MLimitOrderHR(), "1")), market("1", null), limit(stopLimit), limit(takeProfitLimit),
                order(new MTakeProfitOrder(takeProfit, PAIR)), order(new MTrailingStopOrder(trailing, PAIR))};
        // Each trigger kind adds to its base type: 128 + 1 for stop-limit, 128 + 4 for
        // take-profit-limit, 64 + 4 for take-profit and 64 + 2 for trailing-stop.
        String[] types = {"128 limit", "64 market", "129 stop-limit", "132 take-profit-limit", "68 take-profit", "66 trailing-stop"};
        // Only the extra fields appear. selfTradePrevention 2 shows as stp co, and trigger and
        // trailing values use the quote scale, so 1.5 prints as 1.50.
        String[] json = {"{}", "{}", "{\"stp\":\"co\",\"trigger_price\":\"99.00\"}", "{\"trigger_price\":\"101.00\"}",
                "{\"trigger_price\":\"102.00\"}", "{\"trailing_value\":\"1.50\"}"};
        for (int i = 0; i < orders.length; i++) {
            assertEquals(types[i], orders[i].getType() + " " + orders[i].getTypeName());
            // Comparing parsed objects ignores key order and spacing in the text getData returns.
            assertEquals(JSON.parseObject(json[i]), JSON.parseObject(orders[i].getData()));
        }
    }

    @Test
    void indexValuesQuoteTextAndLeaveMissingDecimalsNull() {
        MLimitOrderHR limit = hr(new MLimitOrderHR(), "0.5");
        limit.clientOrderId = "it's";
        limit.postOnly = true;
        // The client id is quoted with its apostrophe doubled, the price prints at the quote scale
        // as 100.00, and the quantity prints at the base scale as 0.50000000. The last value,
        // which this limit order leaves empty, prints as null.
        assertEquals("1,'it''s' ,0,7,128,'limit' ,1,'gtc' ,1,100.00,0.50000000,0,0,0.00000000,0,0,0,0,3,2,0,null",
                limit(limit).toIndexValues());
        limit.clientOrderId = null;
        // A null client id is written as the keyword NULL rather than as quoted text.
        assertTrue(limit(limit).toIndexValues().startsWith("1,NULL ,0,7,128,'limit' ,"));
        String market = market(null, "-10").toIndexValues();
        // The funds-sized market order shows its client id as empty quotes, no price (null) and a
        // zero quantity; its funds of -10 print with two decimals at the end.
        assertTrue(market.startsWith("1,'' ,0,7,64,'market' ,2,'ioc' ,0,null,0.00000000,"), market);
        assertTrue(market.endsWith(",-10.00"), market);
    }
}
