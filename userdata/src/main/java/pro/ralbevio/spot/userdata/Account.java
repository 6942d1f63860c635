/*
 * Holds one user's balance for one asset and converts it to and from a fastjson object with
 * one-letter keys. toJSONObject and parseFrom use the same keys, so changing either one alone
 * breaks round trips.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;

import java.math.BigDecimal;

public class Account {
    protected long userId;
    protected int assetId;
    protected String assetSymbol;
    protected BigDecimal available = BigDecimal.ZERO;
    protected BigDecimal holds = BigDecimal.ZERO;
    /**
     * AccountSet.add compares this and replaces a held account only when the incoming version is
     * strictly higher for the same asset id.
     */
    protected long version;

    public final JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("u", userId);
        json.put("e", assetId);
        json.put("s", assetSymbol);
        json.put("a", available);
        json.put("h", holds);
        json.put("v", version);
        return json;
    }

    public static Account parseFrom(JSONObject json) {
        Account account = new Account();
        // getLong and getInteger return boxed values, so a missing "u", "e" or "v" key throws a
        // NullPointerException on unboxing, while a missing "a" or "h" leaves that balance null.
        account.userId = json.getLong("u");
        account.assetId = json.getInteger("e");
        account.assetSymbol = json.getString("s");
        account.available = json.getBigDecimal("a");
        account.holds = json.getBigDecimal("h");
        account.version = json.getLong("v");
        return account;
    }

    @Override
    public String toString() {
        return String.format("Account[%d:%s] Available=%s Holds=%s",
                userId, assetSymbol, DecimalUtils.toString(available), DecimalUtils.toString(holds));
    }

    // ~ getters ================================================================

    public long getUserId() {
        return userId;
    }

    public int getAssetId() {
        return assetId;
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public BigDecimal getAvailable() {
        return available;
    }

    public BigDecimal getHolds() {
        return holds;
    }

    public long getVersion() {
        return version;
    }
}
