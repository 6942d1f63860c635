/*
 * Holds one price and amount as longs and renders them as the two-element array [price,amount],
 * which parseFrom reads back by index. Because both fields are final, the cached text never needs
 * clearing.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;

import io.bitzmart.util.StringHolder;

public class PriceLevel {
  public final long price;
  public final long amount;

  public PriceLevel(long price, long amount) {
    this.price = price;
    this.amount = amount;
  }

  public PriceLevel(io.bitzmart.trading.events.OrderBookUpdate u) {
    this.price = u.getPrice();
    this.amount = u.getQuantity();
  }

  public final StringHolder jsonString =
      new StringHolder() {

        @Override
        protected String build() {
          return "[" +
              price + "," +
              amount + "]";
        }
      };

  public static PriceLevel parseFrom(JSONArray src) {
    return new PriceLevel(
        src.getLong(0),
        src.getLong(1)
    );
  }
}
