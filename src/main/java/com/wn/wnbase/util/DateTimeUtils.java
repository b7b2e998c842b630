/*
 * Date helpers: millisecond conversions, relative-time labels from string resources, pattern-based
 * parsing and formatting, and a day/night check. Parsing and formatting go through a per-thread
 * cache of SimpleDateFormat objects keyed by pattern, zone and locale. When no zone id is passed,
 * parsing uses the default zone and formatting the fallback zone. Both zones are set only by
 * setTimeZones, which must run first or createFormat throws IllegalStateException.
 */
package com.wn.wnbase.util;

import android.content.Context;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.wn.merchant.R;

public class DateTimeUtils {

    private static TimeZone defaultTimeZone;

    private static TimeZone fallbackTimeZone;

    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

    public static Date toDate(long msec) {
        Date d = new Date();
        d.setTime(msec);
        return d;
    }

    public static String formatMillis(long msec, String formatString) {
        Date date = new Date();
        date.setTime(msec);
        SimpleDateFormat sf = new SimpleDateFormat(formatString);
        sf.setTimeZone(TimeZone.getDefault());
        return sf.format(date);
    }

    public static long now() {
        return new Date().getTime();
    }

    public static long toMillis(Date dt) {
        return dt.getTime();
    }

    public static String getRelativeTime(long time, Context context) {
        // Values below 10^12 are taken as seconds and scaled up, so 1,500,000,000 becomes
        // 1,500,000,000,000 ms.
        if (time < 1000000000000L) {
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        long diff;
        String parsedTime = null;

        // A future or non-positive time yields null.
        if (time > now || time <= 0) {
            return parsedTime;

        } else {

            diff = now - time;
            if (diff < 1000 * 60) {
                parsedTime = context.getString(R.string.just_now);
            } else if (diff < 1000 * 60 * 2) {
                parsedTime = context.getString(R.string.a_minute_ago);
            } else if (diff < 1000 * 60 * 50) {
                // Whole minutes by integer division: a 30-minute gap gives "30 " followed by the
                // minutes_ago text.
                parsedTime = diff / (1000 * 60) + " " + context.getString(R.string.minutes_ago);
            } else if (diff < 1000 * 60 * 90) {
                parsedTime = context.getString(R.string.an_hour_ago);
            } else if (diff < 1000 * 60 * 60 * 24) {
                // Integer division truncates, so a 100-minute gap gives 6,000,000 / 3,600,000 = 1
                // hour.
                parsedTime = diff / (1000 * 60 * 60) + " " + context.getString(R.string.hours_ago);
            } else if (diff < 1000 * 60 * 60 * 48) {
                parsedTime = context.getString(R.string.yesterday);
            } else {
                // Two days or more are shown as whole days.
                parsedTime = diff / (1000 * 60 * 60 * 24) + " " + context.getString(R.string.days_ago);
            }
            return parsedTime;
        }


    }

    public static void setTimeZones(String defTimeZoneId, String fallbackTimeZoneId)
            throws IllegalArgumentException {
        // A null fallback id reuses the default id. "USE_LOCAL" for either id selects the device's
        // zone.
        fallbackTimeZoneId = (fallbackTimeZoneId != null ? fallbackTimeZoneId
                : defTimeZoneId);
        if ("USE_LOCAL".equals(fallbackTimeZoneId)) {
            fallbackTimeZone = TimeZone.getDefault();
        } else {
            fallbackTimeZone = TimeZone.getTimeZone(fallbackTimeZoneId);
        }

        if ("USE_LOCAL".equals(defTimeZoneId)) {
            defaultTimeZone = TimeZone.getDefault();
        } else {
            defaultTimeZone = TimeZone.getTimeZone(defTimeZoneId);
        }
        if (defaultTimeZone == null) {
            throw new IllegalArgumentException("Cannot find the timezone: "
                    + defTimeZoneId);
        }
    }

    public static Date parseDate(String str, String formatString) {
        return parseDate(str, new String[]{formatString});
    }

    public static Date parseDate(String str, String[] formatStrings) {
        return parseDate(str, formatStrings, null, Locale.US);
    }

    /**
     * Each non-empty pattern is tried in order, and the first successful parse is returned. A
     * ParseException moves on to the next pattern. An IllegalArgumentException from an invalid
     * pattern is rethrown wrapped. The result is null when no pattern matches.
     */
    public static Date parseDate(String str, String[] formatStrings, String srcTimeZoneId, Locale locale) {
        for (String format : formatStrings) {
            if (StringUtils.isEmpty(format)) {
                continue;
            }
            try {
                DateFormat sdf = getFormat(format, srcTimeZoneId, locale);
                // DateFormat.parse(String) needs only the beginning of the text to match; trailing
                // characters are ignored.
                return sdf.parse(str);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(e);
            } catch (ParseException ex) {
            }
        }

        return null;
    }

    /**
     * Returns null for a null date or an empty pattern. The output is case-folded, for example
     * "Mar" becomes "mar", or "MAR" when uppercaseRes is true.
     */
    public static String formatDate(Date dt, String formatString, String targetTimeZoneId, Locale locale, boolean uppercaseRes) {
        if (dt == null || StringUtils.isEmpty(formatString)) return null;
        DateFormat df = getFormatInZone(formatString, targetTimeZoneId, locale);
        return applyCase(df.format(dt), uppercaseRes);
    }

    public static DateFormat getFormat(String formatString, String timeZoneInStr, Locale locale) {
        return createFormat(formatString, timeZoneInStr, locale, true);
    }

    public static DateFormat getFormatInZone(String formatString, String timeZoneInStr, Locale locale) {
        return createFormat(formatString, timeZoneInStr, locale, false);
    }

    /**
     * An explicit zone id always wins, and "LOCAL" in any case means the device zone. Otherwise
     * parsing takes only the default zone and formatting only the fallback zone, with no
     * crossover. The stored zone is cloned because the cached formatter keeps the instance it is
     * given.
     */
    private static DateFormat createFormat(String formatString, String timeZoneInStr, Locale locale, boolean firstDefaultTimeZone) {
        if (StringUtils.isEmpty(formatString))
            throw new IllegalArgumentException("format string is null");
        TimeZone timeZone;
        if (timeZoneInStr != null) {
            timeZone = "LOCAL".equalsIgnoreCase(timeZoneInStr) ?
                    TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneInStr);

        } else if (fallbackTimeZone != null && !firstDefaultTimeZone) {
            timeZone = (TimeZone) fallbackTimeZone.clone();

        } else if (defaultTimeZone != null && firstDefaultTimeZone) {
            timeZone = (TimeZone) defaultTimeZone.clone();
        } else {
            throw new IllegalStateException("time zone is null.");
        }

        // The returned formatter is shared with later calls on the same thread that use the same
        // key, so callers must not change its settings.
        return DateFormatCache.getFormat(formatString, timeZone, locale);
    }

    private static String applyCase(String src, boolean upper) {
        return src != null ? (upper ? src.toUpperCase() : src.toLowerCase())
                : null;
    }


    public static Date addToDate(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * Builds yyyyMMddHHmmss strings and compares them as numbers. From 08:00:00 to 22:00:00
     * inclusive is "day". At 07:30, now is below today's 080000 and above yesterday's 220000, so
     * "night". At 23:15, now is past 220000 and below tomorrow's 080000, so "night".
     */
    public static String getDayOrNight() {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat daytime = new SimpleDateFormat("yyyyMMddHHmmss");
        String result = "day";
        Date tomorrowDate = addToDate(new Date(), Calendar.DATE, 1);
        Date yesterdayDate = addToDate(new Date(), Calendar.DATE, -1);

        String dateNowStr = day.format(new Date());
        String tomorrowStr = day.format(tomorrowDate);
        String yesterDayStr = day.format(yesterdayDate);

        String daybeginStr = dateNowStr + "080000";
        String dayWindStr = dateNowStr + "220000";
        String nightBeginStr = tomorrowStr + "080000";
        String nightWindStr = yesterDayStr + "220000";

        String dateStr = daytime.format(new Date());

        long daybeginTime = Long.valueOf(daybeginStr).longValue();
        long dayWindTime = Long.valueOf(dayWindStr).longValue();
        long nightBeginTime = Long.valueOf(nightBeginStr).longValue();
        long nightWindTime = Long.valueOf(nightWindStr).longValue();
        long now = Long.valueOf(dateStr).longValue();
        if (daybeginTime <= now && now <= dayWindTime) {
            result = "day";
        } else if (now < daybeginTime) {
            if (nightWindTime <= now) {
                result = "night";
            }
        } else if (now >= dayWindTime) {
            if (now < nightBeginTime) {
                result = "night";
            }
        }
        return result;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own map. The soft reference
     * lets the garbage collector drop the map under memory pressure.
     */
    static final class DateFormatCache {

        private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> formatCache =
                new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {

                    @Override
                    protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                        return createCache();
                    }

                    protected SoftReference<Map<String, SimpleDateFormat>> createCache() {
                        return new SoftReference<>(new HashMap<String, SimpleDateFormat>());
                    }
                };

        public static SimpleDateFormat getFormat(String format, TimeZone timeZone, Locale locale) {
            Map<String, SimpleDateFormat> formatterMap = formatCache.get().get();
            // The map is rebuilt when the soft reference has been cleared.
            if (formatterMap == null) {
                formatterMap = new HashMap<>();
                formatCache.set(new SoftReference<>(formatterMap));
            }

            StringBuilder buffer = new StringBuilder();
            // The key concatenates pattern, zone id and locale, for example "yyyy-MM-dd" + "GMT" +
            // "en_US" gives "yyyy-MM-ddGMTen_US".
            buffer.append(format).append(timeZone.getID()).append(locale.toString());

            String fmtString = buffer.toString();
            SimpleDateFormat formatter = formatterMap.get(fmtString);
            if (formatter == null) {
                formatter = new SimpleDateFormat(format, locale);
                formatter.setTimeZone(timeZone);

                formatterMap.put(fmtString, formatter);
            }
            return formatter;
        }
    }


}
