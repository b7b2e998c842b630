/* Stand-in for the UnionPay payment plug-in (not served by any registry), under the vendor's
 * obfuscated name: helpers that copy extra result fields from a server answer into the pay info.
 * The pay-info type is the caller's, so the stand-in copies nothing. */
package com.unionpay.mobile.android.nocard.utils;

import org.json.JSONObject;

public final class b {
    private b() {
    }

    public static void a(JSONObject json, Object payInfo) {
    }

    public static void b(JSONObject json, Object payInfo) {
    }
}
