/*
 * Collects the market-data types to request for each pair. The require methods add type codes to a
 * set and return this for chaining, so asking twice for a type has no extra effect, and the copy
 * constructor starts from another requirement's types.
 */
package pro.ralbevio.spot.marketdata;

import java.util.HashSet;
import java.util.Set;

import pro.ralbevio.spot.marketdata.rpc.DataType;

public class MarketDataRequirement {

    private final Set<Integer> mDataTypes = new HashSet<>();

    /**
     * Returns the live set itself rather than a copy.
     */
    final Set<Integer> getDataTypes() {
        return mDataTypes;
    }

    public MarketDataRequirement requireOrderBook() {

        mDataTypes.add(DataType.ORDER_BOOK);
        return this;
    }

    public MarketDataRequirement requireTradeHistory() {

        mDataTypes.add(DataType.TRADE_HISTORY);
        return this;
    }

    public MarketDataRequirement requireBarData() {

        mDataTypes.add(DataType.BAR_DATA);
        return this;
    }

    public MarketDataRequirement requireTicker() {

        mDataTypes.add(DataType.TICKER);
        return this;
    }

    public MarketDataRequirement() {
    }

    public MarketDataRequirement(MarketDataRequirement other) {

        mDataTypes.addAll(other.mDataTypes);
    }
}
