/*
 * Puts a help 0.003° north of the signed-in user's located position into the service store and
 * initializes the app state. It then attaches the map page to a plain base-class screen and clicks
 * the page's acquire switch. The click must clear the assign flag and place the acquire child
 * under the tag sub_map_fragment, and that child's map must end up with more than one marker.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.amap.api.maps2d.MapView;
import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.activities.BaseActivity;

import merchant.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HelperEndpoints;
import standin.Store;

/** The old nearby helper map page (nothing in the app shows it): its switch puts the acquire or assign child in place. */
@RunWith(RobolectricTestRunner.class)
public class NearbyHelperMapFragmentTest extends LocationStandInSupport {

    /** A plain screen of the app's base class that holds the page. */
    public static class Host extends BaseActivity {
    }

    @Test
    public void acquireShowsTheNearbyHelpsOnTheMap() throws Exception {
        Store.Account owner = newAccount("13900000261", null);
        Store.Account me = newAccount("13900000262", 1);
        me.country = "cn";
        HelperEndpoints.addHelp(service.store, owner, 0, 101, "附近的求助", 31.203, 121.4);
        signIn(me);
        locateAt(31.2, 121.4);
        AppState.getInstance().initialize();

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        NearbyHelperMapFragment page = new NearbyHelperMapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.getView().findViewById(R.id.acquire_work_text).performClick();
        // The child is not in place when the click returns, so the main looper is drained before
        // the child is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!AppState.getInstance().isAssignWorkNow);
        Fragment child = page.getChildFragmentManager().findFragmentByTag("sub_map_fragment");
        assertEquals(AcquireWorkMapFragment.class, child.getClass());
        MapView map = (MapView) child.getView().findViewById(R.id.gaode_map_view);
        // The markers are polled for rather than counted once, since the map is filled after the
        // page is shown.
        waitFor(() -> map.getMap().getMapScreenMarkers().size() > 1);
    }
}
