/*
 * Holds an asset's numeric id and symbol, and writes and reads it as a compact JSON object whose
 * keys are "i" for the id and "s" for the symbol.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONObject;

public class Asset {
    public int     id;
    public String  symbol;
    
    public Asset(int id, String symbol) {
        this.id = id;
        this.symbol = symbol;
    }
    
    public String toJSONString() {
        return "{\"i\":" + id + ",\"s\":\"" + symbol + "\"}";
    }
    
    public static Asset parseFrom(JSONObject json) {
        return new Asset(json.getInteger("i"), json.getString("s"));
    }
}
