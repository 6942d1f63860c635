/*
 * Maps spot order request classes to stored type codes and names, and expands a query's type
 * filter into the codes it covers. Each code is a bit set made of one base bit for market or
 * limit, plus at most one trigger bit for stop, trailing stop or take profit. typeOf and nameOf
 * test the classes in the same order, so an order gets a code and a name that agree. A class
 * outside the seven checks throws IllegalStateException.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.trading.requests.Order;

import java.util.ArrayList;
import java.util.List;

import pro.ralbevio.spot.common.requests.SpotLimitOrder;
import pro.ralbevio.spot.common.requests.SpotMarketOrder;
import pro.ralbevio.spot.common.requests.SpotStopLimitOrder;
import pro.ralbevio.spot.common.requests.SpotStopOrder;
import pro.ralbevio.spot.common.requests.SpotTakeProfitLimitOrder;
import pro.ralbevio.spot.common.requests.SpotTakeProfitOrder;
import pro.ralbevio.spot.common.requests.SpotTrailingStopOrder;

public class OrderType {

    /**
     * The base bits 0x40 and 0x80 never overlap the trigger bits 0x1, 0x2 and 0x4, so one code
     * always carries both parts.
     */
    public final static int BIT_MARKET = 0x00000040;
    public final static int BIT_LIMIT = 0x00000080;
    public final static int BIT_STOP = 0x00000001;
    public final static int BIT_TRAILING_STOP = 0x00000002;
    public final static int BIT_TAKE_PROFIT = 0x00000004;

    public final static int MARKET = BIT_MARKET;
    /**
     * For example STOP is 0x40|0x01 = 0x41 (65) and STOP_LIMIT is 0x80|0x01 = 0x81 (129); there is
     * no code that combines the trailing stop bit with the limit bit.
     */
    public final static int STOP = BIT_MARKET | BIT_STOP;
    public final static int TRAILING_STOP = BIT_MARKET | BIT_TRAILING_STOP;
    public final static int TAKE_PROFIT = BIT_MARKET | BIT_TAKE_PROFIT;
    public final static int LIMIT = BIT_LIMIT;
    public final static int STOP_LIMIT = BIT_LIMIT | BIT_STOP;
    public final static int TAKE_PROFIT_LIMIT = BIT_LIMIT | BIT_TAKE_PROFIT;

    static int typeOf(Order order) {
        // The first matching instanceof wins, and the trigger types are tested before plain market
        // and limit.
        if (order instanceof SpotStopOrder) {
            return STOP;
        } else if (order instanceof SpotStopLimitOrder) {
            return STOP_LIMIT;
        } else if (order instanceof SpotTakeProfitOrder) {
            return TAKE_PROFIT;
        } else if (order instanceof SpotTakeProfitLimitOrder) {
            return TAKE_PROFIT_LIMIT;
        } else if (order instanceof SpotTrailingStopOrder) {
            return TRAILING_STOP;
        } else if (order instanceof SpotMarketOrder) {
            return MARKET;
        } else if (order instanceof SpotLimitOrder) {
            return LIMIT;
        }
        throw new IllegalStateException();
    }

    static String nameOf(Order order) {
        if (order instanceof SpotStopOrder) {
            return "stop";
        } else if (order instanceof SpotStopLimitOrder) {
            return "stop-limit";
        } else if (order instanceof SpotTakeProfitOrder) {
            return "take-profit";
        } else if (order instanceof SpotTakeProfitLimitOrder) {
            return "take-profit-limit";
        } else if (order instanceof SpotTrailingStopOrder) {
            return "trailing-stop";
        } else if (order instanceof SpotMarketOrder) {
            return "market";
        } else if (order instanceof SpotLimitOrder) {
            return "limit";
        }
        throw new IllegalStateException();
    }

    /**
     * Returns exactly three codes, matching the three placeholders of the type filter in the
     * settled-order query, and the match is case-insensitive. "limit" gives 128, 132 and 129, and
     * "market" gives 64, 68 and 65. TRAILING_STOP (66) is in neither list. Any other value, such
     * as "stop", throws.
     */
    static List<Integer> getTypeCode(String type) {
        List<Integer> codeList = new ArrayList<>();
        if ("limit".equalsIgnoreCase(type)) {
            codeList.add(LIMIT);
            codeList.add(TAKE_PROFIT_LIMIT);
            codeList.add(STOP_LIMIT);
        } else if ("market".equalsIgnoreCase(type)) {
            codeList.add(MARKET);
            codeList.add(TAKE_PROFIT);
            codeList.add(STOP);
        } else {
            throw new RuntimeException("unsupported orderType ".concat(type));
        }
        return codeList;
    }

    /**
     * Unlike getTypeCode, these checks are case-sensitive and compare against the exact names
     * nameOf returns; a null type throws NullPointerException.
     */
    static boolean isStop(String type) {
        return type.equals("stop");
    }

    static boolean isStopLimit(String type) {
        return type.equals("stop-limit");
    }

    static boolean isTakeProfit(String type) {
        return type.equals("take-profit");
    }

    static boolean isTakeProfitLimit(String type) {
        return type.equals("take-profit-limit");
    }

    static boolean isTrailingStop(String type) {
        return type.equals("trailing-stop");
    }

    static boolean isMarket(String type) {
        return type.equals("market");
    }

    static boolean isLimit(String type) {
        return type.equals("limit");
    }

}
