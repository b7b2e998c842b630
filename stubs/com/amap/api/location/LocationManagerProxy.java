/* Stand-in for the Amap location SDK 1.x (not served by any registry): hands location requests on
 * to Android's LocationManager and each Location back as an AMapLocation. Amap's own provider
 * "lbs" is served by Android's network provider. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;

    private final Context context;
    private final LocationManager manager;
    private final HashMap<AMapLocationListener, Forwarder> forwarders =
            new HashMap<AMapLocationListener, Forwarder>();

    private LocationManagerProxy(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The proxy for the application of context (a new one when the application changed). */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new LocationManagerProxy(app);
        }
        return instance;
    }

    /** Asks for fixes of provider ("gps", "network" or "lbs"); replaces an earlier request of listener. */
    public synchronized void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        removeUpdates(listener);
        String androidProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
        Forwarder f = new Forwarder(listener);
        try {
            manager.requestLocationUpdates(androidProvider, minTime, minDistance, f, Looper.getMainLooper());
            forwarders.put(listener, f);
        } catch (RuntimeException e) {
            // No such provider, or no location permission: no fixes, as with the real SDK.
            Log.w("LocationManagerProxy", "cannot request " + androidProvider + ": " + e);
        }
    }

    public synchronized void removeUpdates(AMapLocationListener listener) {
        Forwarder f = forwarders.remove(listener);
        if (f != null) {
            manager.removeUpdates(f);
        }
    }

    /** Ends every request. */
    public synchronized void destroy() {
        for (Forwarder f : forwarders.values()) {
            manager.removeUpdates(f);
        }
        forwarders.clear();
        synchronized (LocationManagerProxy.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private static final class Forwarder implements LocationListener {
        private final AMapLocationListener target;

        Forwarder(AMapLocationListener target) {
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            target.onLocationChanged(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            target.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            target.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            target.onProviderDisabled(provider);
        }
    }
}
