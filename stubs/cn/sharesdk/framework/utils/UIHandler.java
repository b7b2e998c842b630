/* Stand-in for ShareSDK (not served by any registry): runs a Handler.Callback with a message on
 * the main thread. */
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {
    private static Handler handler;

    public static boolean sendMessage(final Message msg, final Handler.Callback callback) {
        synchronized (UIHandler.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
        });
    }
}
