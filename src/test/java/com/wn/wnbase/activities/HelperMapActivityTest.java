/*
 * Walks from HelperDetailListActivity to HelperMapActivity the way a user would and checks that
 * the map gets markers. The test seeds a help with one answer, signs in as the help's owner and
 * sets the device location. It then builds the detail list for the help's id and clicks the
 * address container in the help's row. The map activity is built from the exact intent that click
 * started, so it reads whatever extras the detail list put on it.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps2d.MapView;
import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HelperEndpoints;
import standin.Store;

/** The map of one help, opened from the help's address in its detail list: the help and its answers as markers. */
@RunWith(RobolectricTestRunner.class)
public class HelperMapActivityTest extends LocationStandInSupport {

    @Test
    public void showsTheHelpAndItsAnswersOnTheMap() throws Exception {
        // newAccount, signIn and locateAt are inherited from LocationStandInSupport; both the
        // owner and the help's address get the country cn before anything is served.
        Store.Account owner = newAccount("13900000281", null);
        owner.country = "cn";
        Store.Account helper = newAccount("13900000282", null);
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        help.getJSONObject("help_content").getJSONObject("help_addr").put("country", "cn");
        HelperEndpoints.addAnswer(service.store, helper, help, "我可以去取");
        signIn(owner);
        locateAt(31.2, 121.4);

        // The detail list is keyed by the integer help_id that addHelp assigned.
        Intent detail = new Intent().putExtra("helper_id", help.getInt("help_id"));
        HelperDetailListActivity list = Robolectric.buildActivity(HelperDetailListActivity.class, detail).setup().get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.helper_list)).getRefreshableView();
        // Two data rows: the help itself at the first position, then its one answer.
        waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        View post = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // The row is built by getView outside the list, but its click listener still runs and
        // starts the next activity, which the shadow records.
        post.findViewById(R.id.helper_address_container).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(HelperMapActivity.class.getName(), intent.getComponent().getClassName());

        // Idling after setup lets the map's posted work run before the markers are counted.
        HelperMapActivity activity = Robolectric.buildActivity(HelperMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) activity.findViewById(R.id.gaode_map_view);
        // At least two markers are required, one for the help and one for its answer.
        waitFor(() -> map.getMap().getMapScreenMarkers().size() >= 2);
    }
}
