/*
 * One price bar for a pair and time interval, converted from a market data item into decimals. The
 * constructor scales prices and volume through the product's own conversions. toJSONString writes
 * the time and the six values as decimal strings. toIndexValues returns null, and neither the pair
 * id nor the interval goes into the JSON.
 */
package pro.ralbevio.spot.historicaldata;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.Product;

import java.math.BigDecimal;

import pro.ralbevio.spot.marketdata.rpc.BarDataItem;

public class SpotBarData extends DataEntry {

    private int mPairId;
    private long mTimeInterval;
    private BigDecimal mOpen;
    private BigDecimal mHigh;
    private BigDecimal mLow;
    private BigDecimal mClose;
    private BigDecimal mVolume;
    private BigDecimal mAmount;

    public SpotBarData(Product product, long timeInterval, BarDataItem data) {
        // The bar's time becomes the entry time in DataEntry, and toJSONString reads it back with
        // getTime.
        super(data.time);
        this.mTimeInterval = timeInterval;
        this.mPairId = product.getId();
        this.mOpen = product.toPrice(data.open);
        this.mHigh = product.toPrice(data.high);
        this.mLow = product.toPrice(data.low);
        this.mClose = product.toPrice(data.close);
        this.mVolume = product.toQuantity(data.volume);
        // Amount has no product conversion of its own, so its scale is the sum of the base and
        // quote scales; scales of 8 and 2, for example, give 10 decimal places.
        this.mAmount = DecimalUtils.toDecimal(data.amount, product.getBaseScale() + product.getQuoteScale());
    }

    public int getPairId() {
        return mPairId;
    }

    public long getTimeInterval() {
        return mTimeInterval;
    }

    @Override
    String toIndexValues() {
        return null;
    }

    @Override
    String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("time", getTime());
        json.put("open", DecimalUtils.toString(mOpen));
        json.put("high", DecimalUtils.toString(mHigh));
        json.put("low", DecimalUtils.toString(mLow));
        json.put("close", DecimalUtils.toString(mClose));
        json.put("volume", DecimalUtils.toString(mVolume));
        json.put("amount", DecimalUtils.toString(mAmount));
        return json.toJSONString();
    }

}
