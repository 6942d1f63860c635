/*
 * Holds one order-book snapshot: bid and ask price levels plus the book name and the update id it
 * reflects. A copy can be cut to a given depth, and diff merges two books level by level to list
 * what differs between them. diff relies on bids being sorted by falling price and asks by rising
 * price.
 */
package pro.ralbevio.spot.marketdata;

import java.util.ArrayList;
import java.util.List;

public class OrderBook {

    static final int SCALE_COUNT = 6;
    static final int MAX_DEPTH = 200;

    private final String name;
    private final long updateId;

    private List<PriceLevel> bids = new ArrayList<>();
    private List<PriceLevel> asks = new ArrayList<>();

    OrderBook(String name, long updateId) {
        this.name = name;
        this.updateId = updateId;
    }

    /**
     * Takes the first maxDepth levels of each side, which are the best prices when the lists are
     * sorted; the PriceLevel objects are shared with other, not copied. A maxDepth of zero or less
     * gives empty sides.
     */
    OrderBook(OrderBook other, int maxDepth) {
        name = other.name;
        updateId = other.updateId;

        int count = Math.min(other.bids.size(), maxDepth);
        for (int i = 0; i < count; ++i) {
            bids.add(other.bids.get(i));
        }

        count = Math.min(other.asks.size(), maxDepth);
        for (int i = 0; i < count; ++i) {
            asks.add(other.asks.get(i));
        }
    }

    /**
     * Returns a book with this book's name and update id. Each side holds this book's level where
     * the price is absent from other or the amount differs, and a new PriceLevel made from other's
     * level where only other has that price. Levels equal in both price and amount are left out.
     */
    OrderBook diff(OrderBook other) {
        OrderBook result = new OrderBook(name, updateId);

        result.bids = diffBids(bids, other.bids);
        result.asks = diffAsks(asks, other.asks);

        return result;
    }

    /**
     * Walks both lists once, like a merge, always taking the higher price first. Example: ours
     * 100×5, 99×3 against theirs 100×5, 98×2. The 100 level matches and is dropped, giving ours
     * 99×3 and then a level built from 98×2.
     */
    private List<PriceLevel> diffBids(List<PriceLevel> ours, List<PriceLevel> theirs) {
        List<PriceLevel> result = new ArrayList<>();

        PriceLevel ourLevel = ours.isEmpty() ? null : ours.get(0);
        PriceLevel theirLevel = theirs.isEmpty() ? null : theirs.get(0);

        int ourIndex = 0;
        int theirIndex = 0;
        while (true) {
            // Once one list runs out, the rest of the other is taken whole; the loop ends when
            // both cursors are null.
            if (ourLevel == null || theirLevel == null) {

                if (ourLevel != null) {
                    result.add(ourLevel);

                    if (++ourIndex < ours.size()) {
                        ourLevel = ours.get(ourIndex);
                    } else {
                        ourLevel = null;
                    }
                } else if (theirLevel != null) {
                    result.add(new PriceLevel(theirLevel));

                    if (++theirIndex < theirs.size()) {
                        theirLevel = theirs.get(theirIndex);
                    } else {
                        theirLevel = null;
                    }
                } else {
                    break;
                }
            } else if (ourLevel.priceLong > theirLevel.priceLong) {
                result.add(ourLevel);

                if (++ourIndex < ours.size()) {
                    ourLevel = ours.get(ourIndex);
                } else {
                    ourLevel = null;
                }
            } else if (ourLevel.priceLong < theirLevel.priceLong) {
                result.add(new PriceLevel(theirLevel));

                if (++theirIndex < theirs.size()) {
                    theirLevel = theirs.get(theirIndex);
                } else {
                    theirLevel = null;
                }
            } else {
                // At the same price the level is kept only if its amount changed, and both cursors
                // advance.
                if (ourLevel.amountLong != theirLevel.amountLong) {
                    result.add(ourLevel);
                }

                if (++ourIndex < ours.size()) {
                    ourLevel = ours.get(ourIndex);
                } else {
                    ourLevel = null;
                }

                if (++theirIndex < theirs.size()) {
                    theirLevel = theirs.get(theirIndex);
                } else {
                    theirLevel = null;
                }
            }
        }

        return result;
    }

    /**
     * Same merge as diffBids with the comparisons reversed, because asks run from the lowest price
     * up.
     */
    private List<PriceLevel> diffAsks(List<PriceLevel> ours, List<PriceLevel> theirs) {
        List<PriceLevel> result = new ArrayList<>();

        PriceLevel ourLevel = ours.isEmpty() ? null : ours.get(0);
        PriceLevel theirLevel = theirs.isEmpty() ? null : theirs.get(0);

        int ourIndex = 0;
        int theirIndex = 0;
        while (true) {
            if (ourLevel == null || theirLevel == null) {

                if (ourLevel != null) {
                    result.add(ourLevel);

                    if (++ourIndex < ours.size()) {
                        ourLevel = ours.get(ourIndex);
                    } else {
                        ourLevel = null;
                    }
                } else if (theirLevel != null) {
                    result.add(new PriceLevel(theirLevel));

                    if (++theirIndex < theirs.size()) {
                        theirLevel = theirs.get(theirIndex);
                    } else {
                        theirLevel = null;
                    }
                } else {
                    break;
                }
            } else if (ourLevel.priceLong < theirLevel.priceLong) {
                result.add(ourLevel);

                if (++ourIndex < ours.size()) {
                    ourLevel = ours.get(ourIndex);
                } else {
                    ourLevel = null;
                }
            } else if (ourLevel.priceLong > theirLevel.priceLong) {
                result.add(new PriceLevel(theirLevel));

                if (++theirIndex < theirs.size()) {
                    theirLevel = theirs.get(theirIndex);
                } else {
                    theirLevel = null;
                }
            } else {
                if (ourLevel.amountLong != theirLevel.amountLong) {
                    result.add(ourLevel);
                }

                if (++ourIndex < ours.size()) {
                    ourLevel = ours.get(ourIndex);
                } else {
                    ourLevel = null;
                }

                if (++theirIndex < theirs.size()) {
                    theirLevel = theirs.get(theirIndex);
                } else {
                    theirLevel = null;
                }
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public long getUpdateId() {
        return updateId;
    }

    /**
     * Returns the lists themselves rather than copies.
     */
    public List<PriceLevel> getBids() {
        return bids;
    }

    public List<PriceLevel> getAsks() {
        return asks;
    }
}
