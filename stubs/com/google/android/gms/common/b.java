/* Stand-in for Google Play services (not served by any registry), under the vendor's obfuscated
 * name for its availability check. There are no Play services here: a(Context) answers 1
 * (service missing); 0 would mean available. */
package com.google.android.gms.common;

import android.content.Context;

public final class b {
    public static final int SERVICE_MISSING = 1;

    private b() {
    }

    public static int a(Context context) {
        return SERVICE_MISSING;
    }
}
