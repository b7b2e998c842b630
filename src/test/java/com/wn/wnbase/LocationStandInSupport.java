package com.wn.wnbase;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DigestUtil;

import java.lang.ref.WeakReference;

import merchant.auth.LoginResponse;
import merchant.session.AppState;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.Store;

/** Base of the map and location tests: signs in through the app and gives the device a position fix. */
public abstract class LocationStandInSupport extends StandInSupport {

    /** An account of the stand-in, with a shop when fixed is not null (1: fixed address, 0: mobile). */
    protected static Store.Account newAccount(String phone, Integer fixed) throws Exception {
        Store.Account account = service.store.createAccount(phone);
        account.password = DigestUtil.digest("secret");
        if (fixed != null) {
            int id = service.store.newEntityId();
            service.store.entities.put(id, new JSONObject().put("entity_id", id).put("entity_name", "小店")
                    .put("account_id", account.id).put("entity_account_id", account.id).put("entity_is_fixed", fixed));
            account.entityIds.add(id);
        }
        return account;
    }

    /** Logs the app in as the account through its own manager, as LoginActivity does. */
    protected static void signIn(Store.Account account) throws Exception {
        final boolean[] done = new boolean[1];
        HttpDataManager.HttpCallback listener = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                if (success) {
                    UserAccountManager.applyLoginResponse((LoginResponse) response);
                }
                done[0] = true;
            }

            public void onFailure(String tag, int code) {
                done[0] = true;
            }

            public void onStart(String tag) {
            }
        };
        new UserAccountManager(new TaskController()).loginWithPassword(account.phone, "secret",
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(listener));
        waitFor(() -> done[0]);
        if (!AppState.getInstance().hasLogined()) {
            throw new AssertionError("not signed in");
        }
    }

    /**
     * The device is at lat/lng. The location singletons outlive the test's application in
     * Robolectric's shared sandbox, so location is started again for this application first, as
     * WNBaseApplication.onCreate does.
     */
    protected static void locateAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationHelper.getInstance().stopLocation();
        LocationHelper.getInstance().start(app);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
