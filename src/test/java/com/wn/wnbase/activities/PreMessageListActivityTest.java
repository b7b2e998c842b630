/*
 * Checks PreMessageListActivity and gives the other pre-message tests their helpers. call, create
 * and query drive PreMessageManager directly and wait for its callback; stored reads the shop's
 * rows from the service; page, rows and adapter reach the visible list. Each test signs in, saves
 * one image-text and one cash pre-message, and opens the list, whose first tab shows only the
 * image-text one. The tests then check that row, the view-then-edit path through
 * ImageTextMessageActivity, and deletion in select mode.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.PreMessageListFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.List;

import merchant.premsg.PreMessage;
import merchant.premsg.PreMessageList;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MessageEndpoints;

/** The shop's pre-messages (templates of public messages) as the Me tab opens them: list, open, delete. */
@RunWith(RobolectricTestRunner.class)
public class PreMessageListActivityTest extends StandInSupport {

    /** Waits for the answer of one PreMessageManager call; answers the listener's result. */
    static Object call(java.util.function.Consumer<WeakReference<HttpDataManager.HttpCallback>> request) throws Exception {
        // reply[0] is the success flag and reply[1] the response. reply[0] stays null until a
        // callback runs, which is what the wait watches; onResult stores the response before
        // setting the flag.
        final Object[] reply = new Object[2];
        HttpDataManager.HttpCallback callback = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                reply[1] = response;
                reply[0] = success;
            }

            // A failure sets the flag to false, which ends the wait and then fails the assertTrue
            // below.
            public void onFailure(String tag, int code) {
                reply[0] = false;
            }

            public void onStart(String tag) {
            }
        };
        // The manager takes the callback as a WeakReference, obtained through held. The local
        // callback variable keeps the listener strongly reachable while the wait runs.
        request.accept(com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(callback));
        waitFor(() -> reply[0] != null);
        assertTrue((Boolean) reply[0]);
        return reply[1];
    }

    /** Saves a pre-message through the app's manager, as the editors do. */
    static void create(int shopId, String type, JSONObject content) throws Exception {
        // Each call builds a fresh manager and TaskController, and the content is sent as JSON
        // text.
        call(cb -> new PreMessageManager(new TaskController()).createPreMessage(shopId, type, content.toString(), cb));
    }

    /** The shop's pre-messages of the type as the app reads them. */
    static List<PreMessage> query(int shopId, String type) throws Exception {
        // Asks for the type in "desc" order with paging arguments 0 and 10. The response arrives
        // as a PreMessageList.
        return ((PreMessageList) call(cb -> new PreMessageManager(new TaskController())
                .queryPreMessages(shopId, type, "desc", 0, 10, cb))).getMessageList();
    }

    static List<JSONObject> stored(int shopId) {
        // These are the shop's raw JSON rows as the service holds them. The refused-form test
        // expects null for a shop that has saved nothing.
        return MessageEndpoints.of(service.store).preMessages.get(shopId);
    }

    static PreMessageListFragment page(BaseActivity screen) {
        // The activity holds several fragments, and only the resumed one is the visible tab. The
        // method returns null while none is resumed, which the callers' waits allow for.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreMessageListFragment && fragment.isResumed()) {
                return (PreMessageListFragment) fragment;
            }
        }
        return null;
    }

    static ListView rows(Fragment page) {
        // The page's list is a PullToRefreshListView, and its refreshable view is the plain
        // ListView that holds the rows.
        return ((PullToRefreshListView) page.getView().findViewById(R.id.pre_messages_list)).getRefreshableView();
    }

    static ListAdapter adapter(ListView list) {
        // The ListView wraps the page's adapter in a HeaderViewListAdapter. Unwrapping it makes
        // counts and getView positions exclude the header. The method returns null before the page
        // has set an adapter.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private PreMessageListActivity openWithOne(String phone) throws Exception {
        int shopId = PublicMessageListActivityTest.signIn(phone);
        // Both types are saved, but only pic_text belongs to the first tab, so the wait below
        // expects a count of 1.
        create(shopId, "pic_text", new JSONObject().put("title", "开业大吉").put("content", "全场九折").put("summary", "").put("link", ""));
        create(shopId, "cash", new JSONObject().put("title", "十元代金券").put("content", "满100可用").put("summary", "10元")
                .put("template_type", "red"));
        PreMessageListActivity screen = Robolectric.buildActivity(PreMessageListActivity.class, new Intent()).setup().get();
        // Waits until the resumed page exists, its adapter is set and its single row has loaded.
        waitFor(() -> page(screen) != null && adapter(rows(page(screen))) != null && adapter(rows(page(screen))).getCount() == 1);
        return screen;
    }

    @Test
    public void showsTheImageTextPreMessagesOfTheFirstTab() throws Exception {
        PreMessageListActivity screen = openWithOne("13800000101");

        ListView list = rows(page(screen));
        // getView with a null convertView builds a fresh row view for position 0.
        assertEquals("开业大吉", ((TextView) adapter(list).getView(0, null, list).findViewById(R.id.pre_message_title)).getText().toString());
    }

    @Test
    public void aPreMessageOpensForViewingAndThenForEditing() throws Exception {
        PreMessageListActivity screen = openWithOne("13800000102");
        ListView list = rows(page(screen));

        // Position 1 is the first row, after the list's header.
        list.performItemClick(null, 1, 0);
        Intent view = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImageTextMessageActivity.class.getName(), view.getComponent().getClassName());

        ImageTextMessageActivity viewer = Robolectric.buildActivity(ImageTextMessageActivity.class, view).setup().get();
        assertEquals("开业大吉", ((TextView) viewer.findViewById(R.id.message_title)).getText().toString());
        // Choosing edit in the viewer sets its result. Handing that result to the list makes the
        // list start the editor with the type and the message.
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        shadowOf(screen).receiveResult(view, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreMessageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("pic_text", edit.getStringExtra("message_type"));
        assertEquals("开业大吉", ((PreMessage) edit.getSerializableExtra("message")).getMessageTitle());
    }

    @Test
    public void deletesTheSelectedPreMessageOnTheService() throws Exception {
        PreMessageListActivity screen = openWithOne("13800000103");
        int shopId = merchant.session.AppState.getInstance().getEntity().getEntity_id();
        ListView list = rows(page(screen));

        // The delete menu item opens selection; a view with the same id then deletes the checked
        // rows once the dialog is confirmed.
        shadowOf(screen).clickMenuItem(R.id.delete_button);
        // Marks row 0, the image-text pre-message, as selected.
        adapter(list).getView(0, null, list).findViewById(R.id.select_input_box).performClick();
        screen.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The delete must show in both places: only the cash row stays stored, and the first tab's
        // list is empty.
        waitFor(() -> stored(shopId).size() == 1 && adapter(list).getCount() == 0);
        assertEquals("cash", stored(shopId).get(0).getString("message_type"));
    }
}
