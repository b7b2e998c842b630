/*
 * Parses text into int, long, double or float and returns zero instead of throwing on bad input.
 * All the int methods delegate to toInt.
 */
package com.wn.wnbase.util;

/** Lenient number parsers: text that is null or not a number reads as 0. */
public class NumberUtil {

    public static int toInt(String s) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so null gives 0. For
            // example "12a" gives 0, and "2147483648", one past the int range, also gives 0.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String s) {
        return toInt(s);
    }

    public static int parse(String s) {
        return toInt(s);
    }

    public static int parseNumber(String s) {
        return toInt(s);
    }

    public static int parseId(String s) {
        return toInt(s);
    }

    public static int formatId(String s) {
        return toInt(s);
    }

    public static int formatAccountId(String s) {
        return toInt(s);
    }

    public static long toLong(String s) {
        try {
            // Same rules as toInt: null, junk or a value outside the long range gives 0L.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Null throws NullPointerException inside parseDouble, so it is caught as well.
     */
    public static double toDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static double parseDouble(String s) {
        return toDouble(s);
    }

    public static float toFloat(String s) {
        // The double is narrowed, so a value beyond the float range becomes infinity instead of 0.
        return (float) toDouble(s);
    }
}
