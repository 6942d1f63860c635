/*
 * Reads and writes a trading pair's settings as JSON. parseJSON parses the text and hands the
 * object to parseFrom, which fills the inherited product fields key by key. toJSONString writes
 * the same seven keys back, so the text round-trips.
 */
package pro.ralbevio.spot.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.ProductConfig;

/**
 * A pair as JSON text, e.g.
 * {"id":1,"symbol":"BTC-USDT","base":"BTC","quote":"USDT","baseScale":8,"quoteScale":8,"quoteIncrement":"0.01"}
 */
public class PairConfig extends ProductConfig {

    public static PairConfig parseJSON(String text) {
        return parseFrom(JSON.parseObject(text));
    }

    public static PairConfig parseFrom(JSONObject json) {
        PairConfig config = new PairConfig();
        // getIntValue gives 0 for a missing key, so an absent id or scale reads as 0; absent
        // strings and the increment stay null.
        config.mId = json.getIntValue("id");
        config.mSymbol = json.getString("symbol");
        config.mBase = json.getString("base");
        config.mQuote = json.getString("quote");
        config.mBaseScale = json.getIntValue("baseScale");
        config.mQuoteScale = json.getIntValue("quoteScale");
        config.mQuoteIncrement = json.getBigDecimal("quoteIncrement");
        return config;
    }

    public String toJSONString() {
        // The true argument keeps insertion order, so the keys come out in the order they are put
        // below.
        JSONObject json = new JSONObject(true);
        json.put("id", mId);
        json.put("symbol", mSymbol);
        json.put("base", mBase);
        json.put("quote", mQuote);
        json.put("baseScale", mBaseScale);
        json.put("quoteScale", mQuoteScale);
        json.put("quoteIncrement", DecimalUtils.toString(mQuoteIncrement));
        return json.toJSONString();
    }
}
