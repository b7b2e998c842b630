/* Stand-in for Google Maps of the support-v4 era (not served by any registry), under the vendor's
 * obfuscated name for BitmapDescriptorFactory: a(int) is fromResource(int). */
package com.google.android.gms.maps.model;

public final class b {
    private b() {
    }

    public static BitmapDescriptor a(int resourceId) {
        return BitmapDescriptorFactory.fromResource(resourceId);
    }
}
