/*
 * Tests the city picker built with the name list CityLoader gives for a country code, as the
 * address editor passes it. A preset city is listed first, and a tapped city is returned in the
 * result intent when the done item is pressed; pressing done without a choice only shows a toast.
 * The GPS line depends on a reverse-geocoding lookup that fails here, so it settles on the
 * unknown-address text.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.widgets.sortlistview.SortModel;

import merchant.common.CityLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The city picker, opened as the address editor opens it: the country's cities and the current choice. */
@RunWith(RobolectricTestRunner.class)
public class SelectionCityActivityTest extends LocationStandInSupport {

    private static Intent cityIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // The picker gets its cities only through the name_array extra.
        return new Intent(app, SelectionCityActivity.class).putExtra("name_array", CityLoader.loadCityNames(app, "cn"));
    }

    @Test
    public void returnsTheCityPickedFromTheList() throws Exception {
        SelectionCityActivity activity = Robolectric
                .buildActivity(SelectionCityActivity.class, cityIntent().putExtra("selected_city", "北京")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.country_lvcountry);
        // The loaded list yields five entries, and the preset city sits at position 0.
        assertEquals(5, list.getCount());
        assertOnScreen(list);
        assertEquals("北京", ((SortModel) list.getItemAtPosition(0)).getName());
        // The tapped city's position is found by name rather than fixed, so the order past the
        // first row doesn't matter; -1 remains only if the name is missing.
        int hangzhou = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("杭州".equals(((SortModel) list.getItemAtPosition(i)).getName())) {
                hangzhou = i;
            }
        }

        shadowOf(list).performItemClick(hangzhou);
        // Done returns the tapped city under selected_name, not the preset one.
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("杭州", shadowOf(activity).getResultIntent().getStringExtra("selected_name"));
    }

    @Test
    public void aCountryWithoutCitiesListsNoneAfterChina() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Loading China first means the US load follows an earlier load, and it still yields no
        // cities.
        cityIntent();
        Intent intent = new Intent(app, SelectionCityActivity.class).putExtra("name_array", CityLoader.loadCityNames(app, "us"));
        SelectionCityActivity activity = Robolectric.buildActivity(SelectionCityActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.country_lvcountry)).getCount());
    }

    @Test
    public void withNoCityChosenDoneAsksForOne() throws Exception {
        SelectionCityActivity activity = Robolectric.buildActivity(SelectionCityActivity.class, cityIntent()).setup().get();

        // With no preset and no tap, done is refused.
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertEquals(activity.getString(R.string.please_select_city), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Amap's address service can't be reached here, so the GPS city stays unknown.
        TextView gpsCity = (TextView) activity.findViewById(R.id.gps_city_label);
        String unknown = activity.getString(R.string.cannot_get_address_from_geo);
        // The label changes asynchronously once the lookup fails, hence the wait.
        waitFor(() -> unknown.equals(gpsCity.getText().toString()));
        // With no GPS city, tapping the GPS line chooses nothing, and its mark stays hidden.
        gpsCity.performClick();
        // The mark stays GONE because there is no GPS city to choose.
        assertEquals(View.GONE, activity.findViewById(R.id.gps_city_selected).getVisibility());
    }
}
