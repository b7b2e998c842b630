/*
 * Drives the location picker in picking mode, where done returns the chosen point and its address
 * as the result. With country us, the picker hosts a Google map fragment whose geocoder is reached
 * by reflection and fed a prepared address, and a map click starts the lookup. With CN, it shows
 * an AMap view with a marker at the given point. When no address is found, a toast says so and
 * done asks for confirmation. With a point of 0,0, done shows an alert and the picker stays open.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.fragments.CustomLocationGoogleMapFragment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The point picker, opened as the chat screen opens it to send a location; it hands the point back. */
@RunWith(RobolectricTestRunner.class)
public class CustomLocationMapActivityTest extends LocationStandInSupport {

    /**
     * Builds the picker's launch intent with picking_location and mark set, the starting point,
     * the country and map_use. In these tests, us leads to the Google map fragment and CN to the
     * AMap view.
     */
    private static Intent pickIntent(String country, double lat, double lng) {
        return new Intent(RuntimeEnvironment.getApplication(), CustomLocationMapActivity.class)
                .putExtra("picking_location", true).putExtra("mark", true)
                .putExtra("lat", lat).putExtra("lng", lng)
                .putExtra("country", country).putExtra("map_use", "common_address");
    }

    @Test
    public void aPointPickedOnTheMapIsReturnedWithItsAddress() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "US");
        address.setAddressLine(1, "350 5th Ave, New York");
        address.setAddressLine(2, "NY 10118");
        CustomLocationMapActivity activity = Robolectric
                .buildActivity(CustomLocationMapActivity.class, pickIntent("us", 40.7, -74.0)).setup().get();
        // The Google map fragment is looked up by its tag.
        CustomLocationGoogleMapFragment map = (CustomLocationGoogleMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragmentGoogleMap");

        // The address the device's geocoder finds for the point.
        Geocoder geocoder = ReflectionHelpers.getField(map, "geocoder");
        // Each reverse lookup now returns this one address.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // Calling onMapClick directly sets the picked point, and that point is what comes back in
        // lat and lng.
        map.onMapClick(new LatLng(40.7484, -73.9857));
        TextView addressLabel = (TextView) map.getView().findViewById(R.id.address_label);
        // The label updates after the lookup, so it is polled.
        waitFor(() -> "350 5th Ave, New York".equals(addressLabel.getText().toString()));
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(40.7484, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-73.9857, result.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("350 5th Ave, New York", result.getStringExtra("address"));
    }

    @Test
    public void aOneLineAddressIsShownWhole() throws Exception {
        // A single address line is shown whole, unlike the three-line case, where only the middle
        // line is used.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "350 5th Ave, New York, NY 10118, USA");
        CustomLocationMapActivity activity = Robolectric
                .buildActivity(CustomLocationMapActivity.class, pickIntent("us", 40.7, -74.0)).setup().get();
        CustomLocationGoogleMapFragment map = (CustomLocationGoogleMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragmentGoogleMap");

        shadowOf((Geocoder) ReflectionHelpers.getField(map, "geocoder")).setFromLocation(Collections.singletonList(address));
        map.onMapClick(new LatLng(40.7484, -73.9857));
        TextView addressLabel = (TextView) map.getView().findViewById(R.id.address_label);
        waitFor(() -> "350 5th Ave, New York, NY 10118, USA".equals(addressLabel.getText().toString()));
    }

    @Test
    public void withoutAnAddressForThePointTheGivenPointIsStillReturned() throws Exception {
        // No address is prepared for this point, so the picker finds none.
        CustomLocationMapActivity activity = Robolectric
                .buildActivity(CustomLocationMapActivity.class, pickIntent("CN", 31.2304, 121.4737)).setup().get();

        // The AMap view carries a marker at the given point.
        List<Marker> markers = ((MapView) activity.findViewById(R.id.gaode_map_view)).getMap().getMapScreenMarkers();
        assertEquals(31.2304, markers.get(0).getPosition().latitude, 1e-4);
        String noAddress = activity.getString(R.string.cannot_get_address_from_geo);
        // A toast reports that no address could be found.
        waitFor(() -> noAddress.equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(activity).clickMenuItem(R.id.action_done);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.different_common_address_confirm), shadowOf(confirm).getMessage().toString());
        // The negative button accepts the point without an address; idling the looper lets the
        // dialog's handler finish the screen.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(121.4737, shadowOf(activity).getResultIntent().getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void doneWithNoPointAsksToPickOne() throws Exception {
        // A point of 0,0 counts as no point picked.
        CustomLocationMapActivity activity = Robolectric
                .buildActivity(CustomLocationMapActivity.class, pickIntent("CN", 0, 0)).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_done);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.map_choose_common_address), shadowOf(alert).getMessage().toString());
        // The picker stays open until a point is chosen.
        assertFalse(activity.isFinishing());
    }
}
