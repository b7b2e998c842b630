/*
 * Drives PublicMessageListActivity under Robolectric against the service's store. Helpers sign a
 * shop owner in, send messages through PublicMessageManager2, open the screen with the extras the
 * entity panel passes, and read rows through the unwrapped list adapter. Each test first seeds
 * messages (or removes the shop), then opens the screen. It then polls with waitFor until the
 * asynchronous load has filled the adapter, since the rows only appear after the manager's
 * callback. Other test classes call signIn, content, send, open and tapped, so their behaviour
 * must stay stable. stored reads the service's own per-shop list, so a deletion can be checked on
 * the service as well as on the screen.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PublicMessageManager2;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.List;

import merchant.message2.BaseMessageView;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ShopPageEndpoints;

/** The shop's public messages as the My Business tab opens them: list, compose, delete. */
@RunWith(RobolectricTestRunner.class)
public class PublicMessageListActivityTest extends StandInSupport {

    /** Signs a shop owner in through the app's log-in; answers the shop's id. */
    static int signIn(String phone) throws Exception {
        // The account and its shop are created in the service's store before logging in with the
        // same phone, so the session belongs to an account that owns the shop; entity_id from the
        // created shop JSON is the id every later call uses.
        int shopId = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101).getInt("entity_id");
        ShopSetupLogIn.logIn(phone);
        return shopId;
    }

    static String content(String title, String body) throws Exception {
        // Builds the message_content string the composer sends, with empty summary and link and an
        // empty images array; callers add fields such as template_type by parsing the result back
        // into a JSONObject.
        return new JSONObject().put("title", title).put("content", body).put("summary", "").put("link", "")
                .put("images", new JSONArray()).toString();
    }

    /** Sends a public message through the app's manager, as the composer does. */
    static void send(int shopId, String type, String content) throws Exception {
        // A one-slot array lets the anonymous callback record the outcome; null means no answer
        // yet, so the waitFor below polls until onResult or onFailure has run.
        final Boolean[] done = new Boolean[1];
        HttpDataManager.HttpCallback callback = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                done[0] = success;
            }

            public void onFailure(String tag, int code) {
                done[0] = false;
            }

            public void onStart(String tag) {
            }
        };
        new PublicMessageManager2(new TaskController()).createPublicMessage(shopId, type, content, 0,
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(callback));
        waitFor(() -> done[0] != null);
        // Fails the calling test when the service rejects the message, so no test goes on to open
        // a list that lacks it.
        assertTrue(done[0]);
    }

    /** Opened as EntityInfoFragment's public message panel opens it. */
    static PublicMessageListActivity open(int shopId) {
        // These are the extras the entity panel passes; show_create_menu is set so the compose
        // test has the create menu item to click.
        Intent intent = new Intent().putExtra("entity_id", shopId).putExtra("show_create_menu", true);
        return Robolectric.buildActivity(PublicMessageListActivity.class, intent).setup().get();
    }

    static ListView rows(Activity screen) {
        // The pull-to-refresh widget wraps a plain ListView, and rows are read from that inner
        // view.
        return ((PullToRefreshListView) screen.findViewById(R.id.public_messages_list)).getRefreshableView();
    }

    /** The list's own adapter, without the pull-to-refresh header and footer rows. */
    static ListAdapter adapter(ListView list) {
        // Null until the screen sets an adapter; after that, the cast relies on the list wrapping
        // its adapter for the header and footer rows, so getCount counts messages only, e.g. 2
        // after two sends.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static List<JSONObject> stored(int shopId) {
        // Reads the service's store directly, without the app, so a test can confirm that a
        // deletion reached the service.
        return ShopPageEndpoints.of(service.store).publicMessages.get(shopId);
    }

    /** A shop's one public message, tapped in the list: answers the Intent of the screen it opens. */
    static Intent tapped(String phone, String type, JSONObject content) throws Exception {
        int shopId = signIn(phone);
        send(shopId, type, content.toString());
        PublicMessageListActivity screen = open(shopId);
        ListView list = rows(screen);
        // Exactly one row is awaited so the tap at position 0 hits the message just sent;
        // Robolectric records the detail activity the click starts instead of launching it.
        waitFor(() -> adapter(list) != null && adapter(list).getCount() == 1);
        adapter(list).getView(0, null, list).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsTheShopsMessagesFromTheService() throws Exception {
        int shopId = signIn("13800000001");
        send(shopId, "pic_text", content("新到荔枝", "今天到货"));
        // The cash message reuses content() and adds template_type red; the assertion below
        // expects the first-sent pic_text message in row 0, so the order of these two sends
        // matters.
        send(shopId, "cash", new JSONObject(content("十元代金券", "满100可用")).put("template_type", "red").toString());

        PublicMessageListActivity screen = open(shopId);

        ListView list = rows(screen);
        waitFor(() -> adapter(list) != null && adapter(list).getCount() == 2);
        BaseMessageView first = (BaseMessageView) adapter(list).getView(0, null, list);
        assertEquals("新到荔枝", ((TextView) first.findViewById(R.id.message_title)).getText().toString());
    }

    @Test
    public void composingOpensTheImageTextComposerAndTheSentMessageShows() throws Exception {
        int shopId = signIn("13800000002");
        PublicMessageListActivity screen = open(shopId);
        // The first load is awaited so the menu click reaches a screen whose list is ready.
        waitFor(() -> adapter(rows(screen)) != null);

        shadowOf(screen).clickMenuItem(R.id.menu_create_new_msg);
        // The create menu opens a popup whose first child is the image-text choice, which starts
        // the composer for a result.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        Intent compose = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImageTextEditMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("edit_public_message", compose.getStringExtra("function"));

        // What the composer sends (ImageTextEditMessageActivityTest), then its OK back to the list.
        send(shopId, "pic_text", content("周末特价", "苹果八折"));
        // Returning RESULT_OK to the list makes it reload; the waitFor then sees the one message
        // sent just above.
        shadowOf(screen).receiveResult(compose, Activity.RESULT_OK, new Intent());
        ListView list = rows(screen);
        waitFor(() -> adapter(list).getCount() == 1);
        BaseMessageView row = (BaseMessageView) adapter(list).getView(0, null, list);
        assertEquals("周末特价", ((TextView) row.findViewById(R.id.message_title)).getText().toString());
    }

    @Test
    public void deletesTheSelectedMessageOnTheService() throws Exception {
        int shopId = signIn("13800000003");
        send(shopId, "pic_text", content("旧消息", "过期了"));
        PublicMessageListActivity screen = open(shopId);
        ListView list = rows(screen);
        waitFor(() -> adapter(list) != null && adapter(list).getCount() == 1);

        // Delete mode is turned on first so the badge click on the row selects it; the delete
        // button and the dialog's positive button then confirm.
        shadowOf(screen).clickMenuItem(R.id.delete_button);
        BaseMessageView row = (BaseMessageView) adapter(list).getView(0, null, list);
        row.badgeIcon.performClick();
        screen.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Passes only once the service's list for the shop and the screen's adapter are both
        // empty.
        waitFor(() -> stored(shopId).isEmpty() && adapter(list).getCount() == 0);
    }

    @Test
    public void tellsWhenTheServiceCannotGiveTheMessages() throws Exception {
        int shopId = signIn("13800000004");
        // With the shop's entity removed, the service fails the message query, so the screen shows
        // the sync failure toast instead of rows.
        service.store.entities.remove(shopId);

        PublicMessageListActivity screen = open(shopId);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.sync_with_server_failure), ShadowToast.getTextOfLatestToast());
    }
}
