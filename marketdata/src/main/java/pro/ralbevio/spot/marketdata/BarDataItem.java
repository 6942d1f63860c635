/*
 * An immutable bar holding open, high, low and close prices with volume, amount, first trade id
 * and trade count. Constructors either convert an RPC item through the product's price and
 * quantity scales, or copy a minute to open a new bar. Others swap a revised minute inside a
 * longer bar, or fold a further minute into it.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.Product;

import java.math.BigDecimal;

public class BarDataItem {
    public final long time;
    public final BigDecimal open;
    public final BigDecimal high;
    public final BigDecimal low;
    public final BigDecimal close;
    public final BigDecimal volume;
    public final BigDecimal amount;
    public final long firstTradeId;
    public final long tradeCount;

    BarDataItem(Product product, pro.ralbevio.spot.marketdata.rpc.BarDataItem data) {
        this(product, data, data.time);
    }

    /**
     * The time can differ from the RPC item's own time, as when a minute seeds a longer bar.
     * Amount passes the sum of the base and quote scales, for example 8 + 2 = 10.
     */
    BarDataItem(Product product, pro.ralbevio.spot.marketdata.rpc.BarDataItem data, long time) {
        this.time = time;
        open = product.toPrice(data.open);
        high = product.toPrice(data.high);
        low = product.toPrice(data.low);
        close = product.toPrice(data.close);
        volume = product.toQuantity(data.volume);
        amount = DecimalUtils.toDecimal(data.amount, product.getBaseScale() + product.getQuoteScale());
        firstTradeId = data.firstTradeId;
        tradeCount = data.tradeCount;
    }

    /**
     * Copies every field, so a new longer bar starts as exactly that minute, time included.
     */
    BarDataItem(BarDataItem new1m) {
        time = new1m.time;
        open = new1m.open;
        high = new1m.high;
        low = new1m.low;
        close = new1m.close;
        volume = new1m.volume;
        amount = new1m.amount;
        firstTradeId = new1m.firstTradeId;
        tradeCount = new1m.tradeCount;
    }

    /**
     * Replaces old1m's share of src with new1m's share. For example, volume 10 with the old minute
     * at 3 and the new one at 5 gives 10 + 5 - 3 = 12. High and low only widen once src has trades.
     */
    BarDataItem(BarDataItem src, BarDataItem old1m, BarDataItem new1m) {
        time = src.time;
        // A bar with no trades yet takes its open, high and low from the incoming minute.
        open = (src.tradeCount > 0) ? src.open : new1m.open;
        high = (src.tradeCount > 0) ? src.high.max(new1m.high) : new1m.high;
        low = (src.tradeCount > 0) ? src.low.min(new1m.low) : new1m.low;
        close = new1m.close;
        volume = src.volume.add(new1m.volume).subtract(old1m.volume);
        amount = src.amount.add(new1m.amount).subtract(old1m.amount);
        // The first trade id stays once src has a positive one. Otherwise the incoming minute's id
        // is taken.
        firstTradeId = (src.firstTradeId > 0) ? src.firstTradeId : new1m.firstTradeId;
        tradeCount = src.tradeCount + new1m.tradeCount - old1m.tradeCount;
    }

    /**
     * Adds a later minute to a bar. It sums volume, amount and trade count (for example 7 + 3 = 10
     * trades), keeps the bar's time and takes the minute's close.
     */
    BarDataItem(BarDataItem src, BarDataItem new1m) {
        time = src.time;
        open = (src.tradeCount > 0) ? src.open : new1m.open;
        high = (src.tradeCount > 0) ? src.high.max(new1m.high) : new1m.high;
        low = (src.tradeCount > 0) ? src.low.min(new1m.low) : new1m.low;
        close = new1m.close;
        volume = src.volume.add(new1m.volume);
        amount = src.amount.add(new1m.amount);
        firstTradeId = (src.tradeCount > 0) ? src.firstTradeId : new1m.firstTradeId;
        tradeCount = src.tradeCount + new1m.tradeCount;
    }
}
