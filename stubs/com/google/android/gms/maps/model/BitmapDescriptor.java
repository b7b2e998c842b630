/* Stand-in for Google Maps of the support-v4 era (not served by any registry): a marker image,
 * kept as its drawable resource id (the stand-in map draws nothing). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
