/*
 * Holds one executed trade as fixed numbers and renders it as the five-element array
 * [tradeId,time,price,amount,side]. parseFrom reads the array back in the same order.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;

import io.bitzmart.trading.results.OrderFilled;
import io.bitzmart.util.StringHolder;

public class Trade {
  public final long tradeId;
  public final long time;
  public final long price;
  public final long amount;
  public final int side;

  public Trade(long tradeId, long time, long price, long amount, int side) {
    this.tradeId = tradeId;
    this.time = time;
    this.price = price;
    this.amount = amount;
    this.side = side;
  }


  public Trade(OrderFilled trade) {
    this.tradeId = trade.getTradeId();
    this.time = trade.getTime();
    this.price = trade.getPrice();
    // The amount is kept unsigned and the direction lives only in side; for example, a quantity of
    // -3 is stored as 3.
    this.amount = Math.abs(trade.getQuantity());
    this.side = trade.getSide();
  }


  /**
   * All fields are final, so the text built once stays valid.
   */
  public final StringHolder jsonString = new StringHolder() {
    @Override
    protected String build() {
      return "[" +
          tradeId + "," +
          time + "," +
          price + "," +
          amount + "," +
          side + "]";
    }
  };


  public static Trade parseFrom(JSONArray src) {
    final long tradeId = src.getLong(0);
    final long time = src.getLong(1);
    final long price = src.getLong(2);
    final long amount = src.getLong(3);
    final int side = src.getInteger(4);

    return new Trade(tradeId, time, price, amount, side);
  }
}
