/* Stand-in for the UnionPay payment plug-in (not served by any registry): a page's requests to the plug-in's server - {"cmd":..., fields} sent through net.c on a worker thread, the reply handed to the page's onResponse, or onError with the transport code or the reply's error_code. */
package merchant.callback;

import android.os.Handler;
import android.os.Looper;

import com.unionpay.mobile.android.net.c;
import com.unionpay.mobile.android.net.d;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiManager {
    public static final int ERROR_DATA = 2;
    private static final Executor NETWORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "uppay-net");
        t.setDaemon(true);
        return t;
    });
    private final BaseView page;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int pending;
    private boolean cancelled;
    private int errorCode;
    private String errorMessage;

    public ApiManager(BaseView page) {
        this.page = page;
    }

    public String getSessionKey() {
        return page.payInfo.sessionKey;
    }

    /** Sends cmd with fields, a bare JSON fragment ("a":"1","b":"2") or empty. */
    public void sendRequest(String cmd, String fields) {
        String body = "{\"cmd\":" + JSONObject.quote(cmd)
                + (fields == null || fields.isEmpty() ? "" : "," + fields) + "}";
        final d request = new d(1, page.payInfo.serverUrl, body);
        pending++;
        NETWORK.execute(() -> {
            c connection = new c(request);
            int code = connection.a();
            String reply = connection.c();
            main.post(() -> deliver(code, reply));
        });
    }

    /** Sends the request after the given seconds (a poll). */
    public void sendTimedRequest(String cmd, String fields, int seconds) {
        pending++;
        main.postDelayed(() -> {
            pending--;
            if (!cancelled) {
                sendRequest(cmd, fields);
            }
        }, seconds * 1000L);
    }

    public boolean isBusy() {
        return pending > 0;
    }

    /** The server's message for the error code of its last error reply, else null. */
    public String errorMessage(int code) {
        return code == errorCode ? errorMessage : null;
    }

    /** Drops the replies still to come. */
    public void cancel() {
        cancelled = true;
        main.removeCallbacksAndMessages(null);
    }

    private void deliver(int code, String reply) {
        pending--;
        if (cancelled) {
            return;
        }
        if (code != c.OK) {
            page.onError(code);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(reply);
        } catch (Exception e) {
            page.onError(ERROR_DATA);
            return;
        }
        if (json.optInt("error_code") != 0) {
            errorCode = json.optInt("error_code");
            errorMessage = json.optString("error_msg");
            page.onError(errorCode);
        } else {
            page.onResponse(json);
        }
    }
}
