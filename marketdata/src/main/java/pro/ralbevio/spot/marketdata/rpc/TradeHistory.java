/*
 * Keeps the recent trades of one symbol in a RingBuffer sized by maxItems. Trades are appended
 * through on() from fill results or through add() as ready Trade objects. toJSONString writes them
 * in buffer order as {"s":symbol,"e":[...]}. parseFrom rebuilds a history whose capacity equals
 * the number of events it reads.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.results.OrderFilled;
import io.bitzmart.util.RingBuffer;

import java.util.Iterator;

public class TradeHistory implements Iterable<Trade> {
  private final String mSymbol;
  private final RingBuffer<Trade> mItems;

  public TradeHistory(String symbol, int maxItems) {
    mSymbol = symbol;
    mItems = new RingBuffer<>(Trade.class, maxItems);
  }

  public String getSymbol() {
    return mSymbol;
  }

  public boolean isEmpty() {
    return mItems.isEmpty();
  }

  public void clear() {
    mItems.clear();
  }

  public Trade getFirst() {
    return mItems.getByIndex(0);
  }

  public void on(OrderFilled trade) {
    mItems.addLast(new Trade(trade));
  }

  public void add(Trade trade) {
    mItems.addLast(trade);
  }

  @Override
  public Iterator<Trade> iterator() {
    return mItems.iterator();
  }

  public String toJSONString() {
    final StringBuilder sb = new StringBuilder();

    for (Trade trade : mItems) {
      // A separator is due whenever text already exists, since each trade's text is never empty.
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(trade.jsonString);
    }

    return "{\"s\":\"" + mSymbol + "\",\"e\":[" + sb.toString() + "]}";
  }

  public static TradeHistory parseFrom(JSONObject src) {
    final String symbol = src.getString("s");
    final JSONArray events = src.getJSONArray("e");
    // Sizing by events.size() makes room for exactly the parsed trades.
    final TradeHistory result = new TradeHistory(symbol, events.size());
    for (int i = 0; i < events.size(); i++) {
      result.mItems.addLast(Trade.parseFrom(events.getJSONArray(i)));
    }

    return result;
  }


}
