/* Stand-in for the Baidu push SDK (not served by any registry): PushManager keeps the started
 * state, the API key and the notification builders the app hands it. There is no push server, so
 * no bind result or message is ever delivered; tests call the PushMessageReceiver callbacks. */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.SparseArray;

public class PushManager {
    private static boolean started;
    private static int loginType;
    private static String apiKey;
    private static final SparseArray<CustomPushNotificationBuilder> BUILDERS =
            new SparseArray<CustomPushNotificationBuilder>();

    /** Starts the push service for the given login type and key (kept for isPushEnabled). */
    public static synchronized void startWork(Context context, int type, String key) {
        started = true;
        loginType = type;
        apiKey = key;
    }

    /** True once startWork has run. */
    public static synchronized boolean isPushEnabled(Context context) {
        return started;
    }

    /** Keeps the builder under its id; a later call with the same id replaces it. */
    public static synchronized void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
        BUILDERS.put(id, builder);
    }
}
