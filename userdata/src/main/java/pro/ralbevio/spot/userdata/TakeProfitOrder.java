/*
 * Market order carrying a trigger price and an integer trigger. Its JSON matches the stop form key
 * for key, so the "take-profit" tag written by getTypeString is the only thing OrderSet.fill uses
 * to choose this class.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class TakeProfitOrder extends MarketOrder {
    public static final String TYPE_STRING = "take-profit";

    protected BigDecimal triggerPrice;
    protected int trigger;

    @Override
    protected String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        json.put("tp", triggerPrice);
        json.put("g", trigger);
        return json;
    }

    @Override
    public void fill(JSONObject json) {
        super.fill(json);
        triggerPrice = json.getBigDecimal("tp");
        // A missing "g" throws a NullPointerException on unboxing; a missing "tp" leaves the
        // trigger price null.
        trigger = json.getInteger("g");
    }

    public static TakeProfitOrder parseFrom(JSONObject json) {
        TakeProfitOrder order = new TakeProfitOrder();
        order.fill(json);
        return order;
    }

    // ~ getters ================================================================

    public BigDecimal getTriggerPrice() {
        return triggerPrice;
    }

    public int getTrigger() {
        return trigger;
    }
}
