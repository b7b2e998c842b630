/*
 * Tests the thread detail screen, reached by tapping a timeline row's detail panel. Each test
 * stores a friend's thread in its own moments id, opens the timeline, taps the row, and starts the
 * detail activity from the intent the timeline sent. The tests cover showing the replies and the
 * post's controls along with a like and a reply, a reply to the post after one to another reply
 * was begun, and a thread removed from the service before the detail loads.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MomentEndpoints;

/** A thread opened from the timeline's details shows the service's replies; like and reply reach it. */
@RunWith(RobolectricTestRunner.class)
public class MomentThreadsListActivityTest extends StandInSupport {

    @Test
    public void showsTheRepliesAndSendsLikeAndReply() throws Exception {
        JSONObject thread = MomentSupport.friendThread(service, "13700002311", "41", "周末打折");
        JSONArray replies = thread.getJSONArray("replies");
        // One reply from another account, with no parent, is stored before the screen loads.
        replies.put(new JSONObject().put("reply_id", "1").put("reply_thread_id", "1").put("reply_content", "几点开门")
                .put("reply_parent_id", "0").put("reply_account_id", "1").put("reply_baseinfo_version_no", 1500000000L)
                .put("reply_user_name", "小李").put("reply_account_parent_id", "0").put("reply_account_parent_user_name", ""));
        // The reply count is kept in step with the single stored reply.
        thread.put("thread_reply_count", 1);
        // Liked once already, and its author's picture shown round.
        thread.put("thread_like_count", 1).getJSONArray("thread_like_name")
                .put(new JSONObject().put("thread_like_account_id", "1").put("thread_like_user_name", "小张"));
        // A served avatar, so the detail's header can be checked for a loaded picture.
        thread.put("thread_avatar_path", servedPicture("avatar/wang.jpg"));

        MomentActivity moments = Robolectric.buildActivity(MomentActivity.class,
                new Intent().putExtra("wn.moments.id", "41")).setup().get();
        waitFor(() -> moments.adapter != null && moments.adapter.getCount() == 1);
        View row = moments.adapter.getView(0, null, moments.momentsList.getRefreshableView());
        // The detail panel, not the whole row, starts the thread screen.
        row.findViewById(R.id.detail_panel).performClick();
        Intent next = shadowOf(moments).getNextStartedActivity();
        assertEquals(MomentThreadsListActivity.class.getName(), next.getComponent().getClassName());

        MomentThreadsListActivity detail = Robolectric.buildActivity(MomentThreadsListActivity.class, next).setup().get();
        ListView list = detail.threadList.getRefreshableView();
        // Only reply rows are counted, with the list's headers and footers subtracted; one row
        // means the stored reply has loaded.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // The post stands above its replies, each of its controls on screen.
        assertLoadedPicture(detail.getWindow().getDecorView(), R.id.user_avatar_image);
        for (int id : new int[] {R.id.user_name, R.id.like_icon, R.id.like_text, R.id.reply_icon, R.id.reply_text,
                R.id.medal_1, R.id.medal_2, R.id.medal_3, R.id.medal_4}) {
            assertOnScreen(detail.findViewById(id));
        }
        // The first reply row follows the headers and must be on screen too.
        assertOnScreen(list.getChildAt(list.getHeaderViewsCount()));
        View shown = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("几点开门", ((TextView) shown.findViewById(R.id.reply_content)).getText().toString());

        ImageView likeIcon = (ImageView) detail.findViewById(R.id.like_icon);
        Drawable unliked = likeIcon.getDrawable().getCurrent();
        likeIcon.performClick();
        waitFor(() -> thread.getInt("thread_like_count") == 2);
        // Liked, the icon shows another picture.
        assertNotSame(unliked, likeIcon.getDrawable().getCurrent());

        detail.findViewById(R.id.reply_text).performClick();
        ((EditText) detail.composer.findViewById(R.id.compose_edit_text)).setText("十点");
        detail.composer.findViewById(R.id.btn_send).performClick();
        // The new reply is added after the stored one, at index 1.
        waitFor(() -> replies.length() == 2);
        assertEquals("十点", replies.getJSONObject(1).getString("reply_content"));
        shown = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The list's first reply row now shows the new reply, so the newest reply is listed first.
        assertEquals("十点", ((TextView) shown.findViewById(R.id.reply_content)).getText().toString());
    }

    @Test
    public void aReplyToThePostAfterPickingAReplyIsSentToThePost() throws Exception {
        JSONObject thread = MomentSupport.friendThread(service, "13700002313", "43", "新到荔枝");
        JSONArray replies = thread.getJSONArray("replies");
        // The reply comes from account 99, not the signed-in one, so it can be picked as a reply
        // target.
        replies.put(new JSONObject().put("reply_id", "1").put("reply_thread_id", "1").put("reply_content", "多少钱")
                .put("reply_parent_id", "0").put("reply_account_id", "99").put("reply_baseinfo_version_no", 1500000000L)
                .put("reply_user_name", "小李").put("reply_account_parent_id", "0").put("reply_account_parent_user_name", ""));
        thread.put("thread_reply_count", 1);
        MomentActivity moments = Robolectric.buildActivity(MomentActivity.class,
                new Intent().putExtra("wn.moments.id", "43")).setup().get();
        waitFor(() -> moments.adapter != null && moments.adapter.getCount() == 1);
        moments.adapter.getView(0, null, moments.momentsList.getRefreshableView()).findViewById(R.id.detail_panel).performClick();
        MomentThreadsListActivity detail = Robolectric.buildActivity(MomentThreadsListActivity.class,
                shadowOf(moments).getNextStartedActivity()).setup().get();
        ListView list = detail.threadList.getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        // Answering 小李 is begun, then the post itself is answered.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.reply_content).performClick();
        // Tapping the post's reply then points the composer back at the post itself.
        detail.findViewById(R.id.reply_text).performClick();
        ((EditText) detail.composer.findViewById(R.id.compose_edit_text)).setText("二十元一斤");
        detail.composer.findViewById(R.id.btn_send).performClick();
        waitFor(() -> replies.length() == 2);
        // A reply to the post has no parent account, so the stored parent id is 0.
        assertEquals("0", replies.getJSONObject(1).getString("reply_account_parent_id"));
    }

    @Test
    public void aThreadGoneFromTheServiceIsShownAsNotLoaded() throws Exception {
        JSONObject thread = MomentSupport.friendThread(service, "13700002312", "42", "旧消息");
        MomentActivity moments = Robolectric.buildActivity(MomentActivity.class,
                new Intent().putExtra("wn.moments.id", "42")).setup().get();
        waitFor(() -> moments.adapter != null && moments.adapter.getCount() == 1);
        moments.adapter.getView(0, null, moments.momentsList.getRefreshableView()).findViewById(R.id.detail_panel).performClick();
        // The thread is deleted after the tap but before the detail activity starts, so the
        // detail's load finds nothing.
        MomentEndpoints.threads.remove(thread.getInt("thread_id"));

        MomentThreadsListActivity detail = Robolectric.buildActivity(MomentThreadsListActivity.class,
                shadowOf(moments).getNextStartedActivity()).setup().get();
        // The failure shows as a toast, so the test waits for one to appear before checking its
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.moments_list_loading_fail), ShadowToast.getTextOfLatestToast());
    }
}
