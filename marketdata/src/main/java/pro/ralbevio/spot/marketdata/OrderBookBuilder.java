/*
 * Keeps an exact order book for one product plus coarser books that sum amounts into wider price
 * buckets, and turns changes into per-subscriber snapshots or diffs. refresh loads a full
 * snapshot, and update applies incremental levels only when their id range follows on from the
 * last one. Both route each level through add, which writes the exact book first and then adjusts
 * every aggregated book. SubBook.add records the shallowest changed level and raises update flags
 * at book and builder level. buildUpdate then visits only flagged books, and each depth-limited
 * view rebuilds only when a change fell within its depth.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;
import io.bitzmart.util.SortedLongObjectMap;

import java.util.HashMap;
import java.util.Map;

import pro.ralbevio.spot.marketdata.rpc.OrderBookUpdate;

class OrderBookBuilder {
    private static final boolean DEBUG = false;

    /**
     * One price scale: a bid side and an ask side sharing one increment, plus the depth-limited
     * views subscribed to it. mMinUpdatedLevel holds the smallest level index touched since the
     * last buildUpdate, or MAX_VALUE when none was touched.
     */
    private class Book {
        private final int mPriceScale;
        private final long mPriceIncrement;
        private final BidBook mBidBook;
        private final AskBook mAskBook;
        private int mMinUpdatedLevel = Integer.MAX_VALUE;
        private boolean mUpdated;

        Book(int priceScale, long priceIncrement) {
            mPriceScale = priceScale;
            mPriceIncrement = priceIncrement;
            mBidBook = new BidBook();
            mAskBook = new AskBook();
        }

        String createName(int maxLevels) {
            return mProduct.getSymbol() + ".orderbook." + mPriceScale + "." + maxLevels;
        }

        /**
         * mMinUpdatedLevel is reset even when nothing was flagged, so a later cycle compares only
         * changes made after this call.
         */
        void buildUpdate(Update update) {
            if (mUpdated) {
                mUpdated = false;
                for (LevelLimitedBook e : mLevelLimitedBooks.values())
                    e.buildUpdate(update);
            }
            mMinUpdatedLevel = Integer.MAX_VALUE;
        }

        /**
         * Copies the top maxLevels bids and asks in map order, descending for bids and ascending
         * for asks, tagged with the current update id.
         */
        OrderBook build(int maxLevels) {
            OrderBook result = new OrderBook(createName(maxLevels), mUpdateId);
            int count = Math.min(mBidBook.size(), maxLevels);
            for (int i = 0; i < count; i++) {
                PriceLevel priceLevel = mBidBook.getAt(i);
                result.getBids().add(priceLevel);
            }
            count = Math.min(mAskBook.size(), maxLevels);
            for (int i = 0; i < count; i++) {
                PriceLevel priceLevel = mAskBook.getAt(i);
                result.getAsks().add(priceLevel);
            }
            return result;
        }

        /**
         * Empties both sides but keeps the subscribed views, letting each renew its listeners
         * through Listenable.
         */
        void clear() {
            mBidBook.clear();
            mAskBook.clear();
            for (LevelLimitedBook e : mLevelLimitedBooks.values())
                e.renewListeners();
        }

        private abstract class SubBook {
            protected final SortedLongObjectMap<PriceLevel> mLevels;

            SubBook(boolean descending) {
                mLevels = new SortedLongObjectMap<>(descending);
            }

            protected abstract long price(long price);

            int size() {
                return mLevels.size();
            }

            PriceLevel get(long price) {
                return mLevels.get(price);
            }

            PriceLevel getAt(int index) {
                return mLevels.valueAt(index);
            }

            /**
             * Converts a negative lookup result -(p+1) back to the insertion point p; for example,
             * a new price that would sort third gives 2, so only views deeper than 2 levels
             * rebuild.
             */
            PriceLevel add(PriceLevel e) {
                // The position is tracked only when some view subscribes, and both flags are
                // raised so this book and the builder are visited on the next buildUpdate.
                if (hasListeners()) {
                    int index = mLevels.keys().indexOf(e.priceLong);
                    if (index < 0)
                        index = -(index + 1);
                    mMinUpdatedLevel = Math.min(mMinUpdatedLevel, index);
                    mUpdated = true;
                    OrderBookBuilder.this.mUpdated = true;
                }
                // A zero amount removes the price, and add below uses the returned value as the
                // level previously stored at that price.
                return e.amountLong != 0 ? mLevels.put(e.priceLong, e) : mLevels.remove(e.priceLong);
            }

            void clear() {
                mLevels.clear();
            }
        }

        public class BidBook extends SubBook {
            BidBook() {
                super(true);
            }

            // Bids round down to the price increment.
            protected long price(long price) {
                // With increment 100, 12345 becomes 12300.
                return price / mPriceIncrement * mPriceIncrement;
            }
        }

        public class AskBook extends SubBook {
            AskBook() {
                super(false);
            }

            // Asks round up to the price increment.
            protected long price(long price) {
                // (12345 + 99) / 100 * 100 gives 12400, while an exact multiple such as 12300
                // stays as it is.
                return (price + mPriceIncrement - 1) / mPriceIncrement * mPriceIncrement;
            }
        }

        /**
         * A subscribed depth that keeps the last snapshot it sent, so existing listeners can be
         * sent diffs against it.
         */
        private class LevelLimitedBook extends Listenable {
            private final int mMaxLevels;
            private OrderBook mOldBook;

            LevelLimitedBook(int maxLevels) {
                mMaxLevels = maxLevels;
                mOldBook = build(maxLevels);
            }

            /**
             * A newly added listener flags both the book and the builder, so the next buildUpdate
             * runs and hands it a full snapshot.
             */
            boolean addListener(Listener listener) {
                if (super.addListener(listener)) {
                    Book.this.mUpdated = true;
                    OrderBookBuilder.this.mUpdated = true;
                    return true;
                }
                return false;
            }

            /**
             * Rebuilds only if a change reached a level below mMaxLevels: old listeners get the
             * diff against the previous snapshot and new listeners get the full book. Otherwise
             * new listeners get the stored snapshot unchanged.
             */
            void buildUpdate(Update update) {
                if (mMinUpdatedLevel < mMaxLevels) {
                    OrderBook newBook = build(mMaxLevels);
                    if (hasOldListeners())
                        update.mOrderBooks.add(new Update.Item<>(newBook.diff(mOldBook), mOldListeners));
                    if (hasNewListeners()) {
                        update.mOrderBooks.add(new Update.Item<>(newBook, mNewListeners));
                        clearNewListeners();
                    }
                    mOldBook = newBook;
                } else if (hasNewListeners()) {
                    update.mOrderBooks.add(new Update.Item<>(mOldBook, mNewListeners));
                    clearNewListeners();
                }
            }
        }

        /**
         * Views are keyed by depth, so listeners asking for the same depth share one snapshot and
         * one diff.
         */
        private Map<Integer, LevelLimitedBook> mLevelLimitedBooks = new HashMap<>();
        boolean hasListeners() {
            return !mLevelLimitedBooks.isEmpty();
        }

        void addListener(final int maxLevels, Listener listener) {
            mLevelLimitedBooks.computeIfAbsent(maxLevels, key -> new LevelLimitedBook(key)).addListener(listener);
        }

        /**
         * Drops the view once its last listener leaves, so hasListeners can turn false and
         * SubBook.add stops tracking positions.
         */
        void removeListener(int maxLevels, Listener listener) {
            LevelLimitedBook levelBook = mLevelLimitedBooks.get(maxLevels);
            if (levelBook != null) {
                levelBook.removeListener(listener);
                if (!levelBook.hasListeners()) {
                    mLevelLimitedBooks.remove(maxLevels);
                }
            }
        }
    }

    private final Product mProduct;
    /**
     * Index 0 is the exact book with increment 1, and index n holds increment 10^(minScale+n-1).
     */
    private final Book[] mBooks;
    /**
     * These per-side arrays run parallel to mBooks, so add can walk one side across all scales.
     */
    private final Book.BidBook[] mBidBooks;
    private final Book.AskBook[] mAskBooks;
    private long mUpdateId;
    /**
     * Stays true until refresh runs, and is set again when update finds a gap in update ids.
     */
    private boolean mNeedRefresh = true;
    private boolean mUpdated;

    final boolean isUpdated() {
        return mUpdated;
    }

    /**
     * For example, minScale 2 and scaleCount 3 give four books with increments 1, 100, 1000 and
     * 10000, named by index 0 to 3. A positive minScale with no scale count is rejected.
     */
    OrderBookBuilder(Product product, int minScale, int scaleCount) {
        if (minScale < 0 || scaleCount < 0)
            throw new IllegalArgumentException();
        if (minScale > 0 && scaleCount < 1)
            throw new IllegalArgumentException();
        mProduct = product;
        mBooks = new Book[1 + scaleCount];
        mBidBooks = new Book.BidBook[1 + scaleCount];
        mAskBooks = new Book.AskBook[1 + scaleCount];
        Book book = new Book(0, 1);
        mBooks[0] = book;
        mBidBooks[0] = book.mBidBook;
        mAskBooks[0] = book.mAskBook;
        int i = 0, n = 1;
        while (i < scaleCount) {
            book = new Book(n, (long)Math.pow(10, minScale + i));
            mBooks[n] = book;
            mBidBooks[n] = book.mBidBook;
            mAskBooks[n] = book.mAskBook;
            i++;
            n++;
        }
    }

    /**
     * Valid scales run from 0 through scaleCount.
     */
    private void checkPriceScale(int priceScale) {
        if (priceScale < 0 || priceScale >= mBooks.length)
            throw new IllegalArgumentException();
    }

    final void addListener(int priceScale, int maxLevels, Listener listener) {
        checkPriceScale(priceScale);
        mBooks[priceScale].addListener(maxLevels, listener);
    }

    final void removeListener(int priceScale, int levels, Listener listener) {
        checkPriceScale(priceScale);
        mBooks[priceScale].removeListener(levels, listener);
    }

    /**
     * Clears the builder flag before visiting the books; each book checks its own flag, so
     * unchanged scales add nothing.
     */
    void buildUpdate(Update update) {
        if (mUpdated) {
            mUpdated = false;
            for (Book book : mBooks)
                book.buildUpdate(update);
        }
    }

    OrderBook build(int priceScale, int maxLevels) {
        checkPriceScale(priceScale);
        return mBooks[priceScale].build(maxLevels);
    }

    /**
     * Wipes every scale and replays the snapshot's levels through add, which rebuilds the
     * aggregated books from zero, and clears the need-refresh state so updates are accepted again.
     */
    void refresh(pro.ralbevio.spot.marketdata.rpc.OrderBook data) {
        mNeedRefresh = false;
        for (Book e : mBooks)
            e.clear();
        mUpdateId = data.getUpdateId();
        for (pro.ralbevio.spot.marketdata.rpc.PriceLevel e : data.getBidBook())
            add(mBidBooks, new PriceLevel(mProduct, e));
        for (pro.ralbevio.spot.marketdata.rpc.PriceLevel e : data.getAskBook())
            add(mAskBooks, new PriceLevel(mProduct, e));
    }

    /**
     * Updates are ignored, still returning true, until refresh has run. Each update must start
     * right after the last applied id: with mUpdateId at 50, a firstUpdateId of 51 is applied and
     * mUpdateId becomes its lastUpdateId, while any other value flags a refresh and returns false
     * without touching the book.
     */
    boolean update(OrderBookUpdate data) {
        if (mNeedRefresh)
            return true;
        if (mUpdateId + 1 != data.getFirstUpdateId()) {
            mNeedRefresh = true;
            return false;
        }
        mUpdateId = data.getLastUpdateId();
        for (pro.ralbevio.spot.marketdata.rpc.PriceLevel e : data.getBidBook())
            add(mBidBooks, new PriceLevel(mProduct, e));
        for (pro.ralbevio.spot.marketdata.rpc.PriceLevel e : data.getAskBook())
            add(mAskBooks, new PriceLevel(mProduct, e));
        return true;
    }

    // Applies the level to the base book and carries the amount change into the aggregated books.
    private void add(Book.SubBook[] subBooks, final PriceLevel newLevel) {
        // curLevel is the level previously held at this exact price, or null if the price is new.
        PriceLevel curLevel = subBooks[0].add(newLevel);
        // Each aggregated bucket gains the difference between the new and old amounts: a bucket at
        // 10 with an old exact amount of 3 and a new one of 5 becomes 10 + 5 - 3 = 12. If there is
        // no bucket yet, the new amount starts one.
        if (newLevel.amountLong != 0) {
            for (int i = 1; i < subBooks.length; i++) {
                long px = subBooks[i].price(newLevel.priceLong);
                PriceLevel level = subBooks[i].get(px);
                long amount;
                if (level != null) {
                    amount = level.amountLong + newLevel.amountLong;
                    if (curLevel != null)
                        amount -= curLevel.amountLong;
                } else
                    amount = newLevel.amountLong;
                subBooks[i].add(new PriceLevel(mProduct, px, amount));
            }
        } else if (curLevel != null) {
            for (int i = 1; i < subBooks.length; i++) {
                long px = subBooks[i].price(newLevel.priceLong);
                PriceLevel level = subBooks[i].get(px);
                subBooks[i].add(new PriceLevel(mProduct, px, level.amountLong - curLevel.amountLong));
            }
        }
    }
}
