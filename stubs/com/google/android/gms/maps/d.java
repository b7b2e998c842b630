/* Stand-in for Google Maps of the support-v4 era (not served by any registry), under the vendor's
 * obfuscated name for its initializer; the stand-in map needs no set-up. */
package com.google.android.gms.maps;

import android.content.Context;

public final class d {
    private d() {
    }

    public static void a(Context context) {
    }
}
