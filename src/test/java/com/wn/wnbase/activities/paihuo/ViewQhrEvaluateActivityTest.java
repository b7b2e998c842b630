/*
 * Finishes a task between two merchants, and has the poster, who is still signed in, leave a
 * five-star comment on the assignment. It then opens the grabber's reviews screen with the
 * grabber's account id and first entity id, and checks that the single comment row shows the
 * comment text and the poster's name.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.help2.HelpApi2;
import merchant.task.TaskController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Store;

/** All that posters said of a grabber, opened from the grabber's detail. */
@RunWith(RobolectricTestRunner.class)
public class ViewQhrEvaluateActivityTest extends TaskTestSupport {

    @Test
    public void listsThePostersCommentsOnTheGrabber() throws Exception {
        Object[] done = finishedTask("13800000091", "13800000092");
        Store.Account grabber = (Store.Account) done[1];
        Reply said = new Reply();
        // The assignment is keyed by the applicant id (done[3]), and the star rating is sent as
        // the string "5".
        new HelpApi2(new TaskController()).assignComment((String) done[3], "又快又好", "5", said.ref());
        said.await();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewQhrEvaluateActivity.class)
                .putExtra("account_id", String.valueOf(grabber.id)).putExtra("entity_id", String.valueOf(grabber.entityIds.get(0)));

        ViewQhrEvaluateActivity activity = Robolectric.buildActivity(ViewQhrEvaluateActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.evaluateList)).getRefreshableView();
        int headers = list.getHeaderViewsCount() + list.getFooterViewsCount();
        // Subtracting the header and footer views leaves exactly the one comment.
        waitFor(() -> list.getAdapter().getCount() - headers == 1);

        // Position 1 is the first comment, because a header view takes position 0.
        assertEquals("又快又好", text(list.getAdapter().getView(1, null, list), R.id.comment_content));
        assertEquals("老王", text(list.getAdapter().getView(1, null, list), R.id.comment_name));
    }
}
