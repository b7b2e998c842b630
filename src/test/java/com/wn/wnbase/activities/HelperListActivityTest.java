/*
 * Drives HelperListActivity under Robolectric with no intent extras and checks which fragment
 * fills the first pager page and what its list shows. Each test seeds accounts, a shop and helps
 * into service.store through ShopSetupLogIn and HelperEndpoints. It then logs in, calls AppState
 * initialize and sets isAssignWorkNow before the activity is built. With the flag false the first
 * page is MyHelperAnswersFragment; with it true, MyHelpersFragment. The list is read through the
 * PullToRefreshListView's inner ListView once it holds one data row.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.MyHelperAnswersFragment;
import com.wn.wnbase.fragments.MyHelpersFragment;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HelperEndpoints;
import standin.Store;

/** The helper list as the nearby helper map opens it (no extras): its first tab lists the helps I answered (acquire mode) or posted (assign mode). */
@RunWith(RobolectricTestRunner.class)
public class HelperListActivityTest extends StandInSupport {

    @Test
    public void listsTheHelpsIAnswered() throws Exception {
        // The owner posts both helps and me answers one; only me gets a shop, and it uses the same
        // 101 that is passed to addHelp.
        Store.Account owner = ShopSetupLogIn.account(service, "13900000241");
        Store.Account me = ShopSetupLogIn.account(service, "13900000242");
        ShopSetupLogIn.shop(service, me, "水果店", 101);
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我搬家", 31.2, 121.4);
        HelperEndpoints.addHelp(service.store, owner, 0, 101, "没人回答的", 31.2, 121.4);
        HelperEndpoints.addAnswer(service.store, me, help, "我来搬");
        // This changes the JSONObject that addHelp returned, after the answer was added; the adopt
        // icon asserted at the end depends on these two fields.
        help.put("help_status", 2).put("help_accept_account_id", me.id);  // my answer is adopted
        ShopSetupLogIn.logIn("13900000242");
        AppState.getInstance().initialize();
        // The flag is set after initialize and before the activity is built, and both tests keep
        // that order.
        AppState.getInstance().isAssignWorkNow = false;  // the nearby map's acquire switch

        HelperListActivity activity = Robolectric.buildActivity(HelperListActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.helper_list_pager);
        // The pager has two pages; only the first is checked here.
        assertEquals(2, pager.getAdapter().getCount());
        // Taking getFragments().get(0) assumes the first page's fragment is the first one the
        // manager added.
        Fragment first = activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(MyHelperAnswersFragment.class, first.getClass());
        ListView list = ((PullToRefreshListView) first.getView().findViewById(R.id.helper_list)).getRefreshableView();
        // Only data rows count: with one header, one help and one footer the adapter reports 3,
        // and 3 - 1 - 1 = 1.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        // The first data row sits right after the headers; getView builds a fresh row because no
        // convertView is passed.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("帮我搬家", ((TextView) row.findViewById(R.id.helper_content)).getText().toString());
        // Draining the main looper runs posted layout work, so the list's attached rows exist
        // before the adopt icon is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // findViewById on the list searches its attached rows, so this asserts that the row on
        // screen shows the adoption mark.
        assertOnScreen(list.findViewById(R.id.adopt_icon));
    }

    @Test
    public void listsMyHelpsInAssignMode() throws Exception {
        Store.Account me = ShopSetupLogIn.account(service, "13900000243");
        ShopSetupLogIn.shop(service, me, "水果店", 101);
        // Only the status is set to adopted here, with no accept account, unlike the acquire-mode
        // test.
        HelperEndpoints.addHelp(service.store, me, 0, 101, "帮我找车", 31.2, 121.4).put("help_status", 2);  // an answer is adopted
        // A help posted by another account, which my list must leave out, so the count stays at
        // one.
        HelperEndpoints.addHelp(service.store, ShopSetupLogIn.account(service, "13900000244"), 0, 101, "别人的", 31.2, 121.4);
        ShopSetupLogIn.logIn("13900000243");
        AppState.getInstance().initialize();
        // Setting the flag to true selects MyHelpersFragment as the first page instead of the
        // answers list.
        AppState.getInstance().isAssignWorkNow = true;

        HelperListActivity activity = Robolectric.buildActivity(HelperListActivity.class).setup().get();
        Fragment first = activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(MyHelpersFragment.class, first.getClass());
        ListView list = ((PullToRefreshListView) first.getView().findViewById(R.id.helper_list)).getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("帮我找车", ((TextView) row.findViewById(R.id.helper_content)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(list.findViewById(R.id.adopt_icon));
    }
}
