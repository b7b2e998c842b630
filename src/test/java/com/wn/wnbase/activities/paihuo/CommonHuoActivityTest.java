/*
 * Robolectric tests of CommonHuoActivity's task list. With "invoke_source" 1 it lists the tasks
 * the current account posted. With 2, plus lat, lng and address, it lists the tasks that account
 * signed up for. A third test makes the service unreachable during a pull-to-refresh and checks
 * that the pull still ends. Tasks and accounts come from the TaskTestSupport helpers, and rows are
 * read through the adapter's views.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.wnbase.util.ServiceHosts;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My posted tasks (from the My Request tab) and my grabbed tasks (from the Zhuanqian tab). */
@RunWith(RobolectricTestRunner.class)
public class CommonHuoActivityTest extends TaskTestSupport {

    /**
     * Builds the activity and waits until the adapter holds exactly rows data rows (its count
     * minus header and footer views); data rows then start at position 1.
     */
    private static ListView list(Intent intent, int rows) throws Exception {
        CommonHuoActivity activity = Robolectric.buildActivity(CommonHuoActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pahuoList)).getRefreshableView();
        int headers = list.getHeaderViewsCount() + list.getFooterViewsCount();
        waitFor(() -> list.getAdapter().getCount() - headers == rows);
        return list;
    }

    @Test
    public void listsMyPostedTasksNewestFirst() throws Exception {
        merchant("13800000051", "老王", 31.23, 121.47);
        postTask("帮我取个快递", 20, 31.23, 121.47);
        // Posted second and with a price of 0; the list shows it first (position 1) and its reward
        // as the enquiry text "悬赏:询价".
        postTask("找人修水管", 0, 31.23, 121.47);

        ListView list = list(new Intent(RuntimeEnvironment.getApplication(), CommonHuoActivity.class).putExtra("invoke_source", 1), 2);

        assertEquals("找人修水管", text(list.getAdapter().getView(1, null, list), R.id.content));
        assertEquals("悬赏:询价", text(list.getAdapter().getView(1, null, list), R.id.reward));
        assertEquals("帮我取个快递", text(list.getAdapter().getView(2, null, list), R.id.content));
    }

    @Test
    public void listsTheTasksISignedUpFor() throws Exception {
        merchant("13800000052", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        postTask("找人修水管", 0, 31.23, 121.47);
        merchant("13800000053", "小李", 31.235, 121.47);
        // 小李, made last, signs up for only one of the two tasks, so the grabbed list opened next
        // holds 1 row, not 2.
        signUp(helpId, "18", "马上到", 31.235, 121.47);

        ListView list = list(new Intent(RuntimeEnvironment.getApplication(), CommonHuoActivity.class).putExtra("invoke_source", 2)
                .putExtra("lat", "31.235").putExtra("lng", "121.47").putExtra("address", ""), 1);

        assertEquals("帮我取个快递", text(list.getAdapter().getView(1, null, list), R.id.content));
        // The row names the task's poster, not the viewer.
        assertEquals("派活人:老王", text(list.getAdapter().getView(1, null, list), R.id.assign_people));
    }

    @Test
    public void aFailedReloadOfMyGrabbedTasksEndsThePull() throws Exception {
        merchant("13800000054", "小李", 31.235, 121.47);
        CommonHuoActivity activity = Robolectric.buildActivity(CommonHuoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommonHuoActivity.class).putExtra("invoke_source", 2)).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pahuoList);

        // The service is out of reach while the list is pulled down.
        String serviceUrl = System.getProperty(ServiceHosts.PROPERTY);
        // Binding to port 0 gets a free port from the system; closing the socket leaves a port on
        // which nothing listens, so requests to it are refused.
        ServerSocket unused = new ServerSocket(0);
        unused.close();
        System.setProperty(ServiceHosts.PROPERTY, "http://127.0.0.1:" + unused.getLocalPort());
        // The service address is restored in finally, so a failure here doesn't leave later tests
        // pointed at the dead port.
        try {
            pull.setRefreshing();
            // The test passes only if the failed reload takes the list out of its refreshing
            // state.
            waitFor(() -> !pull.isRefreshing());
        } finally {
            System.setProperty(ServiceHosts.PROPERTY, serviceUrl);
        }
    }
}
