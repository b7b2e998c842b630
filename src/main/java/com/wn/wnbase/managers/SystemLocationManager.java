package com.wn.wnbase.managers;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lazily created singleton over the platform LocationManager. It reverse-geocodes each fix before
 * passing it to the callback.
 */
public class SystemLocationManager implements LocationListener{
	private static SystemLocationManager instance;
	private Location lastLocation ;
	private LocationManager locationManager;
	private LocationHelper.LocationCallback listener;
	private Context context;
	
    public static SystemLocationManager getInstance(){
	   if(instance==null){
		   instance = new SystemLocationManager();
	   }
	   return instance;
	}
	
	/**
	 * Replaces the stored context and callback. Updates are requested every 10 * 60 * 1000 =
	 * 600000 ms and 100 m, whatever minTime and minDistance say.
	 */
	public void startLocation(Context context, LocationHelper.LocationProvider provider, int minTime, int minDistance, LocationHelper.LocationCallback cb) {
			
		this.context = context;
		listener = cb;
			
		if (locationManager == null)
			locationManager  = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);

	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setCostAllowed(false);
	    criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		switch (provider) {
		default:
			// MIXED registers both GPS and network. If one request throws, its stack trace is
			// printed and the other provider is still tried.
			if (provider == LocationHelper.LocationProvider.GPS_LOCATION_PROVIDER || provider == LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER) {
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 60 * 1000, 100, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			if (provider == LocationHelper.LocationProvider.NETWORK_LOCATION_PROVIDER || provider == LocationHelper.LocationProvider.MIXED_LOCATION_PROVIDER) {
				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 60 *1000, 100, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

	}
	

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }
	
	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // 120000 ms is two minutes.
	    boolean isSignificantlyNewer = timeDelta > 120000L;
	    boolean isSignificantlyOlder = timeDelta < -120000L;
	    boolean isNewer = timeDelta > 0;
	
	    // If it's been more than two minutes since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        return true;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return false;
	    }
	
	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = equalProviders(location.getProvider(), currentBestLocation.getProvider());
	
	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}
	
	/** Checks whether two providers are the same */
	private static boolean equalProviders(String provider1, String provider2) {
		// Null-safe: two null providers count as equal.
		if (provider1 == null) {
		return provider2 == null;
		}
		return provider1.equals(provider2);
	}


	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (isBetterLocation(location, lastLocation)) {
				// A new location is always better than no location
				lastLocation = location;
			}	else {
				// fallback location
				lastLocation = location;
			}
			if (lastLocation != null) {
				double lati = lastLocation.getLatitude();
				double longi = lastLocation.getLongitude();
				float speed = 0.0f, bearing = 0.0f;
				String province = "";
				String city = "";
				String street = "";
				// Speed and bearing are taken only from GPS fixes; otherwise both stay 0.
				if(location.getProvider().equalsIgnoreCase("gps")){
					speed = location.getSpeed();
					bearing = location.getBearing();
				}
				// Geocoding runs on the calling thread. An IOException leaves city and street
				// empty, and the fix is still forwarded. Province and county are always sent
				// empty.
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				 List<Address> locationList;
				try {
					// Asks for at most one address.
					locationList = gc.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
					if (locationList != null && locationList.size() > 0) {
						city = locationList.get(0).getLocality();
						// Falls back to the sub-locality when there is no locality.
						if(city == null){
							city =locationList.get(0).getSubLocality();
						}
						// A missing part adds nothing, so no "null" text enters the street.
						Address address = locationList.get(0);
						street = (address.getSubLocality() == null ? "" : address.getSubLocality())
								+ (address.getThoroughfare() == null ? "" : address.getThoroughfare())
								+ (address.getSubThoroughfare() == null ? "" : address.getSubThoroughfare());
					}
				} catch (IOException e) {
					Log.e("Google Map", String.valueOf(e.getLocalizedMessage()), e);
				}
				
				 if (listener != null) 
				 listener.onLocationChanged(lati, longi, speed, bearing, province, city, "", street);
			}
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (listener != null)
			listener.onStatusChanged(provider.contains("gps"), provider.contains("network"));
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (listener != null) 
		 listener.onAvailabilityChanged(provider.contains("gps"), provider.contains("network"));
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
