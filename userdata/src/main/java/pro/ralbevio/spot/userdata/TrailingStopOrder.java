/*
 * Market order carrying a trailing value and an integer trigger, written under "tv" and "g" after
 * the base keys and tagged "trailing-stop"; it has no trigger price key.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class TrailingStopOrder extends MarketOrder {
    public static final String TYPE_STRING = "trailing-stop";

    protected BigDecimal trailingValue;
    protected int trigger;

    @Override
    protected String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        json.put("tv", trailingValue);
        json.put("g", trigger);
        return json;
    }

    @Override
    public void fill(JSONObject json) {
        super.fill(json);
        // Base fields are read first; a missing "tv" leaves the trailing value null, while a
        // missing "g" throws a NullPointerException on unboxing.
        trailingValue = json.getBigDecimal("tv");
        trigger = json.getInteger("g");
    }

    public static TrailingStopOrder parseFrom(JSONObject json) {
        TrailingStopOrder order = new TrailingStopOrder();
        order.fill(json);
        return order;
    }

    // ~ getters ================================================================

    public BigDecimal getTrailingValue() {
        return trailingValue;
    }

    public int getTrigger() {
        return trigger;
    }
}
