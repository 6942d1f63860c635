/*
 * Keeps the most recent trades of one product in a fixed-capacity ring buffer and feeds them to
 * listeners. update appends only trades newer than the last stored one. buildUpdate sends existing
 * listeners the trades from mNextTradeId onward and new listeners the whole buffer, then moves
 * mNextTradeId past the last stored trade. refresh replaces the buffer from a full history.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;
import io.bitzmart.util.RingBuffer;

import pro.ralbevio.spot.marketdata.rpc.TradeHistory;

class TradeListBuilder extends Listenable {
    private static final int DEFAULT_MAX_ITEMS = 1000;
    private final Product mProduct;
    private final RingBuffer<Trade> mItems;
    /**
     * The id of the first trade existing listeners have not yet been sent; 1 means send
     * everything.
     */
    private long mNextTradeId = 1;
    private boolean mUpdated;

    final boolean isUpdated() {
        return mUpdated;
    }

    TradeListBuilder(Product product) {
        this(product, DEFAULT_MAX_ITEMS);
    }

    TradeListBuilder(Product product, int maxItems) {
        mProduct = product;
        mItems = new RingBuffer<>(Trade.class, maxItems);
    }

    private String createName(int limit) {
        return mProduct.getSymbol() + ".trades." + limit;
    }

    void buildUpdate(Update update) {
        if (mUpdated) {
            mUpdated = false;
            final TradeList tradeList = build(mItems.size(), mNextTradeId);
            update.mTrades.add(new Update.Item<>(tradeList, mOldListeners));
        }
        if (hasNewListeners()) {
            final TradeList tradeList = build(mItems.size(), 1);
            update.mTrades.add(new Update.Item<>(tradeList, mNewListeners));
            clearNewListeners();
        }
        // Every listener now holds the stored trades, snapshot or not.
        if (!mItems.isEmpty())
            mNextTradeId = mItems.getLast().tradeId + 1;
    }

    /**
     * Takes the last maxItems entries, then skips forward by the id gap to firstTradeId: ids 20 to
     * 29 with build(10, 25) start at index 5 and return trades 25 to 29. A firstTradeId of 0 or
     * less skips nothing.
     */
    TradeList build(int maxItems, long firstTradeId) {
        int firstIndex = Math.max(0, mItems.size() - maxItems);
        if (firstTradeId > 0 && firstIndex < mItems.size())
            firstIndex += Math.max(0, firstTradeId - mItems.getByIndex(firstIndex).tradeId);
        TradeList trades = new TradeList(createName(maxItems));
        for (int i = firstIndex; i < mItems.size(); i++)
            trades.mItems.add(mItems.getByIndex(i));
        return trades;
    }

    TradeList build() {
        return build(DEFAULT_MAX_ITEMS, 0);
    }

    void refresh(TradeHistory data) {
        // When renewListeners reports a change, the cursor goes back to 1 and the flag is raised,
        // so the next buildUpdate sends the whole list.
        if (renewListeners()) {
            mNextTradeId = 1;
            mUpdated = true;
        }
        mItems.clear();
        for (pro.ralbevio.spot.marketdata.rpc.Trade e : data)
            mItems.addLast(new Trade(mProduct, e));
    }

    void update(TradeHistory data) {
        // An empty buffer accepts every trade in the order given; otherwise trades whose id is not
        // above the last stored one are skipped. The flag is raised only while someone listens.
        if (mItems.isEmpty()) {
            for (pro.ralbevio.spot.marketdata.rpc.Trade e : data) {
                mItems.addLast(new Trade(mProduct, e));
                if (hasListeners())
                    mUpdated = true;
            }
        } else {
            for (pro.ralbevio.spot.marketdata.rpc.Trade e : data) {
                if (mItems.getLast().tradeId < e.tradeId) {
                    mItems.addLast(new Trade(mProduct, e));
                    if (hasListeners())
                        mUpdated = true;
                }
            }
        }
    }
}
