/*
 * Caches one full-depth snapshot for each price scale from 0 to 6 when it is built, and hands out
 * copies limited to a requested depth.
 */
package pro.ralbevio.spot.marketdata;

class OrderBookGroup {
    private final OrderBook[] mItems = new OrderBook[7];

    OrderBookGroup(OrderBookBuilder builder) {
        for (int i = 0; i < mItems.length; i++)
            mItems[i] = builder.build(i, OrderBook.MAX_DEPTH);
    }

    OrderBook get(int priceScale, int maxLevels) {
        return new OrderBook(mItems[priceScale], maxLevels);
    }
}
