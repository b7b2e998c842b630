/* Stand-in for the UnionPay payment plug-in (not served by any registry): the plug-in's activity,
 * which keeps the session objects its views look up by key with a(String). */
package com.unionpay.uppay;

import android.app.Activity;

import java.util.HashMap;

public class PayActivity extends Activity {
    private final HashMap<String, Object> objects = new HashMap<String, Object>();

    /** Keeps value under key for a(String); a null value removes it. */
    public final void register(String key, Object value) {
        if (value == null) {
            objects.remove(key);
        } else {
            objects.put(key, value);
        }
    }

    /** The object kept under key, or null. */
    public final Object a(String key) {
        return objects.get(key);
    }
}
