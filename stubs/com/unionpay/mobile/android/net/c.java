/* Stand-in for the UnionPay payment plug-in (not served by any registry), under the vendor's
 * obfuscated name: sends a net.d request. There is no UnionPay server: a() answers NO_CONNECTION
 * and no response, unless a test chose another answer. */
package com.unionpay.mobile.android.net;

import java.nio.charset.Charset;

public class c {
    public static final int OK = 0;
    public static final int NO_CONNECTION = 1;

    private static int answerCode = NO_CONNECTION;
    private static byte[] answerBody;
    private static String lastSent;

    private final d request;
    private byte[] response;

    public c(d request) {
        this.request = request;
    }

    /** Sends the request; 0 is success, anything else an error code. */
    public int a() {
        synchronized (c.class) {
            lastSent = request.body;
            response = answerCode == OK ? answerBody : null;
            return answerCode;
        }
    }

    /** The response bytes of the last a(), or null. */
    public byte[] b() {
        return response;
    }

    /** The response of the last a() as UTF-8 text, or null. */
    public String c() {
        return response == null ? null : new String(response, Charset.forName("UTF-8"));
    }

    /** For tests only: the code a() answers and, for code 0, the response body. */
    public static synchronized void setAnswerForTests(int code, byte[] body) {
        answerCode = code;
        answerBody = body;
    }

    /** For tests only: the body of the last request sent. */
    public static synchronized String lastSentForTests() {
        return lastSent;
    }
}
