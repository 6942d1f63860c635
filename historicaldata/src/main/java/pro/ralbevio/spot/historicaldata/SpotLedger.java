/*
 * Holds one balance ledger record for a user and asset, built from a Ledger result or from a
 * stored index row. toIndexValues writes the columns of getIndexDefinition in order, adding the
 * type name from LedgerType and the entry time as created_at. toJSONString keeps the related ids
 * and the symbol outside those columns, keyed by ledger type. The ResultSet constructor reads only
 * the index columns, so on a loaded entry the symbol and related ids keep their Java defaults.
 */
package pro.ralbevio.spot.historicaldata;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import pro.ralbevio.spot.common.results.Ledger;

public class SpotLedger extends DataEntry {
    private long mLedgerId;
    private long mUserId;
    private int mAssetId;
    private int mType;
    private BigDecimal mAmount;
    private BigDecimal mBalance;
    private String mSymbol;
    private long mRelativeId1;
    private long mRelativeId2;

    /**
     * Uses an empty symbol, which toJSONString still writes for types 2 to 4.
     */
    public SpotLedger(Ledger e) {
        this(e, "");
    }

    public SpotLedger(Ledger e, String symbol) {
        super(e.getTime());
        mLedgerId = e.getLedgerId();
        mUserId = e.getUserId();
        mAssetId = e.getAssetId();
        mType = e.getLedgerType();
        mAmount = e.getAmount();
        // The ledger's after-amount is what goes into the balance column.
        mBalance = e.getAfterAmount();
        mSymbol = symbol;
        mRelativeId1 = e.getRelativeId1();
        mRelativeId2 = e.getRelativeId2();
    }

    SpotLedger(ResultSet rs) throws SQLException {
        super(rs);
        mLedgerId = rs.getLong("ledger_id");
        mUserId = rs.getLong("user_id");
        mAssetId = rs.getInt("asset_id");
        mAmount = rs.getBigDecimal("amount");
        mBalance = rs.getBigDecimal("balance");
        mType = rs.getInt("type");
    }

    long getLedgerId() {
        return mLedgerId;
    }

    public long getUserId() {
        return mUserId;
    }

    public int getAssetId() {
        return mAssetId;
    }

    public int getType() {
        return mType;
    }

    
    public BigDecimal getAmount() {
        return mAmount;
    }

    
    public BigDecimal getBalance() {
        return mBalance;
    }

    static String getIndexDefinition() {
        return "`ledger_id` bigint(20) NOT NULL DEFAULT '0'," +
                "    `user_id` bigint(20) DEFAULT NULL," +
                "    `asset_id` int(11) DEFAULT NULL," +
                "    `amount` decimal(40,18) DEFAULT NULL," +
                "    `balance` decimal(40,18) DEFAULT NULL," +
                "    `type` int(10) DEFAULT NULL," +
                "    `type_name` varchar(64) DEFAULT NULL," +
                "    `created_at` bigint(20) DEFAULT NULL," +
                "    PRIMARY KEY (`ledger_id`)," +
                "    KEY `user_id` (`user_id`)," +
                "    KEY `asset_id` (`asset_id`)," +
                "    KEY `type` (`type`)";
    }

    @Override
    String toIndexValues() {
        // Writes eight values in column order; type_name is quoted text from LedgerType.nameOf,
        // and created_at comes from getTime().
        return new StringBuilder()
                .append(mLedgerId).append(",")
                .append(mUserId).append(",")
                .append(mAssetId).append(",")
                .append(DecimalUtils.toString(mAmount)).append(",")
                .append(DecimalUtils.toString(mBalance)).append(",")
                .append(mType).append(",")
                .append("'")
                .append(LedgerType.nameOf(mType))
                .append("',")
                .append(getTime())
                .toString();
    }

    @Override
    final String toJSONString() {
        JSONObject json = new JSONObject();
        // Type 1 stores mRelativeId1 as transfer_id. Types 2, 3 and 4 store the symbol, with
        // mRelativeId1 as trade_id and mRelativeId2 as order_id. Any other type gives the empty
        // object "{}".
        switch (mType) {
            case 1: {
                json.put("transfer_id", mRelativeId1);
                break;
            }
            case 2: //fall through
            case 3: //fall through
            case 4: {
                json.put("symbol", mSymbol);
                json.put("trade_id", mRelativeId1);
                json.put("order_id", mRelativeId2);
                break;
            }
            default:
                break;
        }
        return json.toJSONString();
    }
}
