/*
 * Seeds two helps at the same spot, one posted by me and one by another account that also answered
 * mine, and signs me in nearby. It then opens the nearby helper map page and taps the assign text.
 * The child fragment swapped in under the tag "sub_map_fragment" must be AssignWorkFragment, and
 * its pager must hold exactly one page: a map fragment for my help.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;

import merchant.help.HelpInfo;
import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HelperEndpoints;
import standin.Store;

/** The nearby helper map page in assign mode (its start): one page per help of mine nearby, each a map of the help. */
@RunWith(RobolectricTestRunner.class)
public class AssignWorkFragmentTest extends LocationStandInSupport {

    @Test
    public void pagesThroughMyNearbyHelps() throws Exception {
        Store.Account me = newAccount("13900000271", 1);
        me.country = "cn";
        Store.Account other = newAccount("13900000272", null);
        JSONObject mine = HelperEndpoints.addHelp(service.store, me, 0, 101, "我的求助", 31.203, 121.4);
        HelperEndpoints.addHelp(service.store, other, 0, 101, "别人的求助", 31.203, 121.4);
        // The other account's answer is attached to my help.
        HelperEndpoints.addAnswer(service.store, other, mine, "我来");
        signIn(me);
        locateAt(31.2, 121.4);
        AppState.getInstance().initialize();

        NearbyHelperMapFragmentTest.Host host = Robolectric.buildActivity(NearbyHelperMapFragmentTest.Host.class).setup().get();
        NearbyHelperMapFragment page = new NearbyHelperMapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.getView().findViewById(R.id.assign_work_text).performClick();
        // Running the main looper's queued work lets the fragment change that the click posted
        // take effect before the child fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment assign = page.getChildFragmentManager().findFragmentByTag("sub_map_fragment");
        assertEquals(AssignWorkFragment.class, assign.getClass());
        ViewPager pager = (ViewPager) assign.getView().findViewById(R.id.assign_work_view_pager);
        // Only my help gets a page; the other account's help at the same spot does not, so the
        // count stays at 1.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        Fragment map = assign.getChildFragmentManager().getFragments().get(0);
        assertEquals(AssignWorkMapFragment.class, map.getClass());
        // Each map page gets its help as a serializable argument under the key "helper".
        assertEquals(mine.getString("help_id"), ((HelpInfo) map.getArguments().getSerializable("helper")).helpID);
    }
}
