/*
 * Stores the push bind state in the app's default shared preferences: a bound flag and three
 * channel ids, each under its own key. Writes use apply, so they reach memory at once and disk in
 * the background. loadChannelAccount reads the ids back into a new ChannelAccount. getMetaValue
 * reads a value from the application's manifest meta-data.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import merchant.channel.ChannelAccount;

/** Keeps the Baidu push bind state and channel ids in the default preferences; reads manifest meta-data. */
public class PushStateStore {
    /**
     * The preference keys, shared by the writers and readers below.
     */
    private static final String KEY_BOUND = "baidu_push_bound";
    private static final String KEY_CHANNEL_ID = "baidu_push_channel_id";
    private static final String KEY_APP_ID = "baidu_push_app_id";
    private static final String KEY_USER_ID = "baidu_push_user_id";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setBound(Context context, boolean bound) {
        // apply does not report failure, and the new value is visible to later reads at once.
        prefs(context).edit().putBoolean(KEY_BOUND, bound).apply();
    }

    public static boolean isBound(Context context) {
        return prefs(context).getBoolean(KEY_BOUND, false);
    }

    public static void saveBindInfo(Context context, String channelId, String appId, String userId) {
        // All three ids are written in one editor, so they are stored together.
        prefs(context).edit()
                .putString(KEY_CHANNEL_ID, channelId)
                .putString(KEY_APP_ID, appId)
                .putString(KEY_USER_ID, userId)
                .apply();
    }

    /** The stored channel ids; each is null while no bind has been stored. */
    public static ChannelAccount loadChannelAccount(Context context) {
        SharedPreferences sp = prefs(context);
        ChannelAccount account = new ChannelAccount();
        // Without a stored bind, each getString falls back to the null default.
        account.channelID = sp.getString(KEY_CHANNEL_ID, null);
        account.appID = sp.getString(KEY_APP_ID, null);
        account.userID = sp.getString(KEY_USER_ID, null);
        return account;
    }

    /** The application's manifest meta-data value under key, as text, or null. */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // Meta-data values may be numbers or booleans, so toString gives their text;
                // integer meta-data 123 comes back as "123".
                Object value = info.metaData.get(key);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package lookup failed, so there is no value.
            return null;
        }
        // The application has no meta-data bundle at all.
        return null;
    }
}
