/*
 * Reports the merchant entity's location to the server every five minutes while the service runs.
 * onStartCommand builds one Timer whose task posts to a Handler created on the calling thread, so
 * reportLocation runs on that thread rather than on the timer thread. The service is also the
 * request callback: onStart sets requesting, and onResult or onFailure clears it, so the next tick
 * skips reporting while a request is still in flight.
 */
package com.wn.merchant.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import merchant.catalog2.MerchantEntity2;
import merchant.session.AppState;
import merchant.task.TaskController;

public class NotifyLocationService extends Service implements
		HttpDataManager.HttpCallback {
	private String TAG = "NotifyLocationService";
	private Timer timer;
	private Handler handler;
	private TimerTask locationTask;

	private TaskController requestHelper = new TaskController();
	private EntityManager locationManager;
	/**
	 * The manager is built on first use only, so every later tick reuses the same manager and
	 * controller.
	 */
	private EntityManager getLocationManager() {
		if (locationManager == null) {
			requestHelper.reset();
			locationManager = new EntityManager(requestHelper);
		}

		return locationManager;
	}

	
	private boolean requesting;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A non-null timer means scheduling has already happened, so repeated start commands add
		// no second timer.
		if (timer == null) {
			timer = new Timer();
			handler = new Handler();
			if (locationTask == null) {
				locationTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								reportLocation();
							}
						});
					}
				};
			}
			// The first report runs at once (delay 0), then every 300000 ms.
			timer.schedule(locationTask, 0, 5 * 60 * 1000);//five minutes interval
			requesting = false;
		}
		
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// A stopped service reports no more.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	
	private void reportLocation() {
		MerchantEntity2 entity = AppState.getInstance().getEntity();
		if(entity == null || entity.isEntity_is_fixed() > 0 || requesting){
			return;
		}
		
		double lat      = LocationHelper.getInstance().getLatitude();
		double lng   = LocationHelper.getInstance().getLongitude();
		// Both coordinates at zero is taken as having no position yet.
		if(lat == 0 && lng == 0){
			return;
		}
		
		WNBaseLogger.debug(TAG, " lat = " + lat + " lng = " + lng);
		getLocationManager().reportLocation(entity.getEntity_id(), lat, lng, new WeakReference<HttpDataManager.HttpCallback>(this));
	}
	
	@Override
	public void onStart(String tag) {
		requesting = true;
	}

	@Override
	public void onResult(String tag, Boolean success, String message,
			Object obj) {
		requesting = false;
		WNBaseLogger.debug(this.TAG, "report lat = " + success + " msg = " + message);
	}

	@Override
	public void onFailure(String tag, int statusCode) {
		requesting = false;
		WNBaseLogger.debug(this.TAG, "report failed = " + statusCode);
	}
}
