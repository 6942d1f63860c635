/*
 * Models a single price bar: start time, open, high, low and close prices, and BigInteger volume
 * and amount that stay exact when large quantities are multiplied. It also keeps the first trade
 * id and a trade count. onOrderFilled folds each fill into the bar and clears jsonString, which
 * renders the nine fields as a JSON array. parseFrom reads that array back in the same order.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;

import io.bitzmart.event.TimerCommand;
import io.bitzmart.trading.results.OrderFilled;
import io.bitzmart.util.StringHolder;

import java.math.BigInteger;

public class BarDataItem {
    public long       time;
    public long       open;
    public long       high;
    public long       low;
    public long       close;
    /**
     * Start at zero so that the constructors that do not set them can still add fills.
     */
    public BigInteger volume      = BigInteger.ZERO;
    public BigInteger amount      = BigInteger.ZERO;
    public long       firstTradeId;
    public long       tradeCount;
    
    public BarDataItem(long time, long open, long high, long low, long close, BigInteger volume, BigInteger amount, long firstTradeId, long tradeCount) {
        this.time = time;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
        this.amount = amount;
        this.firstTradeId = firstTradeId;
        this.tradeCount = tradeCount;
    }
    
    /**
     * Seeds all four prices with one price but leaves tradeCount at zero, so the first fill
     * replaces these seeded prices.
     */
    public BarDataItem(TimerCommand e, long price) {
        this.time = e.getTime();
        this.open = this.close = this.low = this.high = price;
    }
    
    /**
     * Sets only the time; prices stay zero until onOrderFilled takes the first fill.
     */
    public BarDataItem(OrderFilled e, long time) {
        this.time = time;
    }
    
    void onOrderFilled(OrderFilled e) {
        // A zero count marks the first trade of the bar: it resets all four prices and records the
        // first trade id.
        if (tradeCount == 0) {
            open = close = low = high = e.getPrice();
            firstTradeId = e.getTradeId();
        } else {
            high = Math.max(high, e.getPrice());
            low = Math.min(low, e.getPrice());
            close = e.getPrice();
        }
        BigInteger price = BigInteger.valueOf(e.getPrice());
        // The quantity's sign is dropped, so both sides add volume. For example, price 100 with
        // quantity -3 adds 3 to volume and 300 to amount.
        BigInteger qty = BigInteger.valueOf(Math.abs(e.getQuantity()));
        BigInteger amt = price.multiply(qty);
        volume = volume.add(qty);
        amount = amount.add(amt);
        ++tradeCount;
        // Every field in the JSON may have changed, so the cached text is cleared and rebuilt on
        // next use.
        jsonString.clear();
    }
    
    public final StringHolder jsonString = new StringHolder() {
        @Override
        protected String build() {
            return "[" + time + "," + open + "," + high + "," + low + "," + close + "," + volume + "," + amount + "," + firstTradeId + "," + tradeCount + "]";
        }
    };
    
    /**
     * Indexes 0 to 8 follow the same field order that jsonString writes.
     */
    public static BarDataItem parseFrom(JSONArray a) {
        long time = a.getLong(0);
        long open = a.getLong(1);
        long high = a.getLong(2);
        long low = a.getLong(3);
        long close = a.getLong(4);
        BigInteger volume = a.getBigInteger(5);
        BigInteger amount = a.getBigInteger(6);
        long firstTradeId = a.getLong(7);
        long tradeCount = a.getLong(8);
        return new BarDataItem(time, open, high, low, close, volume, amount, firstTradeId, tradeCount);
    }
}
