/*
 * Drives PreMessageEditActivity for each message type and checks what reaches the service. Tests
 * sign in through PublicMessageListActivityTest.signIn and open the editor with open(). They fill
 * the three text fields and press Done through done(), which waits for the editor to finish with
 * RESULT_OK. The stored rows are then read back through PreMessageListActivityTest.stored, whose
 * message_content is itself JSON text. The recommendation test also runs the
 * MoneyPreMessageListActivity picker and hands its result back with receiveResult, since
 * Robolectric does not deliver results between activities by itself.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.PreMessageListFragment;

import java.util.List;

import merchant.premsg.PreMessage;
import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The pre-message editor, as the pre-message list opens it: a new message of the tab's type, or
 * an existing one to change; each type's composer sends its own content.
 */
@RunWith(RobolectricTestRunner.class)
public class PreMessageEditActivityTest extends StandInSupport {

    /**
     * Without a message, the editor opens empty for the type. With one, the PreMessage goes in as
     * a Serializable extra, the same form the list screen starts the editor with.
     */
    private static PreMessageEditActivity open(String type, PreMessage message) {
        Intent intent = new Intent().putExtra("message_type", type);
        if (message != null) {
            intent.putExtra("message", message);
        }
        return Robolectric.buildActivity(PreMessageEditActivity.class, intent).setup().get();
    }

    /**
     * Sets only the three text fields every type shares; link, rights, template and dates are left
     * as the editor made them.
     */
    private static void fill(Activity editor, String title, String summary, String content) {
        ((EditText) editor.findViewById(R.id.title_edittext)).setText(title);
        ((EditText) editor.findViewById(R.id.summary_edittext)).setText(summary);
        ((EditText) editor.findViewById(R.id.content_edittext)).setText(content);
    }

    /** Done, then the editor closes once the service took the message. */
    private static void done(Activity editor) throws Exception {
        // clickMenuItem calls the activity's menu handler directly. The editor finishes only after
        // the service answers, hence the wait before the result code is read.
        shadowOf(editor).clickMenuItem(R.id.action_done);
        waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    private static JSONObject storedContent(int shopId, int index) throws Exception {
        // message_content is stored as JSON text, so it is parsed again here; index 0 is the first
        // row the shop saved.
        return new JSONObject(PreMessageListActivityTest.stored(shopId).get(index).getString("message_content"));
    }

    @Test
    public void eachNewComposerScrollsToItsPictureTemplateAndValidity() throws Exception {
        PublicMessageListActivityTest.signIn("13800000307");
        // All four types run in one test, so the assertions pass the type as their message to name
        // the composer that failed.
        for (String type : new String[] {"pic_text", "cash", "coupon", "recom"}) {
            PreMessageEditActivity editor = open(type, null);
            // The empty fields (and the rights to pick) say what they take.
            int[] fields = type.equals("pic_text") ? new int[] {R.id.title_edittext, R.id.content_edittext, R.id.summary_edittext, R.id.link_edittext}
                    : type.equals("recom") ? new int[] {R.id.referee_right_label, R.id.referant_right_label, R.id.title_edittext, R.id.summary_edittext, R.id.content_edittext}
                    : new int[] {R.id.title_edittext, R.id.summary_edittext, R.id.content_edittext};
            for (int id : fields) {
                assertOnScreen(editor.findViewById(id));
            }
            assertEquals(type, "摘要", ((TextView) editor.findViewById(R.id.summary_edittext)).getHint().toString());
            assertOnScreen(editor.findViewById(R.id.message_image));
            // Only cash, coupon and recom have a template panel and a validity checkbox.
            if (!type.equals("pic_text")) {
                assertOnScreen(editor.findViewById(R.id.template_panel));
                assertOnScreen(editor.findViewById(R.id.expire_flag_checkbox));
                // Checking the box shows the validity dates, each saying which it is until picked.
                editor.findViewById(R.id.expire_flag_checkbox).performClick();
                // Idling the main looper lets the checkbox change reach the layout before the date
                // rows are checked.
                shadowOf(Looper.getMainLooper()).idle();
                for (int[] date : new int[][] {{R.id.startdate_container, R.id.startdate_textview}, {R.id.enddate_container, R.id.enddate_textview}}) {
                    assertOnScreen(editor.findViewById(date[0]));
                    assertTrue(type, ((TextView) editor.findViewById(date[1])).getHint().length() > 0);
                }
            }
        }
    }

    @Test
    public void composesAMoneyPreMessage() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800000302");

        PreMessageEditActivity editor = open("cash", null);
        fill(editor, "十元代金券", "10元", "满100可用");
        done(editor);

        assertEquals("cash", PreMessageListActivityTest.stored(shopId).get(0).getString("message_type"));
        assertEquals("10元", storedContent(shopId, 0).getString("summary"));
        // The template panel was not touched, so red is what the editor saves for cash by default.
        // The template picker test sees the same red handed to the picker.
        assertEquals("red", storedContent(shopId, 0).getString("template_type"));
    }

    @Test
    public void composesADiscountPreMessageWithItsValidity() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800000303");

        PreMessageEditActivity editor = open("coupon", null);
        fill(editor, "八折优惠", "8折", "周末可用");
        ((CheckBox) editor.findViewById(R.id.expire_flag_checkbox)).setChecked(true);
        editor.findViewById(R.id.startdate_container).performClick();
        // The dialog appears after the click is handled. Waiting makes getLatestDialog return the
        // date picker rather than an earlier dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so this is 15 January 2030.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start date row shows text only once the picked date reached the editor, so Done is
        // not pressed before the date is set.
        waitFor(() -> ((TextView) editor.findViewById(R.id.startdate_textview)).getText().length() > 0);
        done(editor);

        JSONObject content = storedContent(shopId, 0);
        assertEquals("coupon", PreMessageListActivityTest.stored(shopId).get(0).getString("message_type"));
        assertTrue(content.getBoolean("expire_date"));
        // The date is read back through the app's own PreMessage parsing. Only the year is
        // compared, which a time-zone shift of hours cannot change for 15 January.
        PreMessage stored = PreMessageListActivityTest.query(shopId, "coupon").get(0);
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.setTime(stored.getMessageStartDate());
        assertEquals(2030, start.get(java.util.Calendar.YEAR));
    }

    @Test
    public void composesARecommendationWithTheRightsPickedFromTheCashPreMessages() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800000304");
        // A cash pre-message is saved first so each rights picker has exactly one row; it sits at
        // index 0 and the recommendation at index 1.
        PreMessageListActivityTest.create(shopId, "cash", new JSONObject().put("title", "十元代金券").put("content", "满100可用")
                .put("summary", "¥10").put("template_type", "red"));

        PreMessageEditActivity editor = open("recom", null);
        fill(editor, "推荐有礼", "推荐好友", "好友到店消费双方得券");
        // The referee and referant rights are picked the same way, each through its own panel and
        // its own picker run.
        for (int panel : new int[] {R.id.referee_right_panel, R.id.referant_right_panel}) {
            editor.findViewById(panel).performClick();
            Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
            MoneyPreMessageListActivity picker = Robolectric.buildActivity(MoneyPreMessageListActivity.class, pick).setup().get();
            // The picker keeps its list fragment under the tag current_fragment. Its rows load
            // asynchronously, so the wait lasts until the single cash row is there.
            PreMessageListFragment page = (PreMessageListFragment) picker.getSupportFragmentManager().findFragmentByTag("current_fragment");
            ListView rows = PreMessageListActivityTest.rows(page);
            waitFor(() -> PreMessageListActivityTest.adapter(rows) != null && PreMessageListActivityTest.adapter(rows).getCount() == 1);
            // Position 1, past the list's header, is the single cash row.
            rows.performItemClick(null, 1, 0);
            // The picker asks for confirmation; the positive button makes it finish with the
            // choice in its result intent.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> picker.isFinishing());
            // The picker's result goes to the editor by hand, matched to the intent that started
            // the picker.
            shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        }
        done(editor);

        JSONObject content = storedContent(shopId, 1);
        int cashId = PreMessageListActivityTest.stored(shopId).get(0).getInt("message_id");
        assertEquals("recom", PreMessageListActivityTest.stored(shopId).get(1).getString("message_type"));
        // Both rights hold the id of the same cash pre-message, the only one there was to pick.
        assertEquals(cashId, content.getInt("referee_right_message_id"));
        assertEquals(cashId, content.getInt("referant_right_message_id"));
    }

    @Test
    public void aFormWithoutItsSummaryIsNotSent() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800000305");

        PreMessageEditActivity editor = open("cash", null);
        fill(editor, "十元代金券", "", "满100可用");
        // The menu item is pressed directly rather than through done(), because the editor is
        // expected to stay open.
        shadowOf(editor).clickMenuItem(R.id.action_done);

        // The editor refuses before sending. The toast names the summary field's label, and the
        // shop has no rows at all in the store: stored returns null, not an empty list.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(editor.getString(R.string.summary)));
        assertTrue(PreMessageListActivityTest.stored(shopId) == null);
    }

    @Test
    public void tellsWhenTheServiceNoLongerHasThePreMessage() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800000306");
        PreMessageListActivityTest.create(shopId, "cash", new JSONObject().put("title", "十元代金券").put("content", "满100可用")
                .put("summary", "¥10"));
        PreMessage message = PreMessageListActivityTest.query(shopId, "cash").get(0);
        // Clearing the shop's rows leaves the editor holding a message the service no longer has,
        // so saving it fails.
        PreMessageListActivityTest.stored(shopId).clear();

        PreMessageEditActivity editor = open("cash", message);
        shadowOf(editor).clickMenuItem(R.id.action_done);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure is reported with the created-failure string, and the editor does not finish.
        assertEquals(editor.getString(R.string.pre_message_created_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());
    }
}
