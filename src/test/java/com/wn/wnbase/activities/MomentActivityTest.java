package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.MomentsNotifier;

import merchant.moments.MomentsMessage;
import merchant.session.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The moments timeline shows the threads of its moments id; like and reply reach the service. */
@RunWith(RobolectricTestRunner.class)
public class MomentActivityTest extends StandInSupport {

    private MomentActivity open(String momentsId) {
        // The timeline reads which moments id to list from this extra.
        Intent intent = new Intent().putExtra("wn.moments.id", momentsId);
        return Robolectric.buildActivity(MomentActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheThreadsAndSendsLikeAndReply() throws Exception {
        JSONObject thread = MomentSupport.friendThread(service, "13700002301", "31", "今天开业");
        MomentActivity moments = open("31");
        // The adapter is null until the first load completes, so the wait checks for null before
        // reading its count.
        waitFor(() -> moments.adapter != null && moments.adapter.getCount() == 1);

        // A row built from the adapter gives direct access to its like and reply controls.
        View row = moments.adapter.getView(0, null, moments.momentsList.getRefreshableView());
        assertEquals("今天开业", ((TextView) row.findViewById(R.id.post_content)).getText().toString());
        assertEquals("老王", ((TextView) row.findViewById(R.id.user_name)).getText().toString());

        // The shown row's four medals stand with a picture.
        android.widget.ListView shownList = moments.momentsList.getRefreshableView();
        // The first child after the list's headers is the first thread row actually laid out.
        View shownRow = shownList.getChildAt(shownList.getHeaderViewsCount());
        for (int id : new int[] {R.id.medal_1, R.id.medal_2, R.id.medal_3, R.id.medal_4}) {
            assertOnScreen(shownRow.findViewById(id));
        }

        ImageView likeIcon = (ImageView) row.findViewById(R.id.like_icon);
        // getCurrent picks the picture a state-based drawable is showing, so the like can be seen
        // to change it.
        Drawable unliked = likeIcon.getDrawable().getCurrent();
        likeIcon.performClick();
        waitFor(() -> thread.getInt("thread_like_count") == 1);
        // Liked, the icon shows another picture.
        assertNotSame(unliked, likeIcon.getDrawable().getCurrent());

        // Tapping reply opens the composer for this thread.
        row.findViewById(R.id.reply_text).performClick();
        ((EditText) moments.composer.findViewById(R.id.compose_edit_text)).setText("恭喜");
        moments.composer.findViewById(R.id.btn_send).performClick();
        JSONArray replies = thread.getJSONArray("replies");
        waitFor(() -> replies.length() == 1);
        assertEquals("恭喜", replies.getJSONObject(0).getString("reply_content"));

        // The pulled list shows the service's like and reply.
        moments.onRefresh(null);
        waitFor(() -> moments.moment.posts[0].likeCount == 1 && moments.moment.posts[0].replies.size() == 1);
        // replyCount is checked on its own, apart from the loaded reply list.
        assertEquals(1, moments.moment.posts[0].replyCount);

        // A tapped row opens its thread.
        android.widget.ListView list = moments.momentsList.getRefreshableView();
        // The item position is offset by the header count, so it is the first thread; the thread
        // is passed on in the post extra.
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        Intent next = org.robolectric.Shadows.shadowOf(moments).getNextStartedActivity();
        assertEquals(thread.getString("thread_id"),
                ((merchant.moments.MomentThreadsResponse.Thread) next.getSerializableExtra("post")).threadID);
    }

    @Test
    public void openingTheMomentsBroadcastsTheUnreadCountLeft() throws Exception {
        MomentSupport.friendThread(service, "13700002302", "32", "新品上架");
        // The flag marks that there are new moments, so opening the timeline deals with the unread
        // count.
        AppState.getInstance().getAccountInfo().setNewMsgMomentsUpdateFlag(1);
        // Three notices come in, two for moments 32 and one for moments 33.
        for (int momentsId : new int[] {32, 32, 33}) {
            MomentsMessage message = new MomentsMessage();
            message.setMoments_id(momentsId);
            MomentsNotifier.getInstance().onNewMoments(message);
        }
        List<Integer> counts = new ArrayList<Integer>();
        // The receiver is registered before the screen opens so it cannot miss the broadcast; only
        // count-change events are collected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("moments_msg_new_message_count_change".equals(intent.getStringExtra("chat_event_name"))) {
                    counts.add(intent.getIntExtra("new_message_total_count", -1));
                }
            }
        }, new IntentFilter("wn.weneber.chat_event_action"));

        // Opening moments 32 reads its two notices.
        open("32");
        waitFor(() -> !counts.isEmpty());
        // Moments 32's two are read; moments 33's one is left.
        assertEquals(Arrays.asList(1), counts);
    }
}
