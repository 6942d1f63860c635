/*
 * Keeps a full order book for one symbol as two price-keyed sides of PriceLevel entries. It is fed
 * one change at a time through on(), or rebuilt from JSON by parseFrom. Each change sets the
 * book's update id. A change goes to the bid side when its side value is positive and to the ask
 * side otherwise. Each side caches its JSON array text in jsonString and drops it whenever a level
 * changes, and toJSONString joins both sides with the symbol and update id into one object.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.bitzmart.util.SortedLongObjectMap;
import io.bitzmart.util.StringHolder;

import java.util.Iterator;

public class OrderBook {
  public static class SubBook implements Iterable<PriceLevel> {

    protected final SortedLongObjectMap<PriceLevel> mLevels;

    public SubBook(boolean desc) {
      mLevels = new SortedLongObjectMap<PriceLevel>(desc);
    }

    @Override
    public Iterator<PriceLevel> iterator() {
      return mLevels.iterator();
    }

    /**
     * Returns the first level in the map's order, or null when the side holds no levels.
     */
    public PriceLevel getTopLevel() {
      if (!mLevels.isEmpty()) {
        return mLevels.valueAt(0);
      }

      return null;
    }

    /**
     * An amount of 0 deletes that price, and any other amount replaces the level stored at that
     * price. Either way the cached text is dropped so the next rendering includes the change.
     */
    public void add(PriceLevel level) {
      if (level.amount != 0) {
        mLevels.put(level.price, level);
      } else {
        mLevels.remove(level.price);
      }
      jsonString.clear();
    }

    public final StringHolder jsonString = new StringHolder() {
      @Override
      protected String build() {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mLevels.size(); i++) {
          if (i > 0) {
            sb.append(",");
          }
          sb.append(mLevels.valueAt(i).jsonString);
        }

        return "[" + sb.toString() + "]";
      }
    };

  }

  static class BidBook extends SubBook {
    BidBook() {
      // BidBook passes true as desc and AskBook passes false, so the two sides are ordered in
      // opposite directions and getTopLevel reads the first entry of each.
      super(true);
    }

    static BidBook parseFrom(JSONArray parent) {
      final BidBook result = new BidBook();

      // Levels are stored as parsed, including any with amount 0, because this loop puts directly
      // into the map instead of going through add.
      for (int i = 0; i < parent.size(); i++) {
        final PriceLevel level = PriceLevel.parseFrom(parent.getJSONArray(i));
        result.mLevels.put(level.price, level);
      }

      return result;
    }
  }

  static class AskBook extends SubBook {
    AskBook() {
      super(false);
    }

    static AskBook parseFrom(JSONArray parent) {
      final AskBook result = new AskBook();

      for (int i = 0; i < parent.size(); i++) {
        final PriceLevel level = PriceLevel.parseFrom(parent.getJSONArray(i));
        result.mLevels.put(level.price, level);
      }

      return result;
    }
  }

  private String mSymbol;
  private SubBook mBidBook = new BidBook();
  private SubBook mAskBook = new AskBook();
  private long mUpdateId;

  /**
   * Used by parseFrom, which sets every field itself.
   */
  private OrderBook() {
  }

  public OrderBook(String symbol) {
    mSymbol = symbol;
  }

  public OrderBook(String symbol, long updateId) {
    mSymbol = symbol;
    mUpdateId = updateId;
  }

  public String getSymbol() {
    return mSymbol;
  }

  public SubBook getBidBook() {
    return mBidBook;
  }

  public SubBook getAskBook() {
    return mAskBook;
  }

  public long getUpdateId() {
    return mUpdateId;
  }

  public void on(io.bitzmart.trading.events.OrderBookUpdate u) {
    mUpdateId = u.getUpdateId();

    if (u.getSide() > 0) {
      mBidBook.add(new PriceLevel(u));
    } else {
      mAskBook.add(new PriceLevel(u));
    }
  }

  public String toJSONString() {
    // Example: symbol X, update id 7, one bid level [100,2] and no asks gives
    // {"s":"X","i":7,"b":[[100,2]],"a":[]}.
    return "{"
        + "\"s\":\"" + mSymbol + "\","
        + "\"i\":" + mUpdateId + ","
        + "\"b\":" + mBidBook.jsonString + ","
        + "\"a\":" + mAskBook.jsonString
        + "}";
  }

  public static OrderBook parseFrom(JSONObject src) {
    final OrderBook result = new OrderBook();
    result.mSymbol = src.getString("s");
    result.mUpdateId = src.getLong("i");
    result.mBidBook = BidBook.parseFrom(src.getJSONArray("b"));
    result.mAskBook = AskBook.parseFrom(src.getJSONArray("a"));

    return result;
  }
}
