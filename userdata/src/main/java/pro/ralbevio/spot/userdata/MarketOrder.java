/*
 * Order type with no fields beyond the base; it only supplies the "market" tag and a parse entry
 * point.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

public class MarketOrder extends Order {
    public static final String TYPE_STRING = "market";

    @Override
    protected String getTypeString() {
        return TYPE_STRING;
    }

    public static MarketOrder parseFrom(JSONObject json) {
        MarketOrder order = new MarketOrder();
        order.fill(json);
        return order;
    }
}
