// Stand-in for the framework's io.bitzmart.util.TimeUtils: interval and calendar arithmetic on epoch milliseconds (UTC).
package io.bitzmart.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** Start of the interval (counted from the epoch) that contains time. */
    public static long lastTimeout(long time, long interval) {
        return time - Math.floorMod(time, interval);
    }

    /** The first interval boundary after now. */
    public static long nextTimeout(long interval) {
        return lastTimeout(System.currentTimeMillis(), interval) + interval;
    }

    private static LocalDate date(long time) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
    }

    private static long toMillis(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** Start of the calendar month that contains time. */
    public static long month(long time) {
        return toMillis(date(time).withDayOfMonth(1));
    }

    /** Start of the calendar month after the one that contains time. */
    public static long nextMonth(long time) {
        return toMillis(date(time).withDayOfMonth(1).plusMonths(1));
    }

    /** The day that contains time as yyyyMMdd, e.g. "20240131". */
    public static String day(long time) {
        return date(time).format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
