package com.wn.wnbase.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Countdown parts between two instants, and formatting of a time between two zones. */
public class TimeDiffUtils {

    /**
     * Splits deadline - now (milliseconds) into {days, hours, minutes, seconds}, hours below 24,
     * minutes and seconds below 60.
     */
    public static int[] getTimeDiff(long now, long deadline) {
        long seconds = (deadline - now) / 1000;
        return new int[] {
                (int) (seconds / 86400),
                (int) (seconds % 86400 / 3600),
                (int) (seconds % 3600 / 60),
                (int) (seconds % 60)
        };
    }

    public static int[] getDiffParts(long now, long deadline) {
        return getTimeDiff(now, deadline);
    }

    /**
     * Reads millis as a wall-clock time in fromZone and formats that moment in toZone.
     */
    public static String formatTime(long millis, String fromZone, String toZone, String format) {
        long instant = millis - TimeZone.getTimeZone(fromZone).getOffset(millis);
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone(toZone));
        return formatter.format(new Date(instant));
    }
}
