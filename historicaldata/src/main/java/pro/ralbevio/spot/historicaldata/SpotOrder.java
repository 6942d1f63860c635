/*
 * Tracks one spot order from placement to final state and maps it to a row of the order index
 * table plus a JSON blob. The request constructor fills the fields known at placement, scaled
 * through the Pair and chosen by the order's subclass, and leaves the execution fields at zero.
 * onOrderInfo later copies status, executed amounts, fee and time from an OrderInfo. toIndexValues
 * writes the indexed columns and toJSONString keeps the stp, cancel-after, trigger and trailing
 * fields. The ResultSet constructor reads both back by calling fill on the stored JSON. Decimals
 * are held as strings, which toIndexValues writes into the SQL unquoted.
 */
package pro.ralbevio.spot.historicaldata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.requests.LimitOrder;
import io.bitzmart.trading.requests.MarketOrder;
import io.bitzmart.trading.requests.Order;
import io.bitzmart.trading.results.OrderInfo;
import io.bitzmart.util.JSONUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pro.ralbevio.spot.common.requests.SpotStopLimitOrder;
import pro.ralbevio.spot.common.requests.SpotStopOrder;
import pro.ralbevio.spot.common.requests.SpotTakeProfitLimitOrder;
import pro.ralbevio.spot.common.requests.SpotTakeProfitOrder;
import pro.ralbevio.spot.common.requests.SpotTrailingStopOrder;

public class SpotOrder extends DataEntry {
    private long mOrderId;
    private long mUserId;
    private int mPairId;
    private int mType;
    private int mStatus;
    private long mEventId;
    private long mResultId;
    private String mClientOrderId;
    private String mTypeName;
    private String mPrice;
    private String mQuantity;
    private String mVisibleQty;
    private String mSelfTradePrevention;
    private String mTimeInForce;
    /**
     * Boxed, so it stays null for an order that is neither a LimitOrder nor a MarketOrder.
     */
    private Boolean mPostOnly;
    private int mCancelAfter;
    private String mTriggerPrice;
    private String mTrailingValue;
    private String mStatusName;
    private int mReason;
    private String mExecQty;
    private String mExecCost;
    private long mCreatedAt;
    private String mFee;
    private String mFunds;

    public SpotOrder(Pair pair, Order order) {
        // Time starts at 0 and is set by onOrderInfo; this time is the value written as
        // settled_at.
        super(0L);
        mOrderId = order.getOrderId();
        mUserId = order.getUserId();
        mPairId = order.getProductId();
        mType = OrderType.typeOf(order);
        mStatus = 0;
        mEventId = order.getEventId();
        mResultId = 0;
        mClientOrderId = order.getClientOrderId();
        mTypeName = OrderType.nameOf(order);
        mQuantity = DecimalUtils.toString(pair.toQuantity(order.getQuantity()));

        mSelfTradePrevention = SelfTradePrevention.nameOf(order.getSelfTradePrevention());

        if (order instanceof LimitOrder) {
            LimitOrder o = (LimitOrder) order;
            mPrice = DecimalUtils.toString(pair.toPrice(o.getPrice()));
            mVisibleQty = DecimalUtils.toString(pair.toQuantity(o.getVisibleQty()));
            mTimeInForce = TimeInForce.nameOf(o.getTimeInForce());
            mPostOnly = o.isPostOnly();
            mCancelAfter = 0;
        }

        // A market order records its funds, is never post-only, and gets TimeInForce.nameOf(2),
        // which is "ioc".
        if (order instanceof MarketOrder) {
            MarketOrder o = (MarketOrder) order;
            mFunds = DecimalUtils.toString(pair.toFunds(o.getFunds()));
            mPostOnly = false;
            mTimeInForce = TimeInForce.nameOf(2);
        }

        // Only the first matching stop, take-profit or trailing type sets a value, and the
        // trailing value is scaled with pair.toPrice like a price. Every other order leaves both
        // the trigger price and the trailing value null, so toJSONString omits them.
        if (order instanceof SpotStopOrder) {
            mTriggerPrice = DecimalUtils.toString(pair.toPrice(((SpotStopOrder) order).getTriggerPrice()));
        } else if (order instanceof SpotStopLimitOrder) {
            mTriggerPrice = DecimalUtils.toString(pair.toPrice(((SpotStopLimitOrder) order).getTriggerPrice()));
        } else if (order instanceof SpotTakeProfitOrder) {
            mTriggerPrice = DecimalUtils.toString(pair.toPrice(((SpotTakeProfitOrder) order).getTriggerPrice()));
        } else if (order instanceof SpotTakeProfitLimitOrder) {
            mTriggerPrice = DecimalUtils.toString(pair.toPrice(((SpotTakeProfitLimitOrder) order).getTriggerPrice()));
        } else if (order instanceof SpotTrailingStopOrder) {
            mTrailingValue = DecimalUtils.toString(pair.toPrice(((SpotTrailingStopOrder) order).getTrailingValue()));
        }

        // Execution fields start as "0" and the status name as empty until onOrderInfo reports
        // progress.
        mStatusName = "";
        mReason = 0;
        mExecQty = "0";
        mExecCost = "0";
        mCreatedAt = order.getTime();
        mFee = "0";
    }

    SpotOrder(ResultSet rs) throws SQLException {
        super(rs);
        mOrderId = rs.getLong("order_id");
        mUserId = rs.getLong("user_id");
        mPairId = rs.getInt("pair_id");
        mType = rs.getInt("type");
        mTypeName = rs.getString("type_name");
        mStatus = rs.getInt("status");
        mEventId = rs.getLong("event_id");
        mResultId = rs.getLong("result_id");
        mClientOrderId = rs.getString("client_order_id");
        // Each decimal column is turned into a plain string, so a stored 1E+3 reads back as
        // "1000", while a SQL NULL stays null.
        mQuantity = (rs.getBigDecimal("qty") == null) ? null : rs.getBigDecimal("qty").toPlainString();
        mPrice = (rs.getBigDecimal("price") == null) ? null : rs.getBigDecimal("price").toPlainString();

        mTimeInForce = rs.getString("tif");
        mPostOnly = rs.getBoolean("post_only");

        mExecQty = rs.getBigDecimal("exec_qty") == null ? null : rs.getBigDecimal("exec_qty").toPlainString();
        mExecCost = rs.getBigDecimal("exec_cost") == null ? null : rs.getBigDecimal("exec_cost").toPlainString();
        mVisibleQty = rs.getBigDecimal("visible_qty") == null ? null : rs.getBigDecimal("visible_qty").toPlainString();
        mFee = rs.getBigDecimal("fee") == null ? null : rs.getBigDecimal("fee").toPlainString();
        // The index tables have a funds column; where a table has none, funds stays unset.
        try {
            mFunds = rs.getBigDecimal("funds") == null ? null : rs.getBigDecimal("funds").toPlainString();
        } catch (SQLException e) {
            // the funds column may be missing
        }

        mCreatedAt = rs.getLong("created_at");

        // Restores the stp, cancel-after, trigger and trailing fields from the stored JSON, using
        // the type name read above to decide which of them apply.
        fill(JSON.parseObject(getData()));
    }

    /**
     * Copies execution state from an OrderInfo, writing a null fee as "0". The info time becomes
     * this entry's time, which is what getSettledAt and the settled_at column report.
     */
    public final void onOrderInfo(OrderInfo info) {
        mResultId = info.getOrderResultId();
        mStatus = info.getStatus();
        mStatusName = OrderStatus.nameOf(info.getStatus());
        mReason = info.getReason();
        mExecQty = DecimalUtils.toString(info.getExecutedQty());
        mExecCost = DecimalUtils.toString(info.getExecutedCost());
        mFee = Objects.isNull(info.getFee()) ? "0" : DecimalUtils.toString(info.getFee());
        setTime(info.getTime());

        clearData();
    }

    
    public final long getOrderId() {
        return mOrderId;
    }

    
    public final long getUserId() {
        return mUserId;
    }

    
    public final int getPairId() {
        return mPairId;
    }

    
    public final int getType() {
        return mType;
    }

    
    public final int getStatus() {
        return mStatus;
    }

    
    public final long getEventId() {
        return mEventId;
    }

    public final long getResultId() {
        return mResultId;
    }

    public String getClientOrderId() {
        return mClientOrderId;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getQuantity() {
        return mQuantity;
    }

    public String getVisibleQty() {
        return mVisibleQty;
    }

    public String getSelfTradePrevention() {
        return mSelfTradePrevention;
    }

    public String getTimeInForce() {
        return mTimeInForce;
    }

    /**
     * Gives 1 or 0 for the post_only column, the same mapping that toIndexValues uses.
     */
    public Integer getPostOnlyValue() {
        return mPostOnly ? 1 : 0;
    }

    public Boolean getPostOnly() {
        return mPostOnly;
    }

    
    public int getCancelAfter() {
        return mCancelAfter;
    }

    
    public String getTriggerPrice() {
        return mTriggerPrice;
    }

    
    public String getTrailingValue() {
        return mTrailingValue;
    }

    
    public String getStatusName() {
        return mStatusName;
    }

    
    public int getReason() {
        return mReason;
    }

    
    public String getExecQty() {
        return mExecQty;
    }

    
    public String getExecCost() {
        return mExecCost;
    }

    
    public long getCreatedAt() {
        return mCreatedAt;
    }

    
    public String getFee() {
        return mFee;
    }

    public int getSide() {
        return convertSide();
    }

    public long getSettledAt() {
        return getTime();
    }

    public String getFunds() {
        return mFunds;
    }

    /**
     * Order index columns: order_id is the primary key, with secondary keys on user, pair, type,
     * status, event and result ids. The side column is derived at write time rather than held in a
     * field.
     */
    static String getIndexDefinition() {
        return " `order_id` bigint(20) NOT NULL, " +
                "  `client_order_id` varchar(255) DEFAULT NULL, " +
                "  `user_id` bigint(20) DEFAULT NULL, " +
                "  `pair_id` int(11) DEFAULT NULL, " +
                "  `type` int(11) DEFAULT NULL, " +
                "  `type_name` varchar(64) DEFAULT NULL, " +
                "  `side` int(11) DEFAULT NULL, " +
                "  `tif` varchar(64) DEFAULT NULL, "  +
                "  `post_only` int(11) DEFAULT NULL, " +
                "  `price` decimal(40,18) DEFAULT NULL, " +
                "  `qty` decimal(40,18) DEFAULT NULL, " +
                "  `exec_qty` decimal(40,18) DEFAULT NULL, " +
                "  `exec_cost` decimal(40,18) DEFAULT NULL, " +
                "  `visible_qty` decimal(40,18) DEFAULT NULL, " +
                "  `fee` decimal(40,18) DEFAULT NULL, " +
                "  `status` int(11) DEFAULT NULL, " +
                "  `reason` int(11) DEFAULT NULL, " +
                "  `settled_at` bigint(20) DEFAULT NULL, " +
                "  `created_at` bigint(20) DEFAULT NULL, " +
                "  `event_id` bigint(20) DEFAULT NULL, " +
                "  `result_id` bigint(20) DEFAULT NULL, " +
                "  `funds` decimal(40,18) DEFAULT NULL, " +
                "  PRIMARY KEY (`order_id`), " +
                "  KEY `user_id` (`user_id`), " +
                "  KEY `pair_id` (`pair_id`), " +
                "  KEY `type` (`type`), " +
                "  KEY `status` (`status`), " +
                "  KEY `event_id` (`event_id`), " +
                "  KEY `result_id` (`result_id`) ";
    }

    /**
     * Side is derived from the sign of the quantity; for type 64 orders with
     * non-zero funds the sign of the funds is used instead.
     * @return value of side
     */
    private int convertSide() {
        // Example: a market order with quantity "-2" and funds "150" takes its side from 150. With
        // funds "0" or blank, it keeps the side given by -2.
        int side = OrderSide.convertQty(new BigDecimal(mQuantity));
        if (mType == OrderType.MARKET && StringUtils.isNotBlank(mFunds)) {
            BigDecimal funds = new BigDecimal(mFunds);
            side = (funds.compareTo(BigDecimal.ZERO) != 0) ? OrderSide.convertQty(funds) : side;
        }
        return side;
    }

    // Escapes a value for use inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // Backslashes are doubled and then quotes are doubled, so a'b\c becomes a''b\\c.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    // A text value as a quoted SQL string literal, or NULL when it is unset
    private static String quoteSql(String value) {
        return value == null ? "NULL" : "'" + escapeSql(value) + "'";
    }

    @Override
    String toIndexValues() {
        // A decimal string left null is concatenated as the text null, which SQL reads as NULL; an
        // example is the price of a market order.
        int side = convertSide();
        int postOnly = mPostOnly ? 1 : 0;
        // Values follow the column order of getIndexDefinition. Text columns are quoted and
        // escaped (NULL when unset), decimal strings go in unquoted, and getTime() fills settled_at.
        return mOrderId + "," + quoteSql(mClientOrderId) + " ," + mUserId + "," + mPairId + "," + mType + "," +
                quoteSql(mTypeName) + " ," + side + "," + quoteSql(mTimeInForce) + " ," + postOnly + "," +
                mPrice + "," + mQuantity + "," + mExecQty + "," + mExecCost + "," + mVisibleQty + "," + mFee + "," +
                mStatus + "," + mReason + "," + getTime() + "," + mCreatedAt + "," + mEventId + "," + mResultId + "," + mFunds;
    }

    /**
     * Fields missing from the JSON fall back: stp to "" and cancel-after to 0. The trigger price
     * and trailing value are read only for the order types that carry them.
     */
    private void fill(JSONObject json) {
        mSelfTradePrevention = JSONUtils.getString(json, "stp", "");

        // Cancel-after is read only for limit, stop-limit and take-profit-limit names; other types
        // keep 0.
        if (OrderType.isLimit(mTypeName) || OrderType.isStopLimit(mTypeName) || OrderType.isTakeProfitLimit(mTypeName)) {
            mCancelAfter = JSONUtils.getInteger(json, "cancel_after", 0);
        }

        if (OrderType.isStop(mTypeName) || OrderType.isStopLimit(mTypeName) || OrderType.isTakeProfit(mTypeName) || OrderType.isTakeProfitLimit(mTypeName)) {
            mTriggerPrice = JSONUtils.getString(json, "trigger_price");
        } else if (OrderType.isTrailingStop(mTypeName)) {
            mTrailingValue = JSONUtils.getString(json, "trailing_value");
        }
    }

    @Override
    String toJSONString() {
        // Writes only non-default fields, so an order with an empty stp, zero cancel-after and no
        // trigger price or trailing value gives "{}". The keys match the ones fill reads back.
        JSONObject json = new JSONObject();
        if (!StringUtils.isEmpty(mSelfTradePrevention)) {
            json.put("stp", mSelfTradePrevention);
        }

        if (mCancelAfter != 0) {
            json.put("cancel_after", mCancelAfter);
        }

        if (mTriggerPrice != null) {
            json.put("trigger_price", mTriggerPrice);
        }

        if (mTrailingValue != null) {
            json.put("trailing_value", mTrailingValue);
        }

        return json.toJSONString();
    }

    public void setMFunds(String mFunds) {
        this.mFunds = mFunds;
    }
}
