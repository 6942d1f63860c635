/*
 * Collects the changes to a book's levels between two commits so they can be sent as one diff. It
 * is seeded from an OrderBook snapshot, whose prices become the set of known levels. on() records
 * each event's level and the range of update ids, and toJSONString renders the pending diff.
 * commitUpdate then folds the diff into the known set and clears it for the next batch. Calls must
 * keep that order, because commitUpdate empties the pending levels and resets both ids to 0.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.bitzmart.util.SortedLongObjectMap;
import io.bitzmart.util.StringHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OrderBookUpdate {
  public static class SubBook implements Iterable<PriceLevel> {

    /**
     * Prices present in the snapshot or at the last commit; only these need an explicit
     * zero-amount entry to be deleted.
     */
    protected final Set<Long> mOldLevels;
    protected final SortedLongObjectMap<PriceLevel> mNewLevels;

    SubBook() {
      mNewLevels = new SortedLongObjectMap<PriceLevel>();
      mOldLevels = new HashSet<Long>();
    }

    SubBook(OrderBook.SubBook src) {
      this();
      for (PriceLevel level : src.mLevels.values()) {
        mOldLevels.add(level.price);
      }
    }


    @Override
    public Iterator<PriceLevel> iterator() {
      return mNewLevels.iterator();
    }


    /**
     * Example: known prices {100}. An event at 101 with amount 5 followed by 101 with amount 0
     * leaves nothing pending for 101, since it was never sent. An event at 100 with amount 0 keeps
     * [100,0] pending so the deletion goes out.
     */
    void add(PriceLevel level) {
      if (level.amount != 0) {
        mNewLevels.put(level.price, level);
      } else {
        // a zero amount is only reported for levels that existed before this update
        if (mOldLevels.contains(level.price)) {
          mNewLevels.put(level.price, level);
        } else {
          mNewLevels.remove(level.price);
        }
      }
      jsonString.clear();
    }

    /**
     * Known prices gain each pending nonzero level and lose each pending zero level, so the next
     * batch judges zero amounts against the updated set.
     */
    void commitUpdate() {
      for (PriceLevel level : mNewLevels.values()) {
        if (level.amount != 0) {
          mOldLevels.add(level.price);
        } else {
          mOldLevels.remove(level.price);
        }
      }
      mNewLevels.clear();
      jsonString.clear();
    }

    public final StringHolder jsonString = new StringHolder() {
      @Override
      protected String build() {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mNewLevels.size(); i++) {
          if (i > 0) {
            sb.append(",");
          }
          sb.append(mNewLevels.valueAt(i).jsonString);
        }

        return "[" + sb.toString() + "]";
      }
    };

    /**
     * A parsed SubBook starts with no known prices, so calling add on it would drop a zero amount
     * for any price that is not already pending.
     */
    public static SubBook parseFrom(JSONArray parent) {
      final SubBook result = new SubBook();

      for (int i = 0; i < parent.size(); i++) {
        final PriceLevel level = PriceLevel.parseFrom(parent.getJSONArray(i));
        result.mNewLevels.put(level.price, level);
      }

      return result;
    }
  }

  private String mSymbol;
  private SubBook mBidBook;
  private SubBook mAskBook;
  private long mFirstUpdateId;
  private long mLastUpdateId;

  private OrderBookUpdate() {
  }

  public OrderBookUpdate(OrderBook orderBook) {
    mSymbol = orderBook.getSymbol();
    mBidBook = new SubBook(orderBook.getBidBook());
    mAskBook = new SubBook(orderBook.getAskBook());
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

  public long getFirstUpdateId() {
    return mFirstUpdateId;
  }

  public long getLastUpdateId() {
    return mLastUpdateId;
  }

  /**
   * True once an event with a nonzero id has arrived since construction or the last commit; an id
   * of 0 cannot be told apart from no update.
   */
  public boolean isUpdated() {
    return mFirstUpdateId > 0;
  }

  public void commitUpdate() {
    mBidBook.commitUpdate();
    mAskBook.commitUpdate();
    mFirstUpdateId = mLastUpdateId = 0;
  }

  public void on(io.bitzmart.trading.events.OrderBookUpdate u) {
    // Only the first event after construction or a commit sets the first id, while every event
    // moves the last id.
    if (mFirstUpdateId == 0) {
      mFirstUpdateId = u.getUpdateId();
    }
    mLastUpdateId = u.getUpdateId();

    if (u.getSide() > 0) {
      mBidBook.add(new PriceLevel(u));
    } else {
      mAskBook.add(new PriceLevel(u));
    }
  }

  public String toJSONString() {
    return "{"
        + "\"s\":\"" + mSymbol + "\","
        + "\"f\":" + mFirstUpdateId + ","
        + "\"l\":" + mLastUpdateId + ","
        + "\"b\":" + mBidBook.jsonString + ","
        + "\"a\":" + mAskBook.jsonString
        + "}";
  }

  public static OrderBookUpdate parseFrom(JSONObject src) {
    final OrderBookUpdate result = new OrderBookUpdate();
    result.mSymbol = src.getString("s");
    result.mFirstUpdateId = src.getLong("f");
    result.mLastUpdateId = src.getLong("l");
    result.mBidBook = SubBook.parseFrom(src.getJSONArray("b"));
    result.mAskBook = SubBook.parseFrom(src.getJSONArray("a"));

    return result;
  }
}
