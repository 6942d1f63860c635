// Stand-in for the framework's io.bitzmart.trading.DecimalUtils: decimal helpers.
package io.bitzmart.trading;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class DecimalUtils {
    private DecimalUtils() {
    }

    /** Plain digits, never an exponent (1E-8 gives 0.00000001); null gives null. */
    public static String toString(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    /** raw * 10^-scale, with that scale. */
    public static BigDecimal toDecimal(BigInteger raw, int scale) {
        return new BigDecimal(raw, scale);
    }
}
