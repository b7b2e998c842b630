/* Stand-in for Google Play services (not served by any registry): its availability check. There are
 * no Play services here: isGooglePlayServicesAvailable answers 1 (service missing); 0 would mean
 * available. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
