/*
 * Holds the state shared by every order type and its fastjson form; subclasses add fields and a
 * type tag. toJSONObject writes the tag under "ts", and fill reads every field except the tag, so
 * the caller must already have chosen the concrete class, as OrderSet.fill does from that tag. The
 * version is what order sets compare to drop stale copies, and the setters update execution
 * progress in place.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public abstract class Order {
    protected long time;
    protected long userId;
    protected int productId;
    protected String productSymbol;
    protected long orderId;
    /**
     * Defaults to empty, but fill stores whatever getString returns, including null; OrderSet
     * checks it with StringUtils.isEmpty, which treats null and empty alike.
     */
    protected String clientOrderId = "";
    protected BigDecimal quantity = BigDecimal.ZERO;
    protected int selfTradePrevention;
    protected int status;
    /**
     * Private, so subclasses reach it only through getReason and setReason.
     */
    private int reason;
    protected BigDecimal executedQty = BigDecimal.ZERO;
    protected BigDecimal executedCost = BigDecimal.ZERO;
    protected BigDecimal fee = BigDecimal.ZERO;
    protected long version;

    protected abstract String getTypeString();

    /**
     * Not final: subclasses call this first and then add their own keys to the returned object.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("ts", getTypeString());
        json.put("t", time);
        json.put("ui", userId);
        json.put("pi", productId);
        json.put("ps", productSymbol);
        json.put("oi", orderId);
        json.put("coi", clientOrderId);
        json.put("q", quantity);
        json.put("stp", selfTradePrevention);
        json.put("s", status);
        json.put("r", reason);
        json.put("eq", executedQty);
        json.put("ec", executedCost);
        json.put("f", fee);
        json.put("v", version);
        return json;
    }

    public void fill(JSONObject json) {
        time = json.getLong("t");
        userId = json.getLong("ui");
        productId = json.getInteger("pi");
        productSymbol = json.getString("ps");
        orderId = json.getLong("oi");
        clientOrderId = json.getString("coi");
        quantity = json.getBigDecimal("q");
        selfTradePrevention = json.getInteger("stp");
        status = json.getInteger("s");
        // getIntValue yields 0 for a missing "r", unlike the getLong and getInteger calls around
        // it, whose null results throw a NullPointerException on unboxing.
        reason = json.getIntValue("r");
        executedQty = json.getBigDecimal("eq");
        executedCost = json.getBigDecimal("ec");
        fee = json.getBigDecimal("f");
        version = json.getLong("v");
    }

    // ~ getters ================================================================

    public long getTime() {
        return time;
    }

    public long getUserId() {
        return userId;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductSymbol() {
        return productSymbol;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public int getSelfTradePrevention() {
        return selfTradePrevention;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public BigDecimal getExecutedQty() {
        return executedQty;
    }

    public void setExecutedQty(BigDecimal executedQty) {
        this.executedQty = executedQty;
    }

    public BigDecimal getExecutedCost() {
        return executedCost;
    }

    public void setExecutedCost(BigDecimal executedCost) {
        this.executedCost = executedCost;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Raising the version of an order already held does not re-index it; OrderSet.add compares
     * versions only when an order is passed to it.
     */
    public void setVersion(long version) {
        this.version = version;
    }
}
