/*
 * Checks the shop's member list, built from the customers who followed the shop: alphabetical
 * order, pictures, the letter side bar, text filtering, opening a member's profile, starting a
 * chat, and the failure toast. setUp creates the merchant and the shop and has three customers
 * follow it, each through the app's EntityManager call while signed in as that customer. Only then
 * does it sign the merchant back in. open waits until all three members are in the adapter, so
 * every test starts from a loaded list. members unwraps the header adapter that the
 * pull-to-refresh list adds, so positions count members only.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merchant.member.EntityMember;
import merchant.task.TaskController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** The shop's members (the customers who followed it) from the stand-in: sorted with their pictures, side bar, filter, member chat. */
@RunWith(RobolectricTestRunner.class)
public class EntityMemberActivityTest extends StandInSupport {

    /**
     * Both fields are set again by setUp before each test: the merchant whose shop is listed, and
     * that shop's id, which follows() uses.
     */
    private Store.Account merchant;
    private int shopId;

    @Before
    public void setUp() throws Exception {
        merchant = ShopSetupLogIn.account(service, "13900000031");
        shopId = ShopSetupLogIn.shop(service, merchant, "水果店", 101).getInt("entity_id");
        // The customers follow in the order 张三, 李四, Amy, which differs from the sorted order Amy,
        // 李四, 张三 asserted later, so the list has to sort rather than keep arrival order.
        follows("13900000032", "张三");
        follows("13900000033", "李四");
        follows("13900000034", "Amy");
        // The merchant signs in last because each follows() call has switched the login to a
        // customer.
        ShopSetupLogIn.logIn("13900000031");
    }

    /** A customer follows the shop through the app's own call. */
    private void follows(String phone, String name) throws Exception {
        // The name is set on the service's account, so it is the name the member list shows.
        ShopSetupLogIn.account(service, phone).userName = name;
        ShopSetupLogIn.logIn(phone);
        // reply stays null until a callback fires, so the wait below ends on either outcome:
        // onResult stores the success flag and onFailure stores false.
        final Object[] reply = new Object[1];
        HttpDataManager.HttpCallback listener = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                reply[0] = success;
            }

            public void onFailure(String tag, int code) {
                reply[0] = false;
            }

            public void onStart(String tag) {
            }
        };
        new EntityManager(new TaskController()).followEntity(shopId, com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(listener));
        waitFor(() -> reply[0] != null);
        assertEquals(true, reply[0]);
    }

    private static ListAdapter members(EntityMemberActivity activity) {
        ListAdapter adapter = ((PullToRefreshListView) activity.findViewById(R.id.entity_members_list)).getRefreshableView().getAdapter();
        // When a ListView has header or footer views it wraps its adapter in a
        // HeaderViewListAdapter whose positions include those views; unwrapping gives positions
        // that start at the first member.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static List<String> names(EntityMemberActivity activity) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = members(activity);
        // A null adapter counts as no members, so polling before the list is set up returns an
        // empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((EntityMember) adapter.getItem(i)).entityMemberUserName);
        }
        return names;
    }

    private static EntityMemberActivity open(Intent intent) throws Exception {
        EntityMemberActivity activity = Robolectric.buildActivity(EntityMemberActivity.class, intent).setup().get();
        // Three is the number of customers who follow the shop in setUp.
        waitFor(() -> names(activity).size() == 3);
        return activity;
    }

    @Test
    public void listsTheFollowersSortedWithSideBarAndFilter() throws Exception {
        // Only Amy is given a served picture, and it is set before the list opens so the first
        // load includes it.
        service.store.byPhone.get("13900000034").avatarName = servedPicture("amy.jpg");
        EntityMemberActivity activity = open(new Intent());
        assertEquals(Arrays.asList("Amy", "李四", "张三"), names(activity));
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.entity_members_list)).getRefreshableView();
        assertLoadedPicture(list, R.id.avatar_image);

        View sideBar = activity.findViewById(R.id.sidrbar);
        // y is the middle of band index 11 when the side bar's height is split into 27 equal
        // bands, which is the band the side bar maps to L.
        float y = sideBar.getHeight() * 11.5f / 27; // "L"
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is used: the side bar picks the letter from the touch's y and shows
        // it in the dialog view.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        assertEquals("L", ((TextView) activity.findViewById(R.id.dialog)).getText().toString());
        // L selects 李四, member index 1; the header views are added because the selected position
        // counts them.
        assertEquals(1 + list.getHeaderViewsCount(), list.getSelectedItemPosition());

        ((EditText) activity.findViewById(R.id.filter_edit)).setText("li");
        // "li" keeps only 李四, so the filter matches Latin letters against a Chinese name, as the
        // side bar's L did.
        assertEquals(Arrays.asList("李四"), names(activity));
    }

    @Test
    public void aTapOpensTheMembersProfile() throws Exception {
        EntityMemberActivity activity = open(new Intent());
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.entity_members_list)).getRefreshableView();
        // Member index 2 is 张三, last in sorted order and the account of 13900000032; the header
        // views are added to reach that row.
        list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(service.store.byPhone.get("13900000032").id, profile.getIntExtra("account_id", 0));
        assertEquals(true, profile.getBooleanExtra("member_query", false));
    }

    @Test
    public void startsAMemberChat() throws Exception {
        // With this function extra, tapping a row asks to start a chat instead of opening the
        // member's profile.
        EntityMemberActivity activity = open(new Intent().putExtra("function", "create_new_chat_session"));
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.entity_members_list)).getRefreshableView();
        // Taps member index 0, Amy, and then confirms the dialog with its positive button.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained so any work queued by the confirmation runs before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(merchant.id, chat.getIntExtra("local_account_id", 0));
        assertEquals(service.store.byPhone.get("13900000034").id, chat.getIntExtra("remote_account_id", 0));
        assertEquals("Amy", chat.getStringExtra("remote_name"));
        // Once the chat is started, the member list finishes.
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void aFailedQueryIsToldToTheUser() throws Exception {
        service.store.byToken.clear(); // the shop's session has ended at the service
        Robolectric.buildActivity(EntityMemberActivity.class, new Intent()).setup();
        // Any toast ends the wait; the text is checked afterwards, so a wrong message fails the
        // assertion instead of making the wait time out.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_members_failure), ShadowToast.getTextOfLatestToast());
    }
}
