/*
 * Starts PositionReportService for a signed-in account and checks the position recorded for it
 * through the location endpoints. Both tests sign in a new account and fix the device location
 * with helpers of the shared base class. They start the service with create and startCommand, then
 * poll until the account's location appears, assert on it and destroy the service. The second test
 * also sets the network country code to us and checks that the longitude set by locateAt is the
 * one reported.
 */
package com.wn.wnbase.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.SystemLocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.LocationEndpoints;
import standin.Store;

/** The signed-in user's position is reported by the service that the main tabs start. */
@RunWith(RobolectricTestRunner.class)
public class PositionReportServiceTest extends LocationStandInSupport {

    @Test
    public void reportsTheDevicesPositionForTheSignedInAccount() throws Exception {
        Store.Account account = newAccount("13900000511", null);
        signIn(account);
        locateAt(39.9, 116.4);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), PositionReportService.class);
        ServiceController<PositionReportService> running =
                Robolectric.buildService(PositionReportService.class, start).create().startCommand(0, 1);

        // The report arrives some time after startCommand, so the test polls instead of reading
        // the location at once.
        waitFor(() -> LocationEndpoints.accountLocation(service.store, account.id) != null);
        JSONObject reported = LocationEndpoints.accountLocation(service.store, account.id);
        // A tolerance of 1e-9 allows for double round trips through JSON while still requiring the
        // exact coordinates passed to locateAt.
        assertEquals(39.9, reported.getDouble("lat"), 1e-9);
        assertEquals(116.4, reported.getDouble("lng"), 1e-9);
        running.destroy();
    }

    @Test
    public void outsideChinaTheDevicesOwnLocationIsReported() throws Exception {
        Store.Account account = newAccount("13900000512", null);
        signIn(account);
        Context app = RuntimeEnvironment.getApplication();
        // Sets the country ISO that the telephony manager reports; the assertion below checks that
        // LocationHelper returns the same code.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // The system location singleton outlives the test's application in Robolectric's sandbox.
        ReflectionHelpers.setStaticField(SystemLocationManager.class, "instance", null);
        // Called after the singleton is cleared, so the location is set against whatever instance
        // is obtained from then on.
        locateAt(40.7484, -73.9857);
        assertEquals("us", LocationHelper.getInstance().getCountryCode());

        ServiceController<PositionReportService> running = Robolectric
                .buildService(PositionReportService.class, new Intent(app, PositionReportService.class)).create().startCommand(0, 1);

        waitFor(() -> LocationEndpoints.accountLocation(service.store, account.id) != null);
        assertEquals(-73.9857, LocationEndpoints.accountLocation(service.store, account.id).getDouble("lng"), 1e-9);
        // Ends the service's lifecycle before the test returns.
        running.destroy();
    }
}
