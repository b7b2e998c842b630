/*
 * Provides a lazily created shared instance that vibrates once with a fixed pattern.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.os.Vibrator;

import com.wn.wnbase.application.WNBaseApplication;

public class VibratorUtil {
	
	Vibrator vibrator;
	
	public static VibratorUtil getInstance() {
    	if (instance == null) {
    		instance = new VibratorUtil(WNBaseApplication.getInstance());
    	}
    	return instance;
    }
    
    private static VibratorUtil instance;
    private Context context;
    
    public VibratorUtil(Context aContext) {
    	this.context = aContext;
    	
    	vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

	public void vibrate() {
		// Wait 1000 ms, vibrate 10 ms, pause 100 ms, vibrate 1000 ms; repeat index -1 plays the
		// pattern once.
		vibrator.vibrate(new long[]{1000, 10, 100, 1000}, -1);
	}
}
