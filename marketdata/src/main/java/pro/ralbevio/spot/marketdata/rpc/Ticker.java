/*
 * Holds a symbol's ticker statistics as public mutable fields and converts them to and from a flat
 * JSON object with short keys. toJSONString rebuilds the cached text on each call. parseFrom reads
 * the same keys back and overwrites every field.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.util.StringHolder;

import java.math.BigDecimal;

public class Ticker {
  public String symbol;
  /**
   * The ZERO defaults only appear for tickers filled in directly, since parseFrom replaces each of
   * them.
   */
  public BigDecimal open = BigDecimal.ZERO;
  public BigDecimal high = BigDecimal.ZERO;
  public BigDecimal low = BigDecimal.ZERO;
  public BigDecimal last = BigDecimal.ZERO;
  public BigDecimal lastQty = BigDecimal.ZERO;
  public BigDecimal volume = BigDecimal.ZERO;
  public BigDecimal amount = BigDecimal.ZERO;
  public long tradeCount;
  public long firstTradeId;
  public BigDecimal bidPrice = BigDecimal.ZERO;
  public BigDecimal bidQty = BigDecimal.ZERO;
  public BigDecimal askPrice = BigDecimal.ZERO;
  public BigDecimal askQty = BigDecimal.ZERO;


  private StringHolder jsonString = new StringHolder() {
    @Override
    protected String build() {
      // Each BigDecimal is concatenated through its toString, which writes exponent form such as
      // 1E+3 for a value with negative scale; the symbol goes between the quotes as is.
      return "{"
          + "\"s\":\"" + symbol + "\","
          + "\"o\":" + open + ","
          + "\"h\":" + high + ","
          + "\"l\":" + low + ","
          + "\"p\":" + last + ","
          + "\"q\":" + lastQty + ","
          + "\"v\":" + volume + ","
          + "\"a\":" + amount + ","
          + "\"t\":" + tradeCount + ","
          + "\"f\":" + firstTradeId + ","
          + "\"bp\":" + bidPrice + ","
          + "\"bq\":" + bidQty + ","
          + "\"ap\":" + askPrice + ","
          + "\"aq\":" + askQty
          + "}";
    }
  };

  /**
   * The fields are public and may change at any time, so the text is built anew on every call.
   */
  public String toJSONString() {
    jsonString.clear();
    return jsonString.toString();
  }

  /**
   * Keys mirror build(): o open, h high, l low, p last, q lastQty, v volume, a amount, t
   * tradeCount, f firstTradeId, and bp, bq, ap, aq the bid and ask price and quantity.
   */
  public static Ticker parseFrom(JSONObject root) {
    final Ticker ticker = new Ticker();
    ticker.symbol = root.getString("s");
    ticker.open = root.getBigDecimal("o");
    ticker.high = root.getBigDecimal("h");
    ticker.low = root.getBigDecimal("l");
    ticker.last = root.getBigDecimal("p");
    ticker.lastQty = root.getBigDecimal("q");
    ticker.volume = root.getBigDecimal("v");
    ticker.amount = root.getBigDecimal("a");
    ticker.tradeCount = root.getLong("t");
    ticker.firstTradeId = root.getLong("f");
    ticker.bidPrice = root.getBigDecimal("bp");
    ticker.bidQty = root.getBigDecimal("bq");
    ticker.askPrice = root.getBigDecimal("ap");
    ticker.askQty = root.getBigDecimal("aq");

    return ticker;
  }
}
