/*
 * Opens one help by its helper_id extra and checks the list the screen builds: the help as the
 * first row and each answer after it. The tests cover names and content, a shop poster's label,
 * images in recycled rows, and the owner's reward and assign actions. Each test puts accounts, the
 * help and its answers straight into the service store through HelperEndpoints, signs in, builds
 * the screen and waits on rows() until the expected count has loaded. rows and row work in data
 * positions by subtracting or adding the list's header views, so in these tests index 0 is the
 * help itself.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HelperEndpoints;
import standin.Store;

/** One help with its answers from the stand-in, opened by its id as the notifications list opens it. */
@RunWith(RobolectricTestRunner.class)
public class HelperDetailListActivityTest extends StandInSupport {

    @Test
    public void showsTheHelpAndItsAnswers() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13900000221");
        Store.Account helper = ShopSetupLogIn.account(service, "13900000222");
        helper.userName = "小王";
        // The owner and the answerer are different accounts, and 0 stands where the shop test
        // below passes a shop's entity_id.
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        HelperEndpoints.addAnswer(service.store, helper, help, "我可以去取");
        ShopSetupLogIn.logIn("13900000221");

        Intent intent = new Intent().putExtra("helper_id", help.getInt("help_id"));
        HelperDetailListActivity activity = Robolectric.buildActivity(HelperDetailListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.helper_list)).getRefreshableView();
        // Two rows: the help and its one answer.
        waitFor(() -> rows(list) == 2);

        View post = row(list, 0);
        assertEquals("帮我取快递", ((TextView) post.findViewById(R.id.helper_content)).getText().toString());
        View answer = row(list, 1);
        assertEquals("小王", ((TextView) answer.findViewById(R.id.user_name)).getText().toString());
        assertEquals("我可以去取", ((TextView) answer.findViewById(R.id.reply_content)).getText().toString());
    }

    @Test
    public void aShopsHelpShowsTheShopAsItsPoster() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13900000228");
        JSONObject shop = ShopSetupLogIn.shop(service, owner, "老王家政", 301);
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, shop.getInt("entity_id"), 101, "帮我取快递", 31.2, 121.4);
        // The viewer is a different account from the owner, so the shop label comes from the help
        // and not from the signed-in user.
        ShopSetupLogIn.account(service, "13900000229");
        ShopSetupLogIn.logIn("13900000229");

        Intent intent = new Intent().putExtra("helper_id", help.getInt("help_id"));
        HelperDetailListActivity activity = Robolectric.buildActivity(HelperDetailListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.helper_list)).getRefreshableView();
        waitFor(() -> rows(list) == 1);
        // The poster appears as the shop's name followed by (商), not as the owner account's name.
        assertEquals("老王家政(商)", ((TextView) row(list, 0).findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void theOwnerRewardsAnAnswer() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13900000224");
        Store.Account helper = ShopSetupLogIn.account(service, "13900000225");
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        JSONObject answer = HelperEndpoints.addAnswer(service.store, helper, help, "我可以去取");
        ShopSetupLogIn.logIn("13900000224");

        Intent intent = new Intent().putExtra("helper_id", help.getInt("help_id"));
        HelperDetailListActivity activity = Robolectric.buildActivity(HelperDetailListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.helper_list)).getRefreshableView();
        waitFor(() -> rows(list) == 2);
        // With the owner signed in, tapping the answer row's finish button opens a dialog that is
        // confirmed through button2.
        row(list, 1).findViewById(R.id.finish_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // The wait polls the same help JSON object that addHelp returned, which is the one the
        // service's endpoint changes.
        waitFor(() -> help.getInt("help_status") == 3);

        // Rewarding marks the answer as thanked and records the answerer's account as the help's
        // accepted one.
        assertEquals(1, answer.getInt("answer_thank_flag"));
        assertEquals(helper.id, help.getInt("help_accept_account_id"));
    }

    @Test
    public void theOwnerAssignsTheHelpToAnAnswer() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13900000226");
        Store.Account helper = ShopSetupLogIn.account(service, "13900000227");
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        JSONObject answer = HelperEndpoints.addAnswer(service.store, helper, help, "我可以去取");
        ShopSetupLogIn.logIn("13900000226");

        Intent intent = new Intent().putExtra("helper_id", help.getInt("help_id"));
        HelperDetailListActivity activity = Robolectric.buildActivity(HelperDetailListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.helper_list)).getRefreshableView();
        waitFor(() -> rows(list) == 2);
        row(list, 1).findViewById(R.id.assign_button).performClick();
        // Assigning needs no confirmation dialog, unlike rewarding.
        waitFor(() -> help.getInt("help_status") == 2);

        // The assigned answer gets answer_is_accept set to 1.
        assertEquals(1, answer.getInt("answer_is_accept"));
    }

    @Test
    public void aRecycledAnswerRowShowsTheImagesOfItsNewAnswer() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13900000265");
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        HelperEndpoints.addAnswer(service.store, ShopSetupLogIn.account(service, "13900000266"), help, "我可以去取");
        // The second answer gets one image by adding an images array to its answer_content after
        // the answer is stored.
        HelperEndpoints.addAnswer(service.store, ShopSetupLogIn.account(service, "13900000267"), help, "看图")
                .getJSONObject("answer_content").put("images", new JSONArray().put("a.jpg"));
        ShopSetupLogIn.logIn("13900000265");

        Intent intent = new Intent().putExtra("helper_id", help.getInt("help_id"));
        HelperDetailListActivity activity = Robolectric.buildActivity(HelperDetailListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.helper_list)).getRefreshableView();
        waitFor(() -> rows(list) == 3);
        // The row of the answer without images is handed back for the answer with one.
        View recycled = list.getAdapter().getView(2 + list.getHeaderViewsCount(), row(list, 1), list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.work_images).getVisibility());
    }

    @Test
    public void anUnknownHelpIsReported() throws Exception {
        ShopSetupLogIn.account(service, "13900000223");
        ShopSetupLogIn.logIn("13900000223");

        // No help with id 999 is created in this test, so the service cannot find it.
        Intent intent = new Intent().putExtra("helper_id", 999);
        Robolectric.buildActivity(HelperDetailListActivity.class, intent).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("求助不存在", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts data rows: the adapter's count minus the header and footer views that the
     * pull-to-refresh list adds.
     */
    private static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Builds the view for data row index, shifted past the headers; passing null as convertView
     * gives a fresh view instead of a reused one.
     */
    private static View row(ListView list, int index) {
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }
}
