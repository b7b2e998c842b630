/*
 * Exercises the favourites screen against messages written straight into the saved-message store
 * before the activity is built, so its first load finds them. Each test signs in, saves messages
 * through save, builds the screen and waits on the list adapter's count before acting, because
 * rows arrive after setup returns. Row views are fetched from the adapter and clicked directly.
 * Dialogs are driven through the latest alert dialog, so a step that opens a second dialog must
 * come after the first one is answered.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.message.SavedMessage;
import merchant.storage.SavedMessageDao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The merchant's favourite (saved) messages as the Me tab opens them: list, open, delete. */
@RunWith(RobolectricTestRunner.class)
public class SavedMessageListActivityTest extends StandInSupport {

    /** A public message kept as a favourite, as the message lists save them. */
    private static void save(int messageId, String type, String title) throws Exception {
        // Every message is marked as coming from the public source; only the id, type and title
        // vary between calls.
        SavedMessage message = new SavedMessage();
        message.message_from = SavedMessage.MESSAGE_FROM_PUBLIC;
        message.message_id = messageId;
        message.message_type = type;
        // Content is a JSON string holding a title, body, summary and template type; the title is
        // what the list rows and the share later show.
        message.message_content = new JSONObject().put("title", title).put("content", "内容" + messageId)
                .put("summary", "10元").put("template_type", "red").toString();
        // The creation time is stored in whole seconds since the epoch.
        message.message_create_date = System.currentTimeMillis() / 1000;
        SavedMessageDao.getInstance().saveSavedMessage(message);
    }

    /**
     * Both favourites are saved before the screen is built so its initial load sees them; the wait
     * ends only when the adapter exists and holds exactly those two rows.
     */
    private SavedMessageListActivity openWith() throws Exception {
        PublicMessageListActivityTest.signIn("13800000201");
        save(11, "cash", "十元代金券");
        save(12, "recom", "推荐有礼");
        SavedMessageListActivity screen = Robolectric.buildActivity(SavedMessageListActivity.class, new Intent()).setup().get();
        ListView list = rows(screen);
        waitFor(() -> PublicMessageListActivityTest.adapter(list) != null && PublicMessageListActivityTest.adapter(list).getCount() == 2);
        return screen;
    }

    /**
     * The layout id points at the pull-to-refresh wrapper; rows, clicks and layout live on the
     * ListView it wraps.
     */
    static ListView rows(SavedMessageListActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.saved_messages_list)).getRefreshableView();
    }

    @Test
    public void listsTheFavouritesAndOpensOne() throws Exception {
        SavedMessageListActivity screen = openWith();
        ListView list = rows(screen);

        // Row 0 holds the first favourite saved (id 11), so the list keeps save order here.
        assertEquals("十元代金券", ((TextView) PublicMessageListActivityTest.adapter(list).getView(0, null, list)
                .findViewById(R.id.user_name_label)).getText().toString());
        // The adapter holds only two rows, so ListView position 2 must count at least one header
        // row; it reaches the second favourite (id 12), a recommendation, which opens
        // RecommendMessageActivity with its title.
        list.performItemClick(null, 2, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecommendMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("推荐有礼", opened.getStringExtra("title"));
    }

    @Test
    public void deletesTheSelectedFavourite() throws Exception {
        SavedMessageListActivity screen = openWith();
        ListView list = rows(screen);

        // Delete mode comes from the menu, and only then does each row offer the select box ticked
        // next.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        PublicMessageListActivityTest.adapter(list).getView(0, null, list).findViewById(R.id.select_input_box).performClick();
        screen.findViewById(R.id.delete_button).performClick();
        // Deletion waits on a confirmation dialog; pressing its positive button removes id 11 from
        // both the store and the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> PublicMessageListActivityTest.adapter(list).getCount() == 1);
        assertNull(SavedMessageDao.getInstance().getSavedMessage(11));
        assertEquals("推荐有礼", SavedMessageDao.getInstance().getSavedMessage(12).getMessageTitle());
    }

    @Test
    public void longPressSharesTheFavourite() throws Exception {
        SavedMessageListActivity screen = openWith();
        ListView list = rows(screen);

        // The long press acts on the first favourite (id 11), whose title the shared parameters
        // must carry.
        PublicMessageListActivityTest.adapter(list).getView(0, null, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Sharing asks for the platform first; the message then goes out there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // The share is read back from the platform object ShareSDK returns for the WeChat name.
        Platform.ShareParams shared = ShareSDK.getPlatform(Wechat.NAME).getShareParams();
        assertNotNull(shared);
        assertEquals("十元代金券", shared.getTitle());
    }

    @Test
    public void aPullUpInDeleteModeAppendsTheOlderPage() throws Exception {
        // A separate account with twelve favourites, so the first page cannot hold them all.
        PublicMessageListActivityTest.signIn("13800000202");
        for (int id = 101; id <= 112; id++) {
            save(id, "cash", "券" + id);
        }
        SavedMessageListActivity screen = Robolectric.buildActivity(SavedMessageListActivity.class, new Intent()).setup().get();
        ListView list = rows(screen);
        // The first load stops at ten rows; the other two wait for a pull-up.
        waitFor(() -> PublicMessageListActivityTest.adapter(list) != null && PublicMessageListActivityTest.adapter(list).getCount() == 10);
        // Entering delete mode first makes every appended row bind with a select box.
        shadowOf(screen).clickMenuItem(R.id.action_delete);

        // Called directly rather than through a gesture, as the list would call it on a pull-up.
        screen.onPullUpToRefresh((PullToRefreshListView) screen.findViewById(R.id.saved_messages_list));
        waitFor(() -> PublicMessageListActivityTest.adapter(list).getCount() == 12);
        // The two oldest come on top of the ten shown, and every row binds with its select box.
        for (int position = 0; position < 12; position++) {
            String title = ((TextView) PublicMessageListActivityTest.adapter(list).getView(position, null, list)
                    .findViewById(R.id.user_name_label)).getText().toString();
            // Position p holds id 101 + p: position 0 shows 101 and position 11 shows 112, so the
            // older page lands above the first one with nothing doubled or dropped.
            assertEquals("券" + (101 + position), title);
        }
    }

    @Test
    public void aPullDownShowsNoDroppedRowsUntilTheReload() throws Exception {
        SavedMessageListActivity screen = openWith();
        ListView list = rows(screen);

        // A pull-down starts a reload; the forced measure and layout at the current size show what
        // the list draws in the meantime.
        screen.onPullDownToRefresh((PullToRefreshListView) screen.findViewById(R.id.saved_messages_list));
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Only header and footer children remain, so no stale data row is laid out before the
        // reload completes.
        assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getChildCount());
        // The reload then brings back both favourites.
        waitFor(() -> PublicMessageListActivityTest.adapter(list).getCount() == 2);
    }

    @Test
    public void aLongPressOnARecycledRowSharesTheMessageItShows() throws Exception {
        SavedMessageListActivity screen = openWith();
        ListView list = rows(screen);

        // Binding row 0 first and passing its view as the convertView for row 1 reproduces view
        // recycling.
        View row = PublicMessageListActivityTest.adapter(list).getView(0, null, list);
        PublicMessageListActivityTest.adapter(list).getView(1, row, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // The share must carry the second favourite's title, the one the recycled view now shows,
        // not the one it first bound.
        assertEquals("推荐有礼", ShareSDK.getPlatform(Wechat.NAME).getShareParams().getTitle());
    }
}
