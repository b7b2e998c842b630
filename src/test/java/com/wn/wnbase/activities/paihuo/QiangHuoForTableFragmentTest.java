/*
 * Seeds merchants and tasks at fixed coordinates, opens the Zhuanqian tab in a plain host, and
 * waits for its pull-to-refresh list to be filled by the asynchronous query. Each merchant() call
 * signs that account in and moves the device there, so the merchant created last is the one
 * viewing the tab. The first test checks which tasks are listed, how a row renders, and what a tap
 * on the row starts. The second test picks radii from the distance dialog and checks the row count
 * after each choice.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Zhuanqian tab: the tasks others posted near the merchant, each within its own radius. */
@RunWith(RobolectricTestRunner.class)
public class QiangHuoForTableFragmentTest extends TaskTestSupport {

    @Test
    public void listsTheTasksPostedNearbyByOthersAndOpensOne() throws Exception {
        // The first merchant posts one task at their own spot and one 0.07° of latitude north,
        // about 7.8 km away. The second merchant sits 0.005° north and posts a task of their own,
        // so that task should not be listed back to them.
        merchant("13800000001", "老王", 31.2300, 121.4700);
        String near = postTask("帮我取个快递", 20, 31.2300, 121.4700);
        postTask("远处的活", 10, 31.3000, 121.4700);
        merchant("13800000002", "小李", 31.2350, 121.4700);
        postTask("我自己的活", 5, 31.2350, 121.4700);

        QiangHuoForTableFragment tab = show(QiangHuoForTableFragment.class, null);
        ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.huoList)).getRefreshableView();
        // The adapter count includes the list's header and footer views, so every row count
        // subtracts them.
        int headers = list.getHeaderViewsCount() + list.getFooterViewsCount();
        waitFor(() -> list.getAdapter().getCount() > headers);

        // Only the nearby task posted by the other merchant remains: the far task is outside the
        // radius, and the viewer's own task is left out.
        assertEquals(1, list.getAdapter().getCount() - headers);
        // Position 1 is the first task row, because a header view sits at position 0.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("帮我取个快递", text(row, R.id.content));
        assertEquals("跑腿", text(row, R.id.label));
        // The viewer is 0.005° of latitude from the task, and at about 111.2 km per degree that is
        // roughly 556 m.
        assertEquals("556m", text(row, R.id.distance));
        assertEquals("悬赏:￥20.00", text(row, R.id.reward));
        assertEquals("状态:0人报名", text(row, R.id.status));

        // The position and id passed here (1, 1) must match the row's adapter position for the tab
        // to pick this task.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(CommonHuoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("invoke_source", 0));
        assertEquals(near, next.getStringExtra("help_id"));
    }

    @Test
    public void theChosenRadiusNarrowsTheSearch() throws Exception {
        // Both tasks sit on the same longitude. The viewer, at 31.4050, is 0.005° (about 556 m)
        // from the first task and 0.01° (about 1.1 km) from the second. A 1 km radius keeps only
        // the first, 500 m keeps neither, and 2 km keeps both.
        merchant("13800000011", "老张", 31.4000, 121.4700);
        postTask("帮我买早饭", 8, 31.4000, 121.4700);
        postTask("一公里外的活", 10, 31.4150, 121.4700);
        merchant("13800000012", "小赵", 31.4050, 121.4700);

        QiangHuoForTableFragment tab = show(QiangHuoForTableFragment.class, null);
        ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.huoList)).getRefreshableView();
        int headers = list.getHeaderViewsCount() + list.getFooterViewsCount();
        // With the radius the tab starts with, both tasks are listed.
        waitFor(() -> list.getAdapter().getCount() - headers == 2);

        choose(tab, 1, "1km");
        // The list view's own count: the rows it was told of.
        waitFor(() -> list.getCount() - headers == 1);
        assertEquals("1km", text(tab.getView(), R.id.setDistance));
        assertEquals("帮我买早饭", text(list.getAdapter().getView(1, null, list), R.id.content));

        // A radius with no task leaves no row behind; a wider one lists both again.
        choose(tab, 0, "500m");
        // A count equal to the headers alone means no task row is left.
        waitFor(() -> list.getCount() == headers);
        choose(tab, 2, "2km");
        waitFor(() -> list.getCount() - headers == 2);
    }

    /**
     * Opens the radius dialog from the setDistance view and clicks the entry at the given index.
     * It first asserts the entry's label, so a change in the dialog's item order fails here rather
     * than silently testing the wrong radius.
     */
    private static void choose(QiangHuoForTableFragment tab, int index, String radius) {
        tab.getView().findViewById(R.id.setDistance).performClick();
        ListView radii = ShadowAlertDialog.getLatestAlertDialog().getListView();
        View choice = radii.getAdapter().getView(index, null, radii);
        assertEquals(radius, ((TextView) choice).getText().toString());
        radii.performItemClick(choice, index, index);
    }
}
