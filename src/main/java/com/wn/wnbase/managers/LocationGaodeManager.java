/*
 * Adapts the AMap location service to LocationHelper.LocationCallback through a lazily created
 * singleton. startLocation stores the callback, gets a LocationManagerProxy if none is held, maps
 * the requested LocationProvider to an AMap provider string and asks for updates with this object
 * as listener. AMap fixes come back through onLocationChanged(AMapLocation), which forwards
 * coordinates and address parts to the stored callback. stopLocation removes the updates and drops
 * the proxy, so the next start obtains it again.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class LocationGaodeManager implements AMapLocationListener {
	private static LocationGaodeManager instance;
	private LocationHelper.LocationCallback listener;
	public static String logTag = "LocationGaodeManager";
	private LocationManagerProxy locationManager;
	
	/**
	 * Lazy creation without locking, so it expects calls from one thread.
	 */
	public static LocationGaodeManager getInstance(){
		if(instance==null){
			instance = new LocationGaodeManager();
		}
		return instance;
	}
	
	public void stopLocation() {
	
		if(locationManager != null)
		{    locationManager.removeUpdates(this);
		}
		if(locationManager != null)
		{   locationManager = null;
		}
	}
	
	public void startLocation(Context context, LocationHelper.LocationProvider provider, int minTime, int minDistance, LocationHelper.LocationCallback cb) {

		// Each start replaces the callback; only the most recent caller receives fixes.
		listener = cb;
		if(locationManager == null)
		{   locationManager = LocationManagerProxy.getInstance(context);
		}
		
		// "network" is the fallback for any provider value the switch does not name.
		String gaodelocation = "network";
		switch (provider) {
		case GPS_LOCATION_PROVIDER:
			gaodelocation = "gps";
			break;
		case NETWORK_LOCATION_PROVIDER:
			gaodelocation = "network";
			break;
		case MIXED_LOCATION_PROVIDER:
			gaodelocation = "lbs";
			break;
        default:
			
			break;	
		}
		
 		// minTime is taken in seconds and converted to milliseconds, e.g. 5 becomes 5000;
 		// minDistance is passed unchanged.
 		locationManager.requestLocationData(gaodelocation, minTime * 1000, minDistance, this);
	}
	
	

	@Override
	public void onLocationChanged(AMapLocation amaplocation) {
		if(amaplocation != null){
			// Only fixes whose AMap error code is 0 are forwarded; other codes are just logged.
			if(amaplocation.getAMapException().getErrorCode()== 0){
				double lati = amaplocation.getLatitude();
				double longi = amaplocation.getLongitude();
				float speed = 0.0f, bearing = 0.0f;
				String province = "";
				String city = "";
				String county = "";
				String street = "";
				// GPS fixes add speed, bearing and district; other fixes leave speed and bearing
				// at 0 and county empty.
				if(amaplocation.getProvider().equalsIgnoreCase("gps")){
					speed = amaplocation.getSpeed();
					bearing = amaplocation.getBearing();
					province = amaplocation.getProvince();
					city = amaplocation.getCity();
					county = amaplocation.getDistrict();
					street = !TextUtils.isEmpty(amaplocation.getAddress())?amaplocation.getAddress():"";
				}else{
					province = amaplocation.getProvince();
					city = amaplocation.getCity();
					street = !TextUtils.isEmpty(amaplocation.getAddress())?amaplocation.getAddress():"";
				}
				if (listener != null) {
					listener.onLocationChanged(lati, longi, speed, bearing, province,
							city, county, street);
				}  
			}
			Log.d("TAG",""+amaplocation.getAMapException().getErrorCode());
		}
		if(amaplocation != null){
			Log.d("TAG",""+amaplocation.getAMapException().getErrorCode());	
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	   Log.d(logTag, "onLocationChanged ");
	}


	@Override
	public void onProviderDisabled(String provider) {
		// The flags come from the provider name, e.g. "gps" gives (true, false).
		if (listener != null)
			listener.onAvailabilityChanged(provider.contains("gps"), provider.contains("network"));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(logTag, "onStatusChanged "+status);
	
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		if (listener != null) 
		listener.onStatusChanged(provider.contains("gps"), provider.contains("network"));
		
	}	
	
}
