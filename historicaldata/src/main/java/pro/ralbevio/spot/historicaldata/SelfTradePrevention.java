/*
 * Maps self-trade prevention codes 1 to 4 to short names; any other code gives an empty string.
 */
package pro.ralbevio.spot.historicaldata;

class SelfTradePrevention {
    static String nameOf(int v) {
        switch (v) {
            case 1:
                return "dc";
            case 2:
                return "co";
            case 3:
                return "cn";
            case 4:
                return "cb";
        }
        return "";
    }
}
