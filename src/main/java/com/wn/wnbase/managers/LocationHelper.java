/*
 * Holds the latest device position and chooses which location engine feeds it. start() resets
 * state, reads the network country code and asks the platform LocationManager which providers
 * exist. From those facts it starts either LocationGaodeManager or SystemLocationManager, and both
 * receive the same internal callback. That callback copies each fix into this object's fields and
 * posts a Marker2 event on the global config, and the getters read those fields. Until the first
 * fix arrives, the numbers stay at zero and the strings at null.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import merchant.event.Marker2;

public class LocationHelper {
    /**
     * Both engines report through this one callback, so the fields look the same whichever engine
     * produced the fix. An empty name keeps the previous locationName rather than clearing it.
     */
    private LocationCallback listener = new LocationCallback() {

        @Override
        public void onLocationChanged(double latitude, double longitude, float accuracy, float speed, String province, String address, String city, String name) {
            LocationHelper.this.latitude = latitude;
            LocationHelper.this.longitude = longitude;
            LocationHelper.this.province = province;
            LocationHelper.this.address = address;
            LocationHelper.this.city = city;
            LocationHelper.this.accuracy = accuracy;
            LocationHelper.this.speed = speed;
            LocationHelper.this.located = true;
            if (TextUtils.isEmpty(name) == false) {
                LocationHelper.this.locationName = name;
            }
            // Posted only after every field above has been written, so a handler that reads the
            // getters sees this fix.
            WNBaseApplication.getGlobalConfig().post(new Marker2());
        }

        @Override
        public void onStatusChanged(boolean gpsAvailable, boolean networkAvailable) {
            gpsEnabled = gpsAvailable;
            networkEnabled = networkAvailable;
        }

        @Override
        public void onAvailabilityChanged(boolean gpsEnabled, boolean networkEnabled) {
            LocationHelper.this.gpsEnabled = !gpsEnabled;
            LocationHelper.this.networkEnabled = !networkEnabled;
        }

    };
    private LocationManager locationManager;

    public enum LocationProvider {
        GPS_LOCATION_PROVIDER,
        NETWORK_LOCATION_PROVIDER,
        MIXED_LOCATION_PROVIDER
    }

    /**
     * start() sets this to false and the callback sets it to true, so it tells whether a fix has
     * arrived since the last start.
     */
    private boolean located = false;
    private double latitude, longitude;
    private float accuracy, speed;
    private String address, city, province;
    private String locationName;
    private boolean gpsEnabled;
    private boolean networkEnabled;

    /**
     * Falls back to "CN" while detection has not run. start() calls detectCountryCode before
     * choosing an engine, so the field is set by then.
     */
    public String getCountryCode() {
        if (countryCode == null) {
            return "CN";
        }
        return countryCode;
    }

    private String countryCode;

    public interface LocationCallback {

        public void onStatusChanged(boolean gpsAvailable, boolean networkAvailable);

        public void onAvailabilityChanged(boolean gpsEnabled, boolean networkEnabled);

        public void onLocationChanged(double latitude, double longitude, float accuracy, float speed, String province, String address, String city, String name);
    }

    private static LocationHelper instance;

    public boolean isLocated() {
        return located;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getLocationName() {
        // Null and empty both come back as "", so this getter never returns null.
        return TextUtils.isEmpty(locationName) ? "" : locationName;
    }

    public String getProvince() {
        return province;
    }

    public String getCityName() {
        return city;
    }

    /**
     * Created lazily on first call. The constructor is public as well, so other instances can
     * exist beside this one.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public void stopLocation() {
        LocationGaodeManager.getInstance().stopLocation();
    }


    /**
     * Needs a Context that can supply LOCATION_SERVICE and TELEPHONY_SERVICE. The three branches
     * cover GPS only, network only, and both providers listed. With country code cn, every branch
     * starts Gaode with MIXED. Otherwise SystemLocationManager gets MIXED, except the network-only
     * case, which gets NETWORK. If neither provider is listed, no engine starts and located stays
     * false.
     */
    public void start(Context context) {

        // Cleared before any engine starts, so isLocated reflects only fixes from this run.
        located = false;
        gpsEnabled = true;
        networkEnabled = true;
        // Must run before the branches below, because each of them reads getCountryCode.
        detectCountryCode(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //只有cn情况使用高德地图定位， 其他情况使用系统定位
        if ((locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) == false)
                && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            // equalsIgnoreCase matches both the lowercase ISO code from telephony, such as "cn",
            // and the "CN" fallback.
            if (getCountryCode().equalsIgnoreCase("cn")) {
                LocationGaodeManager.getInstance().startLocation(context, LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER, 60, 20, listener);
            } else {
                //这种情况只能走gps
                SystemLocationManager.getInstance().startLocation(context, LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER, 60, 20, listener);
            }
        } else if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) == false)) {
            if (getCountryCode().equalsIgnoreCase("cn")) {
                LocationGaodeManager.getInstance().startLocation(context, LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER, 60, 20, listener);
            } else {
                SystemLocationManager.getInstance().startLocation(context, LocationHelper.LocationProvider.NETWORK_LOCATION_PROVIDER, 60, 20, listener);
            }
        } else if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (getCountryCode().equalsIgnoreCase("cn")) {
                LocationGaodeManager.getInstance().startLocation(context, LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER, 60, 20, listener);
            } else {
                SystemLocationManager.getInstance().startLocation(context, LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER, 60, 20, listener);
            }
        }

    }

    public LocationHelper() {
    }

    /**
     * getNetworkCountryIso yields a code such as "cn". An empty result and a missing
     * TelephonyManager both leave countryCode as "CN", so the field is never empty after this
     * method.
     */
    private void detectCountryCode(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            countryCode = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = "CN";
            }
            Log.d("LocationManager", "Get country code " + countryCode);
            if (getCountryCode().isEmpty()) {
                countryCode = "CN";
            }
        } else {
            countryCode = "CN";
            Log.d("LocationManager", "Use default country code " + countryCode);
        }
    }

}
