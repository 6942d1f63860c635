/*
 * A product built from its pair config that owns the order book, trade list, bar data and ticker
 * builders for that pair. The updated and disabled flags are set, cleared and read by callers; the
 * class attaches no behaviour to them.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;

import pro.ralbevio.spot.common.PairConfig;

public class Pair extends Product {
    private final PairConfig mConfig;
    private final OrderBookBuilder mOrderBookBuilder;
    private final TradeListBuilder mTradeListBuilder;
    private final BarDataBuilder mBarDataBuilder;
    private final TickerBuilder mTickerBuilder;
    private boolean mUpdated;
    private boolean mDisabled;

    public PairConfig getConfig() {
        return mConfig;
    }
    final OrderBookBuilder getOrderBookBuilder() {
        return mOrderBookBuilder;
    }
    final TradeListBuilder getTradeListBuilder() {
        return mTradeListBuilder;
    }
    final BarDataBuilder getBarDataBuilder() {
        return mBarDataBuilder;
    }
    public TickerBuilder getTickerBuilder() {
        return mTickerBuilder;
    }
    final boolean isUpdated() {
        return mUpdated;
    }
    final void setUpdated() {
        mUpdated = true;
    }
    final void clearUpdated() {
        mUpdated = false;
    }
    final boolean isDisabled() {
        return mDisabled;
    }
    final void setDisabled() {
        mDisabled = true;
    }
    final void clearDisabled() {
        mDisabled = false;
    }

    Pair(PairConfig config) {
        super(config);
        mConfig = config;
        // The lowest aggregation exponent is the quote scale minus the increment's scale: quote
        // scale 8 and increment scale 2 give 6, so book 1 groups raw prices in steps of 10^6.
        mOrderBookBuilder = new OrderBookBuilder(this, getQuoteScale() - getQuoteIncrement().scale(), OrderBook.SCALE_COUNT);
        mTradeListBuilder = new TradeListBuilder(this);
        mBarDataBuilder = new BarDataBuilder(this);
        mTickerBuilder = new TickerBuilder(this);
    }
}
