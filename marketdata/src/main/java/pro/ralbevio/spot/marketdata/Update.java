/*
 * Collects one round of outgoing market data: order books, trade lists, bar data and tickers, each
 * wrapped in an Item with the listeners it goes to. Builders such as TradeListBuilder.buildUpdate
 * append to the package-visible lists directly, and consumers read them through the public
 * getters.
 */
package pro.ralbevio.spot.marketdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
public class Update {

    /**
     * Pairs one payload with its recipients; a builder may queue two items in one round, one for
     * existing and one for new listeners.
     */
    public static class Item<T> {
        private final T mData;
        private final List<Listener> mListeners;

        /**
         * The listeners are copied, so later subscribe or unsubscribe calls leave an item already
         * queued unchanged.
         */
        Item(T data, Collection<Listener> listeners) {
            mData = data;
            mListeners = new ArrayList<>(listeners);
        }

        public T getData() {
            return mData;
        }

        public List<Listener> getListeners() {
            return mListeners;
        }
    }

    List<Item<OrderBook>> mOrderBooks = new ArrayList<>();
    public final List<Item<OrderBook>> getOrderBooks() {
        return mOrderBooks;
    }

    List<Item<TradeList>> mTrades = new ArrayList<>();
    public final List<Item<TradeList>> getTrades() {
        return mTrades;
    }

    List<Item<BarData>> mBarData = new ArrayList<>();
    public final List<Item<BarData>> getBarData() {
        return mBarData;
    }

    List<Item<Ticker>> mTickers = new ArrayList<>();
    public final List<Item<Ticker>> getTickers() {
        return mTickers;
    }

    /**
     * True only when none of the four lists holds an item.
     */
    public boolean isEmpty() {
        return mOrderBooks.isEmpty() && mTrades.isEmpty() && mBarData.isEmpty() && mTickers.isEmpty();
    }
}
