/*
 * Adds price, visible quantity, time in force, cancel-after and a post-only flag to the common
 * order fields, written after the base keys under their own short keys.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class LimitOrder extends Order {
    public static final String TYPE_STRING = "limit";

    protected BigDecimal price;
    protected BigDecimal visibleQty;
    protected int timeInForce;
    protected int cancelAfter;
    protected boolean postOnly;

    /**
     * Written as the "ts" tag, which OrderSet.fill matches to choose LimitOrder.parseFrom.
     */
    @Override
    protected String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        json.put("p", price);
        json.put("vq", visibleQty);
        json.put("tif", timeInForce);
        json.put("ca", cancelAfter);
        json.put("po", postOnly);
        return json;
    }

    @Override
    public void fill(JSONObject json) {
        // Base fields are read first. A missing "tif", "ca" or "po" key throws a
        // NullPointerException when its boxed value is unboxed, while a missing "p" or "vq" leaves
        // that field null.
        super.fill(json);
        price = json.getBigDecimal("p");
        visibleQty = json.getBigDecimal("vq");
        timeInForce = json.getInteger("tif");
        cancelAfter = json.getInteger("ca");
        postOnly = json.getBoolean("po");
    }

    public static LimitOrder parseFrom(JSONObject json) {
        LimitOrder order = new LimitOrder();
        order.fill(json);
        return order;
    }

    // ~ getters ================================================================

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getVisibleQty() {
        return visibleQty;
    }

    public int getTimeInForce() {
        return timeInForce;
    }

    public int getCancelAfter() {
        return cancelAfter;
    }

    public boolean isPostOnly() {
        return postOnly;
    }
}
