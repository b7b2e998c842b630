/*
 * Drives the screen used to answer an existing help or post a new one, after signing in and
 * setting a location with locateAt. An existing help is passed in a HELP_ID_KEY extra, and with no
 * extra the screen is for a new help. Publishing goes through the options-menu action. A
 * successful answer finishes the screen with the help id in its result, while answering one's own
 * help shows a toast and stores nothing. The answer test then signs in as the owner and opens the
 * help in HelperDetailListActivity to see how the answer is shown. The last test checks that a
 * failed thumbnail for one picked image leaves the earlier image editable.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.HelperEndpoints;
import standin.Store;

/** Answering a help in text, as the help's detail list opens this screen (voice needs a microphone). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndAnswerActivityTest extends LocationStandInSupport {

    @Test
    public void postsATextAnswer() throws Exception {
        Store.Account owner = newAccount("13900000231", null);
        // Unlike the owner, this answerer is created with 1 as newAccount's second argument, and
        // the detail list later shows the answer under a shop name.
        Store.Account me = newAccount("13900000232", 1);
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        signIn(me);
        // The distance shown for the answer on the detail list is measured between this location
        // and the help's 31.2, 121.4.
        locateAt(31.21, 121.41);

        Intent intent = new Intent().putExtra("HELP_ID_KEY", help.getString("help_id"));
        HelpAndAnswerActivity activity = Robolectric.buildActivity(HelpAndAnswerActivity.class, intent).setup().get();
        // When answering, the screen shows the voice recording button.
        assertOnScreen(activity.findViewById(R.id.help_sound_recording_button));
        ((EditText) activity.findViewById(R.id.help_title_text)).setText("我可以去取");
        // Publishing calls the menu handler directly with the publish item, without inflating a
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_publish));
        // Waiting on isFinishing lets the background publish complete before the result and the
        // stored answer are checked.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(help.getString("help_id"), shadowOf(activity).getResultIntent().getStringExtra("helper_id"));
        // Only one answer has been posted in this test, so the first value in the answers map is
        // taken as that answer.
        JSONObject answer = HelperEndpoints.of(service.store).answers.values().iterator().next();
        assertEquals(me.id, answer.getInt("answer_account_id"));
        assertEquals("我可以去取", answer.getJSONObject("answer_content").getString("content_text"));
        // Posting the answer sets the help's help_grabbed_number to 1.
        assertEquals(1, help.getInt("help_grabbed_number"));

        // The help's owner opens its answers, as the notifications list does: the answer is the shop's, from where it was given.
        signIn(owner);
        HelperDetailListActivity answers = Robolectric.buildActivity(HelperDetailListActivity.class,
                new Intent().putExtra("helper_id", help.getInt("help_id"))).setup().get();
        ListView list = ((PullToRefreshListView) answers.findViewById(R.id.helper_list)).getRefreshableView();
        // Two rows, not counting header and footer views: the help itself and the one answer, so
        // position 1 is the answer.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        View row = list.getAdapter().getView(1 + list.getHeaderViewsCount(), null, list);
        assertEquals("小店(商)", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        assertEquals("1.5km", ((TextView) row.findViewById(R.id.distance_caption)).getText().toString());
    }

    @Test
    public void aNewHelpsPrizeAndTimeNameWhatTheyTake() throws Exception {
        signIn(newAccount("13900000234", null));
        locateAt(31.21, 121.41);
        // Built without a HELP_ID_KEY extra, so the screen opens for a new help and shows the
        // prize and time fields.
        HelpAndAnswerActivity activity = Robolectric.buildActivity(HelpAndAnswerActivity.class).setup().get();
        for (int id : new int[] {R.id.coins_prize, R.id.effective_time_hours, R.id.effective_time_minutes}) {
            assertOnScreen(activity.findViewById(id));
        }
        assertEquals("悬赏微币", ((EditText) activity.findViewById(R.id.coins_prize)).getHint().toString());
        assertEquals("有效时限(小时)", ((EditText) activity.findViewById(R.id.effective_time_hours)).getHint().toString());
    }

    @Test
    public void answeringOnesOwnHelpIsRefused() throws Exception {
        Store.Account owner = newAccount("13900000233", null);
        JSONObject help = HelperEndpoints.addHelp(service.store, owner, 0, 101, "帮我取快递", 31.2, 121.4);
        signIn(owner);
        locateAt(31.21, 121.41);

        Intent intent = new Intent().putExtra("HELP_ID_KEY", help.getString("help_id"));
        HelpAndAnswerActivity activity = Robolectric.buildActivity(HelpAndAnswerActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.help_title_text)).setText("我自己来");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_publish));
        // Any toast ends the wait; its text is checked afterwards.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("不能回答自己的求助", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the screen open, and no answer reaches the store.
        assertTrue(!activity.isFinishing() && HelperEndpoints.of(service.store).answers.isEmpty());
    }

    @Test
    public void aPickWhoseThumbnailFailsLeavesThePickedImagesEditable() throws Exception {
        signIn(newAccount("13900000235", null));
        locateAt(31.21, 121.41);
        HelpAndAnswerActivity activity = Robolectric.buildActivity(HelpAndAnswerActivity.class).setup().get();
        // A first image from albumCrop is picked and its thumbnail awaited, so the later failure
        // happens with one image already in the grid.
        activity.onImagePicked(null, albumCrop(activity).getData().getPath());
        waitFor(() -> activity.imageAdapter.getImageCount() == 1);
        // A picked file gone (its folder with it) before its thumbnail is made.
        activity.onImagePicked(null, new File(activity.getCacheDir(), "gone/photo.jpg").getPath());
        // The wait ends only on the save_picked_image_failure toast, not on any earlier one.
        waitFor(() -> activity.getString(R.string.save_picked_image_failure).equals(ShadowToast.getTextOfLatestToast()));

        GridView grid = (GridView) activity.findViewById(R.id.image_grid);
        // Tapping the first cell must still open the delete-editing screen for the image that was
        // added before the failure.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // A null intent becomes a null class name, so the assertion reports a mismatch instead of
        // throwing a NullPointerException.
        assertEquals(ImageDeleteEditingActivity.class.getName(), edit == null ? null : edit.getComponent().getClassName());
    }
}
