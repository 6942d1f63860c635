/*
 * Holds one price level twice: as BigDecimal values converted by the product for callers, and as
 * raw longs for order book arithmetic, where a zero amount means the price is removed.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Product;

import java.math.BigDecimal;

public class PriceLevel {
    public final BigDecimal price;
    public final BigDecimal amount;
    final long priceLong;
    final long amountLong;

    PriceLevel(Product product, long price, long amount) {
        this.price = product.toPrice(price);
        this.amount = product.toQuantity(amount);
        priceLong = price;
        amountLong = amount;
    }

    PriceLevel(Product product, pro.ralbevio.spot.marketdata.rpc.PriceLevel data) {
        price = product.toPrice(data.price);
        amount = product.toQuantity(data.amount);
        priceLong = data.price;
        amountLong = data.amount;
    }

    /**
     * Keeps the same price with a zero amount, the form SubBook.add treats as a removal.
     */
    PriceLevel(PriceLevel level) {
        price = level.price;
        amount = BigDecimal.ZERO;
        priceLong = level.priceLong;
        amountLong = 0;
    }
}
