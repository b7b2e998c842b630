/*
 * Creates two helps for another account, one 0.003° and one 0.05° north of where the device is
 * placed, and clears the assign flag so the list runs in acquire mode. It then opens the helper
 * list screen and finds its NewPublishHelperFragment among the attached fragments. It waits until
 * the list holds exactly one row, not counting header and footer rows, and checks that row's text
 * and distance.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.activities.HelperListActivity;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HelperEndpoints;
import standin.Store;

/** The helper list's second tab in acquire mode: the open helps within 1 km of the device. */
@RunWith(RobolectricTestRunner.class)
public class NewPublishHelperFragmentTest extends LocationStandInSupport {

    @Test
    public void listsTheNewestHelpsNearby() throws Exception {
        Store.Account owner = newAccount("13900000251", null);
        Store.Account me = newAccount("13900000252", 1);
        HelperEndpoints.addHelp(service.store, owner, 0, 101, "附近的求助", 31.203, 121.4);
        HelperEndpoints.addHelp(service.store, owner, 0, 101, "太远的求助", 31.25, 121.4);
        signIn(me);
        locateAt(31.2, 121.4);
        AppState.getInstance().initialize();
        AppState.getInstance().isAssignWorkNow = false;  // the nearby map's acquire switch

        HelperListActivity activity = Robolectric.buildActivity(HelperListActivity.class).setup().get();
        Fragment tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            tab = f instanceof NewPublishHelperFragment ? f : tab;
        }
        ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.helper_list)).getRefreshableView();
        // Header and footer rows are counted by a ListView's adapter, so they are subtracted. Only
        // the nearer help should remain, since the other lies about 0.05 × 111.2 ≈ 5.6 km away.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("附近的求助", ((TextView) row.findViewById(R.id.helper_content)).getText().toString());
        // 0.003° of latitude at an unchanged longitude is about 0.003 × 111.2 km ≈ 333.6 m, shown
        // rounded as 334m.
        assertEquals("334m", ((TextView) row.findViewById(R.id.distance_caption)).getText().toString());
    }
}
