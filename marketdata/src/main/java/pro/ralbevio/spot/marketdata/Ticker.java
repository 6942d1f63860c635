/*
 * An immutable snapshot of a pair's ticker statistics and best bid and ask, tagged with a locally
 * built name. Every field is final, so each change produces a new Ticker.
 */
package pro.ralbevio.spot.marketdata;

import java.math.BigDecimal;

public class Ticker {

    public final String name;
    public final String symbol;
    public final BigDecimal open;
    public final BigDecimal high;
    public final BigDecimal low;
    public final BigDecimal last;
    public final BigDecimal lastQty;
    public final BigDecimal volume;
    public final BigDecimal amount;
    public final long tradeCount;
    public final long firstTradeId;
    public final BigDecimal bidPrice;
    public final BigDecimal bidQty;
    public final BigDecimal askPrice;
    public final BigDecimal askQty;

    /**
     * A placeholder with every number set to zero, used by TickerBuilder before any ticker data
     * has arrived.
     */
    Ticker(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
        this.open = BigDecimal.ZERO;
        this.high = BigDecimal.ZERO;
        this.low = BigDecimal.ZERO;
        this.last = BigDecimal.ZERO;
        this.lastQty = BigDecimal.ZERO;
        this.volume = BigDecimal.ZERO;
        this.amount = BigDecimal.ZERO;
        this.tradeCount = 0;
        this.firstTradeId = 0;
        this.bidPrice = BigDecimal.ZERO;
        this.bidQty = BigDecimal.ZERO;
        this.askPrice = BigDecimal.ZERO;
        this.askQty = BigDecimal.ZERO;
    }

    /**
     * Copies every field from the received ticker except the name, which the caller supplies.
     */
    Ticker(String name, pro.ralbevio.spot.marketdata.rpc.Ticker ticker) {
        this.name = name;
        this.symbol = ticker.symbol;
        this.open = ticker.open;
        this.high = ticker.high;
        this.low = ticker.low;
        this.last = ticker.last;
        this.lastQty = ticker.lastQty;
        this.volume = ticker.volume;
        this.amount = ticker.amount;
        this.tradeCount = ticker.tradeCount;
        this.firstTradeId = ticker.firstTradeId;
        this.bidPrice = ticker.bidPrice;
        this.bidQty = ticker.bidQty;
        this.askPrice = ticker.askPrice;
        this.askQty = ticker.askQty;
    }
}
