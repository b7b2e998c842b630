/*
 * Gathers app, device, network and locale details once in load and serves them through
 * DeviceProvider getters. Permission, installed-package, network, location and metadata lookups
 * are queried live on each call instead. load must run first: it stores the application context
 * and the NetworkTypes whose strings act as placeholders, and hasPermission, getDeviceId and
 * cleanValue dereference them. Each source inside load has its own try block, so one failure
 * leaves the other values intact. Any value load did not set is returned as null.
 */
package merchant.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class DeviceInfo implements DeviceProvider {

	private String appName;
	private String packageName;
	private String versionName;
	private String versionCode;
	private String deviceId;
	private String macAddress;
	/**
	 * Height, then width, joined by networkTypes.none; for example, 1080 wide by 1920 high gives
	 * "1920x1080".
	 */
	private String screenSize;
	private String subscriberId;
	private int screenWidth;
	private int screenHeight;
	private String localeName;
	private String localeTag;
	private String cpuHardware;
	private float density;
	/**
	 * Whole hours of the raw zone offset, kept as a string.
	 */
	private String timeZoneOffset;
	
	private Context context;

	private boolean initialized = false;
	private boolean loaded = false;
	private boolean checked = false;
	private boolean prepared = false;
	private String errorMessage = null;
	private String countryCode;
	private NetworkTypes networkTypes;
	private String operatorName;

	/**
	 * Loads package, telephony, wifi, screen, locale and CPU information from the
	 * given context. Failures of a single source are logged and skipped.
	 */
	@SuppressWarnings("deprecation")
	public void load(Context context,NetworkTypes networkTypes) {
		// Later methods use this stored context, and hasPermission inside load relies on it
		// already being set here.
		this.context = context.getApplicationContext();
		// Must be assigned before the first cleanValue call below, which reads
		// networkTypes.unknown.
		this.networkTypes = networkTypes;
		
		packageName = cleanValue(context.getPackageName());

		// get app Name
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai= pm.getApplicationInfo(packageName, 0);
			appName = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			Logger.logError(e,"Failed to lookup application label.  Make sure this is specified in your AndroidManifest.xml");
		}

		// Covers both a failed label lookup and an empty label.
		if (TextUtils.isEmpty(appName)) {
			appName = packageName;
		}

		// get version info from package manager
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = cleanValue(packageInfo.versionName);
			versionCode = cleanValue(String.valueOf(packageInfo.versionCode));
		} catch (Exception e) {
			Logger.logError(e,"Get PackageInfo exception.");
		}


		// get country, device id, subscriber id and operator from telephony manager
		try {
			// Without READ_PHONE_STATE, deviceId, subscriberId and operatorName stay null rather
			// than becoming "unknown".
			if(hasPermission("android.permission.READ_PHONE_STATE")) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Not passed through cleanValue, so an empty ISO code stays empty and triggers the
				// locale fallback below.
				countryCode = tm.getNetworkCountryIso();
				deviceId = cleanValue(tm.getDeviceId());
				subscriberId = cleanValue(tm.getSubscriberId());
				operatorName = cleanValue(tm.getNetworkOperatorName());
			}
		} catch (Exception e) {
			Logger.logError(e,"Get TelephonyManager exception.");
		}

		// get Iso country code from default locale if not found in telephony
		// manager
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = cleanValue(Locale.getDefault().getCountry());
		}

		// get mac address from wifi manager
		try {
			if(hasPermission("android.permission.ACCESS_WIFI_STATE")) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// Without ACCESS_WIFI_STATE, macAddress stays null, which getDeviceId treats like
				// an empty value.
				macAddress = cleanValue(wm.getConnectionInfo().getMacAddress());
			}
		} catch (Exception e) {
			Logger.logError(e, "Get WifiManager exception.");
		}

		// get pixel density and screen dimensions from window manager
		try {
			final DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			screenSize = String.valueOf(screenHeight) + networkTypes.none + String.valueOf(screenWidth);
			density = metrics.density;
		} catch (Exception e) {
			Logger.logError(e,"Get WindowManager exception.");
		}

		// get locale name, locale tag and time zone offset in hours
		try {
			Configuration config = context.getResources().getConfiguration();
			if (config != null && config.locale != null) {
				localeName = cleanValue(config.locale.getDisplayName());
				localeTag = cleanValue(config.locale.toString());
				
				Calendar localCalendar = Calendar.getInstance(config.locale);
				// getRawOffset is in milliseconds, and integer division truncates toward zero. For
				// example, +5:30 (19800000 ms) gives "5" and −3:30 gives "-3". Daylight saving is
				// not included.
				timeZoneOffset = cleanValue(String.valueOf(localCalendar.getTimeZone().getRawOffset() / 3600000));
			} else {
				// In this branch, timeZoneOffset is left null.
				localeName = localeTag = networkTypes.unknown;
			}
		} catch (Exception e) {
			Logger.logError(e,"Get Configuration exception.");
		}

		// get hardware info from /proc/cpuinfo
		FileReader fr;
		try {
			fr = new FileReader("/proc/cpuinfo");
		} catch (Exception e) {
			fr = null;
			Logger.logWarning("Could not open file /proc/cpuinfo" , e);
		}
		if (fr != null) {
			try {
				BufferedReader br = null;
				try {
					br = new BufferedReader(fr, 1024);
					// Only the first line is read. Because indexOf returns −1 when there is no
					// ':', the +1 keeps the whole line in that case. For example, "Processor :
					// ARMv7" becomes "ARMv7" once spaces are removed.
					String line = br.readLine();
					if (line != null) {
						// keep the value after the first ':'
						cpuHardware = cleanValue(line.substring(line.indexOf(':') + 1));
					}
				} catch (IOException e) {
					Logger.logWarning("Could not read from file /proc/cpuinfo" , e);
				} finally {
					if (br != null) {
						br.close();
					}
					if (fr != null) {
						fr.close();
					}
				}
			} catch (Exception e) {
				Logger.logWarning("Could not open file /proc/cpuinfo" , e);
			}
		}
	}

	/**
	 * Depends on context having been set by load; the check is made against this app's own
	 * package.
	 */
	public boolean hasPermission(String permission) {
		PackageManager pm = context.getPackageManager();
		return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return true if the context configuration is in portrait mode
	 */
	@Override
	public boolean isPortrait() {
		if (context == null)
			return false;
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * @return true if the package is installed
	 */
	@Override
	public boolean isPackageInstalled (String packageName) {
		boolean exist = false;
		// Before load has run, every package reports as not installed.
		if (context == null)
			return exist;

		final PackageManager packageManager = context.getPackageManager();
		try {
			// Only existence matters; a NameNotFoundException is the "not installed" signal.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			exist =  true;
		}catch (PackageManager.NameNotFoundException e) {
			exist = false;
		}
		return exist;
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getVersionCode() {
		return versionCode;
	}

	@Override
	public String getLocaleTag() {
		return localeTag;
	}

	@Override
	public String getLocaleName() {
		return localeName;
	}

	@Override
	public String getTimeZoneOffset() {
        return timeZoneOffset;
	}

	@Override
	public String getMacAddress2() {
		return macAddress;
	}

	@Override
	public String getDeviceId() {
		String res = null;
		
		// Falls back from the telephony id to the MAC address to ANDROID_ID. A value equal to the
		// "unknown" placeholder counts as missing.
		if (!TextUtils.isEmpty(deviceId) && !networkTypes.unknown.equals(deviceId)) {
			res = deviceId;
		} else if (!TextUtils.isEmpty(macAddress) && !networkTypes.unknown.equals(macAddress)) {
			res = macAddress;
		} else {
			res = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		return res;
	}

	@Override
	public String getScreenSize() {
		return screenSize;
	}

	@Override
	public String[] getNetworkState() {
        // Slot 0 holds the connection type and slot 1 the mobile subtype name. For example,
        // {"wifi","unknown"} or {"cell","LTE"}.
        String[] array = new String[2];
        array[0] = networkTypes.unknown;
        array[1] = networkTypes.unknown;
        if (context == null || !hasPermission("android.permission.ACCESS_NETWORK_STATE")) 
            return array; 	
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Wifi is checked first, so it wins when both wifi and mobile are connected.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                array[0] = networkTypes.wifi;
            } else {
                info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                    array[0] = networkTypes.cell;
                    array[1] = info.getSubtypeName();
                }
            }
        }
        return array;
	}

	@Override
	public Location getLastKnownLocation() {
	    try{
            // Tries GPS under ACCESS_FINE_LOCATION, then the network provider under
            // ACCESS_COARSE_LOCATION. It returns null when neither gives a cached fix or when any
            // exception is thrown.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);    
            Location location = null;
            //GPS
            if(hasPermission("android.permission.ACCESS_FINE_LOCATION")){
            	String provider = LocationManager.GPS_PROVIDER;
            	location = locationManager.getLastKnownLocation(provider);
            	if(location != null){
                    Logger.logInfo("get location from gps:" + location.getLatitude() + "," + location.getLongitude());
                    return location;
            	}
            }

            //network
            if(hasPermission("android.permission.ACCESS_COARSE_LOCATION")){
                String provider = LocationManager.NETWORK_PROVIDER;
                location = locationManager.getLastKnownLocation(provider);
                if(location != null){
                    Logger.logInfo("get location from network:" + location.getLatitude() + "," + location.getLongitude());
                    return location;
                }                
            }
            
            Logger.logDebug("Could not get loction from GPS or Cell-id, lack ACCESS_COARSE_LOCATION or ACCESS_COARSE_LOCATION permission?");
	    }catch(Exception e){
	    	Logger.logError(e, "");
	    }

		return null;
	}

	@Override
	public String getOperatorName() {
        return operatorName;
	}

	public static class NetworkTypes {
	    /**
	     * Public, non-final placeholder strings. "unknown" replaces empty values and "x" separates
	     * the screen dimensions.
	     */
	    public String none = "x", unknown = "unknown", cell = "cell", wifi = "wifi";
	}

	@Override
	public String getMetaData(String key) {
		String result = null;
		if (context != null) {
			try {

				ApplicationInfo appi = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (appi != null && appi.metaData != null) {
					// Any metadata type is returned through toString; for example, an integer
					// value comes back as its decimal string.
					Object x = appi.metaData.get(key);
					if (x != null) {
						result = x.toString();
					}
				}
			} catch (Exception e) {
				Logger.logWarning("Could not read meta-data from AndroidManifest.xml." );
			}
		}
		
		return result;
	}

	@Override
	public String getCpuHardware() {
		return cpuHardware;
	}

	/**
	 * Removes spaces from a device value; empty values become the "unknown" value.
	 */
	private String cleanValue(String value) {
		// For example, "Galaxy Nexus" becomes "GalaxyNexus", and null or "" becomes
		// networkTypes.unknown.
		return TextUtils.isEmpty(value) ? networkTypes.unknown : value.replaceAll(" ", "");
	}
}
