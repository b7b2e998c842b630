/*
 * Checks that signing in as a merchant whose shop is mobile starts NotifyLocationService, and that
 * the service reports the device position to the shop entity. A fixed-address shop starts no
 * service. The second argument of newAccount picks the case, 0 for the mobile shop and 1 for the
 * fixed one.
 */
package com.wn.merchant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wn.wnbase.LocationStandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Store;

/** A mobile shop's location is reported by the service that the application starts after log-in. */
@RunWith(RobolectricTestRunner.class)
public class NotifyLocationServiceTest extends LocationStandInSupport {

    @Test
    public void reportsAMobileShopsPositionToTheService() throws Exception {
        Store.Account account = newAccount("13900000501", 0);
        // The position is set before sign-in, so the first report already carries it.
        locateAt(31.23, 121.47);
        signIn(account);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyLocationService.class.getName(), started.getComponent().getClassName());
        // The started intent is run by hand with flags 0 and start id 1, since nothing else runs
        // the service.
        ServiceController<NotifyLocationService> running =
                Robolectric.buildService(NotifyLocationService.class, started).create().startCommand(0, 1);

        // The report is written to the account's first entity.
        JSONObject entity = service.store.entities.get(account.entityIds.get(0));
        // Reports arrive asynchronously, so the test polls until the entity has entity_location.
        waitFor(() -> entity.has("entity_location"));
        // Latitude and longitude must match within 1e-9.
        assertEquals(31.23, entity.getJSONObject("entity_location").getDouble("lat"), 1e-9);
        assertEquals(121.47, entity.getJSONObject("entity_location").getDouble("lng"), 1e-9);
        // Destroying the service stops further reports after the test.
        running.destroy();
    }

    @Test
    public void aShopAtAFixedAddressStartsNoReports() throws Exception {
        signIn(newAccount("13900000502", 1));

        // No service start is queued for a fixed-address shop.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
