/*
 * Assigns the integer codes 1 to 5 to the kinds of market data and gives each a text name. FIRST
 * and LAST bound the range that validate accepts, so adding a type also means moving LAST.
 */
package pro.ralbevio.spot.marketdata.rpc;

public class DataType {
    public static final int FIRST             = 1;
    public static final int ASSETS_AND_PAIRS  = 1;
    public static final int ORDER_BOOK        = 2;
    public static final int TRADE_HISTORY     = 3;
    public static final int BAR_DATA          = 4;
    public static final int TICKER            = 5;
    public static final int LAST              = 5;
    
    public static final String NAME_ASSETS_AND_PAIRS  = "assets-and-pairs";
    public static final String NAME_ORDER_BOOK        = "order-book";
    public static final String NAME_TRADE_HISTORY     = "trades";
    public static final String NAME_BAR_DATA          = "bar-data";
    public static final String NAME_TICKER            = "ticker";
    
    public static boolean validate(int v) {
        return FIRST <= v && v <= LAST;
    }
    
    /**
     * Any code outside 1 to 5 throws a RuntimeException, so untrusted codes should pass validate
     * first.
     */
    public static String nameOf(int v) {
        switch (v) {
            case ASSETS_AND_PAIRS: return NAME_ASSETS_AND_PAIRS;
            case ORDER_BOOK:       return NAME_ORDER_BOOK;
            case TRADE_HISTORY:    return NAME_TRADE_HISTORY;
            case BAR_DATA:         return NAME_BAR_DATA;
            case TICKER:           return NAME_TICKER;
            default: throw new RuntimeException();
        }
    }
}
