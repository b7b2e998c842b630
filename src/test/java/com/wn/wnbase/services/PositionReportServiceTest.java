package com.wn.wnbase.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.wn.wnbase.LocationStandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Robolectric.buildService(PositionReportService.class, start).create().startCommand(0, 1);

        waitFor(() -> LocationEndpoints.accountLocation(service.store, account.id) != null);
        JSONObject reported = LocationEndpoints.accountLocation(service.store, account.id);
        assertEquals(39.9, reported.getDouble("lat"), 1e-9);
        assertEquals(116.4, reported.getDouble("lng"), 1e-9);
    }
}
