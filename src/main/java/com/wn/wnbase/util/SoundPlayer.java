/*
 * Plays the device's default notification ringtone through a lazily created shared instance built
 * on the application context. The constructor also loads three raw sounds into a SoundPool under
 * keys 1 to 3. It also records the music stream volume as a fraction of its maximum.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.HashMap;

import com.wn.merchant.R;

public class SoundPlayer {
    
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    float volume;
    private Context context;
    private static SoundPlayer instance;
    
    private Ringtone ringtone;

    public static SoundPlayer getInstance() {
    	if (instance == null) {
    		instance = new SoundPlayer(WNBaseApplication.getInstance());
    	}
    	return instance;
    }
    
    public SoundPlayer(Context aContext) {
    	this.context = aContext;

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringtone = RingtoneManager.getRingtone(WNBaseApplication.getInstance(), uri);
		init();
	}
	public void init() {
    	// At most 10 streams play at once on the music stream; loadSound passes the key as the
    	// load priority and maps it to the returned sound ID.
    	soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 10);
    	soundIds = new HashMap<Integer, Integer>();
    	loadSound(R.raw.beep, 1);
    	loadSound(R.raw.beep1, 2);
    	loadSound(R.raw.online, 3); 
        
        // Get current volume
    	AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    	float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A current volume of 6 out of a maximum of 15 gives 0.4.
        volume = streamVolumeCurrent / streamVolumeMax;
	}
	public void loadSound(int resource, int index) {
		soundIds.put(index, soundPool.load(context, resource, index));
	}
	/**
	 * Both arguments are ignored; each call plays the ringtone.
	 */
	public void playSound(int resource, int index) {
		playRingtone();
	}
	
	public void playRingtone() {
		try {
			ringtone.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
