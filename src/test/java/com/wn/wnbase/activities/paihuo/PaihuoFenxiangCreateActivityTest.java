/*
 * Robolectric tests of PaihuoFenxiangCreateActivity, opened with the extras the tag picker passes:
 * address, position, "tag" 1 and the chosen tag 102 / 维修. compose() types the content, switches to
 * reward mode, enters a price and presses complete. A posted task is then found in tasks() by the
 * "help_id" the activity hands back. A zero reward is refused on the device, with nothing stored.
 * A third test only checks that the lowest fields can be scrolled to and that the empty fields
 * show their hints.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.merchant.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Composing a task with text and a reward, opened as the tag picker opens it. The voice clip needs
 * a microphone and the Speex codec, and the images a picker and Qiniu: neither is run here. The
 * city comes from AMap's reverse-geocoding web service, which can't be reached here, so the test
 * gives the city it would find.
 */
@RunWith(RobolectricTestRunner.class)
public class PaihuoFenxiangCreateActivityTest extends TaskTestSupport {

    /**
     * The extras match what LabelManagerActivity sends after 维修 is picked.
     */
    private PaihuoFenxiangCreateActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaihuoFenxiangCreateActivity.class)
                .putExtra("address", "南京东路1号").putExtra("lat", "31.23").putExtra("lng", "121.47").putExtra("tag", 1)
                .putExtra("label_code", "102").putExtra("label_name", "维修");
        return Robolectric.buildActivity(PaihuoFenxiangCreateActivity.class, intent).setup().get();
    }

    private PaihuoFenxiangCreateActivity compose(String content, String price) {
        PaihuoFenxiangCreateActivity activity = open();
        // The private field city is set by reflection before completing, since the
        // reverse-geocoding lookup that fills it can't run.
        ReflectionHelpers.setField(activity, "city", "上海市");
        ((EditText) activity.findViewById(R.id.publish_detail_content)).setText(content);
        // The reward button is pressed before the price is typed, so the price is sent in reward
        // mode.
        activity.findViewById(R.id.publish_btn_checkReward).performClick();
        ((EditText) activity.findViewById(R.id.publish_reward_price)).setText(price);
        // Completing starts the post; the caller decides whether to wait for the activity to
        // finish.
        shadowOf(activity).clickMenuItem(R.id.action_complete);
        return activity;
    }

    @Test
    public void aRewardedTaskIsPostedAndItsIdHandedBack() throws Exception {
        merchant("13800000011", "老王", 31.23, 121.47);

        PaihuoFenxiangCreateActivity activity = compose("水龙头漏水，求修", "25");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent's "help_id" is the key of the stored task.
        String id = shadowOf(activity).getResultIntent().getStringExtra("help_id");
        JSONObject task = tasks().tasks.get(id);
        assertEquals("水龙头漏水，求修", task.getString("help_content"));
        assertEquals("维修", task.getString("help_category_name"));
        // Reward mode is stored as "1", and the typed "25" as the number 25.0.
        assertEquals("1", task.getString("help_reward_mode"));
        assertEquals(25.0, task.getDouble("help_price"), 0);
        assertEquals("南京东路1号", task.getString("help_address"));
        assertEquals(31.23, task.getDouble("help_lat"), 1e-9);
        assertEquals(121.47, task.getDouble("help_lon"), 1e-9);
        // No range was picked, so 2000 is the form's default broadcast radius.
        assertEquals(2000, task.getInt("help_broadcast_radius"));
        assertEquals("您派的活已成功提交", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRewardOfZeroIsRefusedBeforeAnythingIsSent() throws Exception {
        merchant("13800000012", "老王", 31.23, 121.47);

        // A price of "0" is refused before any request: a toast, the activity stays open and no
        // task is stored.
        PaihuoFenxiangCreateActivity activity = compose("水龙头漏水，求修", "0");

        assertEquals("悬赏价格不能为0", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(tasks().tasks.isEmpty());
        // the chosen mode (悬赏) shows another colour than the other
        assertNotEquals(modeColour(activity, R.id.publish_btn_checkEnquiry), modeColour(activity, R.id.publish_btn_checkReward));
    }

    @Test
    public void theLowestFieldsCanBeScrolledTo() throws Exception {
        merchant("13800000013", "老王", 31.23, 121.47);
        PaihuoFenxiangCreateActivity activity = open();

        // These fields sit at the bottom of the form and must be reachable by scrolling.
        assertOnScreen(activity.findViewById(R.id.publish_range_content));
        assertOnScreen(activity.findViewById(R.id.publish_address_label));
        // the add-picture button the form puts in the first row of pictures
        assertOnScreen(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.publish_imgs)).getChildAt(0)).getChildAt(0));
        // the empty fields show what they take
        assertEquals("派活内容", ((TextView) activity.findViewById(R.id.publish_detail_content)).getHint().toString());
        assertEquals("悬赏价格", ((TextView) activity.findViewById(R.id.publish_reward_price)).getHint().toString());
        assertEquals("折合微币", ((TextView) activity.findViewById(R.id.publish_reward_gold_price)).getHint().toString());
        assertEquals("地址", ((TextView) activity.findViewById(R.id.publish_address_content)).getHint().toString());
        assertEquals("选择时间", ((TextView) activity.findViewById(R.id.publish_endtime_content)).getHint().toString());
        assertEquals("选择范围", ((TextView) activity.findViewById(R.id.publish_range_content)).getHint().toString());
        assertOnScreen(activity.findViewById(R.id.publish_detail_content));
        assertOnScreen(activity.findViewById(R.id.publish_reward_price));
        assertOnScreen(activity.findViewById(R.id.publish_reward_gold_price));
    }

    /**
     * Reads the colour of the button background's current state, assuming that state is a
     * GradientDrawable; the two mode buttons are compared by this value.
     */
    private static int modeColour(Activity activity, int buttonId) {
        return ((GradientDrawable) activity.findViewById(buttonId).getBackground().getCurrent()).getColor().getDefaultColor();
    }
}
