/*
 * One executed trade, with its price and amount converted from raw longs by the product and its
 * id, time and side copied as received.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;

import java.math.BigDecimal;

public class Trade {
    public final long tradeId;
    public final long time;
    public final BigDecimal price;
    public final BigDecimal amount;
    public final int side;

    Trade(Product product, pro.ralbevio.spot.marketdata.rpc.Trade data) {
        tradeId = data.tradeId;
        time = data.time;
        price = product.toPrice(data.price);
        amount = product.toQuantity(data.amount);
        side = data.side;
    }
}
