/*
 * Holds one lazily created MapManager that, once init has run, records whether Google Play
 * services reports itself available for the application context. Until init is called the flag
 * stays false.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

public class MapManager {
	private Context context;
	private static MapManager instance;
	private boolean playServicesAvailable;
	
	
	
    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public synchronized static MapManager getInstance() {
    	
        if (instance == null){
        	instance = new MapManager();
			Log.d("MapManager", "Create MapManager");
		}
            
        return instance;
    }
    private boolean isPlayServicesAvailable(Context context) {

    	try {
    		
    		// 0 is the Play services success result; any other status, or any exception thrown by
    		// the check, counts as unavailable.
    		if (    com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0    ) {
				    return true;
   	        }
		} catch (Exception e) {
			
		}
		return false;  
	 
    }
	
	public void init() {
		context = WNBaseApplication.getInstance();
		if (isPlayServicesAvailable(context)) {
			playServicesAvailable = true;
			
		}
		else {
			playServicesAvailable = false;
			
		}
	}
	
	
	
}
