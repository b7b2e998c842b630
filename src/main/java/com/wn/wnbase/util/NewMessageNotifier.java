package com.wn.wnbase.util;

/** Countdown parts for the seckill list: the time from one instant to another. */
public class NewMessageNotifier {

    /**
     * Splits to - from (milliseconds) into {seconds, minutes, hours, days}, seconds and minutes
     * below 60, hours below 24.
     */
    public static int[] getTimeDifference(long from, long to) {
        long seconds = (to - from) / 1000;
        return new int[] {
                (int) (seconds % 60),
                (int) (seconds % 3600 / 60),
                (int) (seconds % 86400 / 3600),
                (int) (seconds / 86400)
        };
    }
}
