/* Stand-in for Google Maps of the support-v4 era (not served by any registry): its initializer; the
 * stand-in map needs no set-up. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
