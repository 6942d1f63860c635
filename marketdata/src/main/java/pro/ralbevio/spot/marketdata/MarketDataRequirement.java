package pro.ralbevio.spot.marketdata;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the DataType codes that addPairs requests for each pair. The set drops repeats, so
 * requiring a type twice sends one request.
 */
public class MarketDataRequirement {

    private final Set<Integer> mDataTypes = new HashSet<>();

    final Set<Integer> getDataTypes() {
        return mDataTypes;
    }

    public MarketDataRequirement requireOrderBook() {

        mDataTypes.add(2);
        return this;
    }

    public MarketDataRequirement requireTradeHistory() {

        mDataTypes.add(3);
        return this;
    }

    public MarketDataRequirement requireBarData() {

        mDataTypes.add(4);
        return this;
    }

    public MarketDataRequirement requireTicker() {

        mDataTypes.add(5);
        return this;
    }

    public MarketDataRequirement() {
    }

    public MarketDataRequirement(MarketDataRequirement other) {

        mDataTypes.addAll(other.mDataTypes);
    }
}
