/*
 * Holds one executed fill of a spot order. It is built either from a live OrderFilled event, with
 * price and quantity scaled through the Pair, or from a stored row of the fill index table.
 * toIndexValues turns the fields into a comma-separated SQL value list whose order matches the
 * columns of getIndexDefinition. The side in that list comes from the quantity sign and is not
 * kept as a field. The ResultSet constructor reads the same columns back, so a column added to any
 * one of the three places must be added to the other two.
 */
package pro.ralbevio.spot.historicaldata;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.results.MOrderFilledImmediately;
import io.bitzmart.trading.results.OrderFilled;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SpotFill extends DataEntry {
    private long mFillId;
    private long mUserId;
    private long mPairId;
    private long mTradeId;
    private long mOrderId;
    private BigDecimal mPrice;
    private BigDecimal mQuantity;
    private BigDecimal mFee;
    private int mTaker;
    private long mPartnerOrderId;

    /**
     * Time, ids and fee are taken from the event as given, while price and quantity go through
     * pair.toPrice and pair.toQuantity.
     */
    public SpotFill(Pair pair, OrderFilled filled) {
        super(filled.getTime());
        mFillId = filled.getOrderResultId();
        mUserId = filled.getUserId();
        mPairId = filled.getProductId();
        mTradeId = filled.getTradeId();
        mOrderId = filled.getOrderId();
        mPrice = pair.toPrice(filled.getPrice());
        mQuantity = pair.toQuantity(filled.getQuantity());
        mFee = filled.getFee();
        // The taker flag is 1 only when the event is an MOrderFilledImmediately, and 0 for any
        // other OrderFilled.
        mTaker = (filled instanceof MOrderFilledImmediately) ? 1 : 0;
        mPartnerOrderId = filled.getOtherOrderId();
    }

    /**
     * Reads the columns written by toIndexValues. The side column is not read back, since it
     * follows from the sign of qty.
     */
    SpotFill(ResultSet rs) throws SQLException {
        super(rs);
        mFillId = rs.getLong("fill_id");
        mUserId = rs.getLong("user_id");
        mPairId = rs.getLong("pair_id");
        mTradeId = rs.getLong("trade_id");
        mPrice = rs.getBigDecimal("price");
        mQuantity = rs.getBigDecimal("qty");
        mFee = rs.getBigDecimal("fee");
        mOrderId = rs.getLong("order_id");
        mPartnerOrderId = rs.getLong("partner_order_id");
        mTaker = rs.getInt("taker");
    }

    public long getFillId() {
        return mFillId;
    }

    public long getPairId() {
        return mPairId;
    }

    public long getUserId() {
        return mUserId;
    }

    
    public long getTradeId() {
        return mTradeId;
    }

    
    public long getOrderId() {
        return mOrderId;
    }

    
    public BigDecimal getPrice() {
        return mPrice;
    }

    
    public BigDecimal getQuantity() {
        return mQuantity;
    }

    public BigDecimal getFee() {
        return mFee;
    }

    public int getTaker() {
        return mTaker;
    }

    public long getPartnerOrderId() {
        return mPartnerOrderId;
    }

    /**
     * Column list for the fill table: fill_id is the primary key, with secondary keys on the user,
     * pair and order ids.
     */
    static String getIndexDefinition() {
        return "`fill_id` bigint(20) NOT NULL DEFAULT '0', " +
                "    `user_id` bigint(20) DEFAULT NULL, " +
                "    `pair_id` int(11) DEFAULT NULL, " +
                "    `side` varchar(32) DEFAULT NULL, " +
                "    `trade_id` bigint(20) DEFAULT NULL, " +
                "    `price` decimal(40,18) DEFAULT NULL, " +
                "    `qty` decimal(40,18) DEFAULT NULL, " +
                "    `fee` decimal(40,18) DEFAULT NULL, " +
                "    `order_id` bigint(20) DEFAULT NULL, " +
                "    `partner_order_id` bigint(20) DEFAULT NULL, " +
                "    `taker` int(10) DEFAULT NULL, " +
                "    PRIMARY KEY (`fill_id`), " +
                "    KEY `user_id` (`user_id`), " +
                "    KEY `pair_id` (`pair_id`), " +
                "    KEY `order_id` (`order_id`) ";
    }

    @Override
    String toIndexValues() {
        // Writes eleven values in the column order above. Side is quoted text: 'buy' for a
        // positive quantity and 'sell' otherwise, so a quantity of -0.5 or 0 is written as 'sell'.
        return new StringBuffer()
                .append(mFillId).append(",")
                .append(mUserId).append(",")
                .append(mPairId).append(",")
                .append("'")
                .append((mQuantity.signum() > 0) ? "buy" : "sell")
                .append("',")
                .append(mTradeId).append(",")
                .append(DecimalUtils.toString(mPrice)).append(",")
                .append(DecimalUtils.toString(mQuantity)).append(",")
                .append(DecimalUtils.toString(mFee)).append(",")
                .append(mOrderId).append(",")
                .append(mPartnerOrderId).append(",")
                .append(mTaker)
                .toString();
    }

    @Override
    final String toJSONString() {
        JSONObject json = new JSONObject();
        return json.toJSONString();
    }
}
