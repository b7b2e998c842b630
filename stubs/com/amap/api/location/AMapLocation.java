/* Stand-in for the Amap location SDK 1.x (not served by any registry): a fix copied from an
 * Android Location. Android gives no address, so province, city, district and address are null. */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
    private final AMapLocException exception = new AMapLocException(0, "success");

    public AMapLocation(Location location) {
        super(location);
    }

    /** The fix's error; its code is 0, as every fix handed on comes from Android. */
    public AMapLocException getAMapException() {
        return exception;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getAddress() {
        return null;
    }
}
