/*
 * Maps the numeric time-in-force codes 0 to 3 to lowercase names, and any other code to an empty
 * string.
 */
package pro.ralbevio.spot.historicaldata;

class TimeInForce {
    static String nameOf(int v) {
        switch (v) {
            case 0: return "gtc";
            case 1: return "gtt";
            case 2: return "ioc";
            case 3: return "fok";
            default: return "";
        }
    }
}
