/* Stand-in for the Amap location SDK 1.x (not served by any registry): gets fixes as
 * AMapLocation, besides android.location.LocationListener's calls. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
