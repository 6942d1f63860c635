// Stand-in for the exchange's market feed: what the plain exchange reports to the market data server.
package pro.ralbevio.spot.standin;

import io.bitzmart.trading.events.OrderBookUpdate;
import io.bitzmart.trading.results.OrderFilled;

import pro.ralbevio.spot.common.PairConfig;

/** Called by the exchange on the stand-in's Looper thread, right after each change. */
public interface MarketListener {
    void onAssetAdded(int assetId, String symbol);

    void onAssetRemoved(int assetId);

    void onPairAdded(PairConfig pair);

    void onPairRemoved(int pairId);

    /** A price level's new total (0 = gone); update ids count from 1 per pair, one per call. */
    void onOrderBookUpdate(int pairId, OrderBookUpdate update);

    /** One trade as the taker's fill: the resting price, signed taker quantity, trade ids from 1 per pair. */
    void onTrade(int pairId, OrderFilled takerFill);
}
