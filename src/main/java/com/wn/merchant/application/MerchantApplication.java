/*
 * Configures the merchant app: it reports a fixed app key and launch screen, starts or stops
 * NotifyLocationService based on the loaded entity's fixed flag, and sets process-wide HTTP
 * defaults for HttpDataService. onCreate runs onAccountLoaded once, so an entity already present
 * in AppState at launch restarts location reporting without a new login.
 */
package com.wn.merchant.application;

import android.content.Intent;
import android.util.Log;

import com.wn.merchant.R;
import com.wn.merchant.activities.MerchantLandingActivity;
import com.wn.merchant.services.NotifyLocationService;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import merchant.catalog2.MerchantEntity2;
import merchant.data.HttpDataService;
import merchant.data.Request;
import merchant.session.AppState;

public class MerchantApplication extends WNBaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MerchantApplication", getString(R.string.app_name));

        // Runs the same entity check as after a login, so a mobile shop known at startup gets its
        // location service.
        onAccountLoaded();
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public String getAppKey() {
        return "wnentity";
    }

    @Override
    public Class getLaunchClass() {
        return MerchantLandingActivity.class;
    }

    /**
     * Starts NotifyLocationService; onAccountLoaded calls this only for entities whose fixed flag
     * is 0 or less.
     */
    public void startLocationService() {
        startService(new Intent(this, NotifyLocationService.class));
    }

    /**
     * Stops NotifyLocationService; onLoggedOut calls this whenever an entity is loaded, whatever
     * its fixed flag.
     */
    public void stopLocationService() {
        stopService(new Intent(this, NotifyLocationService.class));
    }

    @Override
    public void onAccountLoaded() {
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        // Only shops that are not at a fixed address report their location
        if (entity != null && (entity.isEntity_is_fixed() <= 0)) {
            startLocationService();
        }
    }

    @Override
    public void onLoggedOut() {
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        if (entity != null) {
            stopLocationService();
        }
    }

    @Override
    protected void onAfterInit() {
        Map<String, String> defaultHeaders = new HashMap<String, String>();
        // Builds the User-Agent from the device's agent plus appname, appversion, deviceid and
        // language tokens, e.g. "<device agent> appname/wnentity appversion/<version>
        // deviceid/<id> language/CN"; the language token is always CN.
        StringBuffer userAgent = new StringBuffer();
        userAgent.append(DeviceInfo.getUserAgent(this));
        userAgent.append(" appname/").append("wnentity");
        userAgent.append(" appversion/").append(DeviceInfo.getAppVersion(this));
        userAgent.append(" deviceid/").append(DeviceInfo.getDeviceId(this));
        userAgent.append(" language/").append("CN");

        defaultHeaders.put("User-Agent", userAgent.toString());
        HttpDataService.setDefaultHeaders(defaultHeaders);

        // Cache policy, request method mode and the cache itself are set together through static
        // HttpDataService setters, so they apply to all later requests.
        HttpDataService.setCacheMode(Request.CachePolicy.READ_CACHE_ON_ERROR);
        HttpDataService.setRequestMode(Request.Method2.AUTO);
        HttpDataService.setCache(HttpDataService.createDefaultCache(this));
    }

}
