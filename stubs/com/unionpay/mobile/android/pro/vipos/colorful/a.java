/* Stand-in for the UnionPay payment plug-in (not served by any registry), under the vendor's
 * obfuscated name: the driver of the "colorful" card-reader device. There is no device, so it
 * never calls its listener back. */
package com.unionpay.mobile.android.pro.vipos.colorful;

import android.content.Context;

public class a {
    private final Context context;
    private final Object listener;

    /** listener is the pay view that would get the device's callbacks. */
    public a(Context context, Object listener) {
        this.context = context;
        this.listener = listener;
    }
}
