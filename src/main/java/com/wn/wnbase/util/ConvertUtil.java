/*
 * Converts booleans to 0 or 1 and back, where any nonzero int is true, and Dates to whole epoch
 * seconds, with -1 standing for null.
 */
package com.wn.wnbase.util;

import java.util.Date;

public final class ConvertUtil {
    public static int boolToInt(boolean flag) {
        return flag ? 1 : 0;
    }

    public static boolean intToBool(int val) {
        return val != 0;
    }

    public static int dateToSeconds(Date date) {
        return date != null ? (int)(date.getTime() / 1000) : -1;
    }

    public static Date secondsToDate(int seconds) {
        return seconds >= 0 ? new Date(seconds * 1000L) : null;
    }
}
