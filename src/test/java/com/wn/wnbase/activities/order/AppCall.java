/*
 * Turns an asynchronous HttpDataManager call into a blocking one for tests. It hands the call a
 * WeakReference to a listener that records the reply. It then idles the main looper until a reply
 * arrives or ten seconds pass, and null means no reply came.
 */
package com.wn.wnbase.activities.order;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

/** Runs one call of an app manager and gives back what its listener heard (the response, or the failure's status). */
public final class AppCall {

    private AppCall() {
    }

    public static Object run(Consumer<WeakReference<HttpDataManager.HttpCallback>> call) throws Exception {
        // A one-element array lets the anonymous listener write the reply, because it can only
        // capture effectively final locals.
        final Object[] reply = new Object[1];
        HttpDataManager.HttpCallback listener = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                // On success, or when there is no message, the response object is stored;
                // otherwise the message string is stored.
                reply[0] = success || message == null ? response : message;
            }

            public void onFailure(String tag, int code) {
                // A failure stores the boxed status code, so callers tell the three outcomes apart
                // by type.
                reply[0] = code;
            }

            public void onStart(String tag) {
            }
        };
        call.accept(com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(listener));
        // Polls every 20 ms and idles the main looper each time, so callbacks posted there run and
        // can set the reply.
        for (long end = System.currentTimeMillis() + 10000; reply[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }
}
