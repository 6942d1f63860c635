/*
 * A product built from a pair configuration, which it also keeps so that storage can serialize it
 * back.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.trading.Product;

import pro.ralbevio.spot.common.PairConfig;

public class Pair extends Product {

    private final PairConfig mConfig;

    public Pair(PairConfig config) {
        super(config);
        this.mConfig = config;
    }

    final PairConfig getConfig() {
        return mConfig;
    }
}
