/*
 * Records one public trade of a pair from an immediate fill. It indexes only the pair and trade
 * id, and keeps price, quantity, side and time in the JSON from toJSONString. The ResultSet
 * constructor reads only the two key columns, and price and quantity are set only by the event
 * constructor.
 */
package pro.ralbevio.spot.historicaldata;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.results.OrderFilledImmediately;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SpotTrade extends DataEntry {
    private int mPairId;
    private long mTradeId;
    private BigDecimal mPrice;
    private BigDecimal mQuantity;

    public SpotTrade(Pair pair, OrderFilledImmediately e) {
        super(e.getTime());
        mPairId = e.getProductId();
        mTradeId = e.getTradeId();
        mPrice = pair.toPrice(e.getPrice());
        mQuantity = pair.toQuantity(e.getQuantity());
    }

    SpotTrade(ResultSet rs) throws SQLException {
        super(rs);
        mPairId = rs.getInt("pair_id");
        mTradeId = rs.getLong("trade_id");
    }

    long getTradeId() {
        return mTradeId;
    }

    static String getIndexDefinition() {
        // The composite primary key makes each trade id unique within a pair.
        return "`pair_id` int(11),`trade_id` bigint(20),PRIMARY KEY (`pair_id`,`trade_id`)";
    }

    @Override
    String toIndexValues() {
        return mPairId + "," + mTradeId;
    }

    @Override
    final String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("trade_id", mTradeId);
        json.put("price", DecimalUtils.toString(mPrice));
        json.put("qty", DecimalUtils.toString(mQuantity));
        // Side follows the quantity sign: positive gives "buy", and zero or negative gives "sell".
        json.put("side", (mQuantity.signum() > 0)?"buy":"sell");
        json.put("time", getTime());
        return json.toJSONString();
    }
}
