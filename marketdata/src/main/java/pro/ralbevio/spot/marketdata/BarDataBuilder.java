/*
 * For one product, keeps a ring buffer of bars for each interval from one minute to one month, and
 * derives all of them from the 1m feed. A full snapshot arrives through refresh. Later batches
 * arrive through update, which revises the last minute, appends new ones and merges both into
 * every longer interval. Each interval's builder tracks its own listeners and a dirty flag.
 * buildUpdate collects, for each interval, the changed tail for existing listeners and the full
 * series for new ones. Updates are ignored until the first refresh, and a batch whose first minute
 * does not match the stored last minute forces another refresh.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;
import io.bitzmart.util.RingBuffer;
import io.bitzmart.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.ralbevio.spot.marketdata.rpc.BarDataItemList;

class BarDataBuilder {
    /**
     * Bars for one interval, held in a ring buffer sized by rpc.BarData.MAX_ITEMS. mLastTime is
     * the newest time sent to existing listeners, and mUpdated marks changes not yet sent.
     */
    private class Builder extends Listenable {
        protected final long mTimeInterval;
        protected final RingBuffer<BarDataItem> mItems;
        protected long mLastTime;
        protected boolean mUpdated;

        Builder(long timeInterval) {
            mTimeInterval = timeInterval;
            mItems = new RingBuffer<>(BarDataItem.class, pro.ralbevio.spot.marketdata.rpc.BarData.MAX_ITEMS);
        }

        private String createName() {
            // The name is the product symbol, then ".bardata.", then the interval suffix, for
            // example "XYZ.bardata.5m".
            return mProduct.getSymbol() + ".bardata."
                    + BarData.sTimeIntervalNames.get(mTimeInterval);
        }

        boolean isEmpty() {
            return mItems.isEmpty();
        }

        BarDataItem getLast() {
            return mItems.getLast();
        }

        @Override
        boolean addListener(Listener listener) {
            if (super.addListener(listener)) {
                mUpdated = true;
                BarDataBuilder.this.mUpdated = true;
                return true;
            }
            return false;
        }

        private void markUpdated() {
            // Nothing is marked when nobody listens, so idle intervals cause no build work.
            if (hasListeners()) {
                mUpdated = true;
                BarDataBuilder.this.mUpdated = true;
            }
        }

        void buildUpdate(Update update) {
            // Existing listeners get bars from mLastTime onward, and mLastTime then moves to the
            // newest bar sent. The next round therefore resends that bar, which may still change,
            // along with anything newer.
            if (mUpdated) {
                mUpdated = false;
                BarData data = build(mLastTime);
                update.getBarData().add(new Update.Item(data, mOldListeners));
                mLastTime = data.getLastTime();
            }
            // New listeners get the whole series once and then move into the existing set.
            if (hasNewListeners()) {
                update.getBarData().add(new Update.Item(build(0), mNewListeners));
                clearNewListeners();
            }
        }

        BarData build(long from) {
            BarData data = new BarData(createName());
            if (isEmpty()) {
                return data;
            }
            // Walks back from the newest bar to the last one at or before from, then copies that
            // bar and everything after it. Example with times 100, 160 and 220: from 160 gives 160
            // and 220, from 190 also gives 160 and 220, from 0 gives all three, and from 250 gives
            // none.
            int firstIndex = mItems.size() - 1;
            if (mItems.getByIndex(firstIndex).time < from) {
                return data;
            }
            while (firstIndex > 0 && mItems.getByIndex(firstIndex).time > from) {
                --firstIndex;
            }
            for (int i = firstIndex; i < mItems.size(); ++i) {
                data.mItems.add(mItems.getByIndex(i));
            }
            return data;
        }

        void refresh(BarDataItemList list) {
            // Replaces this interval's bars with the RPC list, converted through the product's
            // scales.
            markUpdated();
            clear();
            for (pro.ralbevio.spot.marketdata.rpc.BarDataItem e : list) {
                mItems.addLast(new BarDataItem(mProduct, e));
            }
        }

        void refresh(pro.ralbevio.spot.marketdata.rpc.BarDataItem item1m) {
            markUpdated();
            clear();
            // Seeds a single bar from one minute. Its time comes from TimeUtils.lastTimeout for
            // fixed intervals, or from TimeUtils.month for the monthly builder.
            long time;
            if (mTimeInterval > 0) {
                time = TimeUtils.lastTimeout(item1m.time, mTimeInterval);
            }
            else {
                time = TimeUtils.month(item1m.time);
            }
            mItems.addLast(new BarDataItem(mProduct, item1m, time));
        }

        List<BarDataItem> update(BarDataItemList data) {
            // Used on the 1m builder. The batch's first minute replaces the stored last minute,
            // which it revises, and the rest are appended. The returned list, in the same order,
            // is what merge folds into the longer intervals.
            List<BarDataItem> new1Ms = new ArrayList<>();
            BarDataItem o = new BarDataItem(mProduct, data.getFirst());
            mItems.setLast(o);
            new1Ms.add(o);
            for (int i=1; i<data.size(); ++i) {
                o = new BarDataItem(mProduct, data.get(i));
                mItems.addLast(o);
                new1Ms.add(o);
            }
            markUpdated();
            return new1Ms;
        }

        void merge(BarDataItem old1m, List<BarDataItem> new1ms) {
            markUpdated();

            // The revised minute swaps its old contribution out of the current bar. Each later
            // minute either folds into that bar or, once it reaches nextTime, starts a new bar
            // that takes the minute's own time. Example with 5m bars: a bar at 10:00 gives
            // nextTime 10:05, so 10:04 folds in, and 10:05 opens a new bar with nextTime 10:10.
            mItems.setLast(new BarDataItem(mItems.getLast(), old1m, new1ms.get(0)));
            long nextTime;
            if (mTimeInterval > 0) {
                nextTime = mItems.getLast().time + mTimeInterval;
            } else {
                nextTime = TimeUtils.nextMonth(mItems.getLast().time);
            }

            for (int i=1; i<new1ms.size(); ++i) {
                BarDataItem o = new1ms.get(i);
                if (o.time >= nextTime) {
                    mItems.addLast(new BarDataItem(o));
                    if (mTimeInterval > 0) {
                        nextTime = mItems.getLast().time + mTimeInterval;
                    } else {
                        nextTime = TimeUtils.nextMonth(mItems.getLast().time);
                    }

                } else {
                    mItems.setLast(new BarDataItem(mItems.getLast(), o));
                }
            }
        }

        void clear() {
            mItems.clear();
        }
    }


    private final Product mProduct;

    private final Map<Long, Builder> mItems;
    /**
     * Starts true, so update batches are ignored until the first full refresh.
     */
    private boolean mNeedRefresh = true;
    private boolean mUpdated;


    final boolean isUpdated() {
        return mUpdated;
    }

    public BarDataBuilder(Product product) {
        mProduct = product;
        mItems = new HashMap<>();
        mItems.put(BarData._1m, new Builder(BarData._1m));
        mItems.put(BarData._3m, new Builder(BarData._3m));
        mItems.put(BarData._5m, new Builder(BarData._5m));
        mItems.put(BarData._15m, new Builder(BarData._15m));
        mItems.put(BarData._30m, new Builder(BarData._30m));
        mItems.put(BarData._1h, new Builder(BarData._1h));
        mItems.put(BarData._2h, new Builder(BarData._2h));
        mItems.put(BarData._4h, new Builder(BarData._4h));
        mItems.put(BarData._6h, new Builder(BarData._6h));
        mItems.put(BarData._12h, new Builder(BarData._12h));
        mItems.put(BarData._1d, new Builder(BarData._1d));
        mItems.put(BarData._1w, new Builder(BarData._1w));
        mItems.put(BarData._1M, new Builder(BarData._1M));
    }

    void addListener(long timeInterval, Listener listener) {
        mItems.get(timeInterval).addListener(listener);
    }

    void removeListener(long timeInterval, Listener listener) {
        mItems.get(timeInterval).removeListener(listener);
    }

    void buildUpdate(Update update) {
        // The outer flag lets a quiet product skip all thirteen intervals. When it is set, each
        // builder then decides by its own flag.
        if (mUpdated) {
            mUpdated = false;
            for (Builder e : mItems.values()) {
                e.buildUpdate(update);
            }
        }
    }

    BarData build(long timeInterval, long from) {
        Builder builder = mItems.get(timeInterval);
        // An unknown interval value gives null rather than an empty series.
        if (builder == null) {
            return null;
        }
        return builder.build(from);
    }

    void refresh(pro.ralbevio.spot.marketdata.rpc.BarData data) {
        mNeedRefresh = false;
        // An empty 1m list clears every interval. Otherwise each interval loads its own list from
        // the snapshot, looked up by its interval.
        if (data.get(BarData._1m).isEmpty()) {
            for (Builder e : mItems.values()) {
                e.clear();
            }
        } else {
            for (Builder e : mItems.values()) {
                e.refresh(data.get(e.mTimeInterval));
            }
        }
    }

    boolean update(pro.ralbevio.spot.marketdata.rpc.BarData data) {
        // Returns true without applying anything while a refresh is pending. Returns false when
        // the batch does not line up and a refresh is now needed, and true after applying the
        // batch. A missing or empty 1m list throws.
        if (mNeedRefresh) {
            return true;
        }

        BarDataItemList new1m = data.get(BarData._1m);
        if (new1m == null || new1m.isEmpty()) {
            throw new RuntimeException();
        }
        Builder cur1m = mItems.get(BarData._1m);
        // With no stored minutes, every interval is seeded from the batch's first minute, so the
        // check and merges below have a last bar to work on.
        if (cur1m.isEmpty()) {
            for (Builder e : mItems.values()) {
                e.refresh(new1m.getFirst());
            }
        }
        // Captured before cur1m.update overwrites the last slot, because merge subtracts this old
        // version of the minute from each longer bar.
        BarDataItem last1m = cur1m.getLast();
        // The batch must start at the stored last minute. Any other time leaves the series out of
        // step, so a refresh is requested instead.
        if (new1m.getFirst().time != last1m.time) {
            mNeedRefresh = true;
            return false;
        }
        List<BarDataItem> new1ms = cur1m.update(new1m);
        // The longer intervals merge only after the 1m update, using its converted minutes.
        mItems.get(BarData._3m).merge(last1m, new1ms);
        mItems.get(BarData._5m).merge(last1m, new1ms);
        mItems.get(BarData._15m).merge(last1m, new1ms);
        mItems.get(BarData._30m).merge(last1m, new1ms);
        mItems.get(BarData._1h).merge(last1m, new1ms);
        mItems.get(BarData._2h).merge(last1m, new1ms);
        mItems.get(BarData._4h).merge(last1m, new1ms);
        mItems.get(BarData._6h).merge(last1m, new1ms);
        mItems.get(BarData._12h).merge(last1m, new1ms);
        mItems.get(BarData._1d).merge(last1m, new1ms);
        mItems.get(BarData._1w).merge(last1m, new1ms);
        mItems.get(BarData._1M).merge(last1m, new1ms);

        return true;
    }
}
