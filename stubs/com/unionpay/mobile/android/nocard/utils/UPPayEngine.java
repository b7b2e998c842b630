/* Stand-in for the UnionPay payment plug-in (not served by any registry), with the vendor's
 * obfuscated member names: the engine that wraps messages for the server. The stand-in has no
 * session keys, so d(String) and e(String) pass text through unchanged. */
package com.unionpay.mobile.android.nocard.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UPPayEngine {
    protected final Context context;
    private final com.unionpay.mobile.android.net.d request =
            new com.unionpay.mobile.android.net.d(1, null, null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String sessionId = "";

    public UPPayEngine(Context context) {
        this.context = context;
    }

    /** The request the engine posts. */
    public com.unionpay.mobile.android.net.d c() {
        return request;
    }

    /** The handler that gets the engine's messages. */
    public Handler d() {
        return handler;
    }

    /** Wraps an outgoing message (unchanged here). */
    public String d(String message) {
        return message;
    }

    /** The session id ("" before a session exists). */
    public String e() {
        return sessionId;
    }

    /** Unwraps a server response (unchanged here). */
    public String e(String response) {
        return response;
    }
}
