/* Stand-in for the UnionPay payment plug-in (not served by any registry), under the vendor's
 * obfuscated name: a request (method, url, body and headers) that net.c sends. */
package com.unionpay.mobile.android.net;

import java.util.HashMap;

public class d {
    final int method;
    final String url;
    String body;
    final HashMap<String, String> headers = new HashMap<String, String>();

    /** method 0 is GET, otherwise POST. */
    public d(int method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /** Sets the body. */
    public void a(String body) {
        this.body = body;
    }

    /** Adds the headers. */
    public void a(HashMap<String, String> extraHeaders) {
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
    }
}
