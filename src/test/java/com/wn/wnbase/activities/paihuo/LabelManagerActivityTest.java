/*
 * Robolectric tests of LabelManagerActivity in its two modes. With "tag" 1 and an address and
 * position it picks a single tag for a new task and passes it on to PaihuoFenxiangCreateActivity.
 * With "invoke_source" 2 it saves the followed tags and finishes with RESULT_OK. Tags are loaded
 * into the label_system container and picked by clicking their TextViews. After a save, reopening
 * moves the chosen tags into label_my.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.merchant.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tag picker: one tag for a new task (from the My Request tab), or the followed tags (from the Zhuanqian tab). */
@RunWith(RobolectricTestRunner.class)
public class LabelManagerActivityTest extends TaskTestSupport {

    /**
     * Clicks the first child whose text equals name; if none matches it throws an AssertionError
     * naming the tag, so a tag that didn't load fails the test instead of being skipped.
     */
    private static void click(ViewGroup labels, String name) {
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i)).getText().toString().equals(name)) {
                labels.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tag " + name);
    }

    @Test
    public void aNewTaskGetsOneTagAndGoesOnToTheComposer() throws Exception {
        merchant("13800000021", "老王", 31.23, 121.47);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelManagerActivity.class)
                .putExtra("address", "南京东路1号").putExtra("lat", "31.23").putExtra("lng", "121.47").putExtra("tag", 1);
        LabelManagerActivity activity = Robolectric.buildActivity(LabelManagerActivity.class, intent).setup().get();
        ViewGroup system = (ViewGroup) activity.findViewById(R.id.label_system);
        // The tags arrive after setup; the wait is for all five.
        waitFor(() -> system.getChildCount() == 5);

        click(system, "维修");
        // Picking a second tag while one is chosen is refused with a toast, and 维修 stays chosen.
        click(system, "跑腿");
        assertEquals("请先撤销已选择的标签", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_done);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaihuoFenxiangCreateActivity.class.getName(), next.getComponent().getClassName());
        // The chosen tag travels on as code "102" and name 维修, together with the address this
        // screen was given.
        assertEquals("102", next.getStringExtra("label_code"));
        assertEquals("维修", next.getStringExtra("label_name"));
        assertEquals("南京东路1号", next.getStringExtra("address"));
    }

    @Test
    public void theFollowedTagsAreSavedAndShownAgain() throws Exception {
        merchant("13800000022", "小李", 31.23, 121.47);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelManagerActivity.class).putExtra("invoke_source", 2);
        LabelManagerActivity activity = Robolectric.buildActivity(LabelManagerActivity.class, intent).setup().get();
        ViewGroup system = (ViewGroup) activity.findViewById(R.id.label_system);
        waitFor(() -> system.getChildCount() == 5);
        // Saving with no tag chosen is refused with a toast and the screen stays open.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals("请至少选择一个关注标签。", ShadowToast.getTextOfLatestToast());

        click(system, "跑腿");
        click(system, "家教");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The save finishes the activity only after it completes, so the test waits for
        // isFinishing before reading the result.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Reopened with the same intent: the two saved tags move to label_my in the order picked,
        // leaving 3 of the 5 in label_system.
        LabelManagerActivity again = Robolectric.buildActivity(LabelManagerActivity.class, intent).setup().get();
        ViewGroup mine = (ViewGroup) again.findViewById(R.id.label_my);
        waitFor(() -> mine.getChildCount() == 2 && ((ViewGroup) again.findViewById(R.id.label_system)).getChildCount() == 3);
        assertEquals(Arrays.asList("跑腿", "家教"), Arrays.asList(((TextView) mine.getChildAt(0)).getText().toString(),
                ((TextView) mine.getChildAt(1)).getText().toString()));
    }
}
