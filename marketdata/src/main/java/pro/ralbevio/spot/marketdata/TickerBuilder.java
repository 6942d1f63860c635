/*
 * Holds the latest ticker for one product, replacing it whole on each update and flagging it for
 * the next buildUpdate. Listeners are added straight to the old-listener set, so a new subscriber
 * gets nothing until the ticker next changes and can read build in the meantime.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;

class TickerBuilder extends Listenable {
    private final Product mProduct;
    private Ticker mTicker;
    private boolean mUpdated;

    final boolean isUpdated() {
        return mUpdated;
    }

    TickerBuilder(Product product) {
        mProduct = product;
        mTicker = new Ticker(createName(), product.getSymbol());
    }

    private String createName() {
        return mProduct.getSymbol() + ".ticker";
    }

    void buildUpdate(Update update) {
        if (mUpdated) {
            mUpdated = false;
            update.mTickers.add(new Update.Item<>(mTicker, mOldListeners));
        }
    }

    Ticker build() {
        return mTicker;
    }

    void update(pro.ralbevio.spot.marketdata.rpc.Ticker ticker) {
        mTicker = new Ticker(createName(), ticker);
        mUpdated = true;
    }

    boolean addListener(Listener listener) {
        return mOldListeners.add(listener);
    }

    void removeListener(Listener listener) {
        mOldListeners.remove(listener);
    }
}
