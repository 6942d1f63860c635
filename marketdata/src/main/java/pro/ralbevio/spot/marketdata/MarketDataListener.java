/*
 * Receives asset, pair and update events; the empty defaults let implementers override only the
 * events they need.
 */
package pro.ralbevio.spot.marketdata;

public interface MarketDataListener {
    default void onAssetAdded(Asset asset) {}

    default void onAssetRemoved(Asset asset) {}

    default void onPairAdded(Pair pair) {}

    default void onPairRemoved(Pair pair) {}

    default void onUpdate() {}
}
