/*
 * Robolectric tests of ApplicantDetailActivity, one for each value of its "invoke_source" extra: 1
 * with an applicant id and "can_assign", and 2 with an assigned account, entity and phone. Each
 * test builds accounts, a task and its sign-ups with the TaskTestSupport helpers, logs in as the
 * viewer and starts the activity. It then waits until the fragment in android.R.id.content shows
 * the expected name. The assertions read both the fragment's views and the records kept in
 * tasks(), which change as the screen acts.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.managers.paihuo.entry.GrabComment;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.util.Arrays;

import merchant.help2.HelpApi;
import merchant.task.TaskController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/** A person's detail: the applicant as the poster sees them (and assigns them), and the poster as a grabber sees them. */
@RunWith(RobolectricTestRunner.class)
public class ApplicantDetailActivityTest extends TaskTestSupport {

    /**
     * Waits until a fragment sits in the content container with a view whose text at id equals
     * value, then looks it up again, because the one seen inside the condition isn't kept;
     * checking the text makes sure the loaded state is shown, not an empty first view.
     */
    private static Fragment shown(ApplicantDetailActivity activity, int id, String value) throws Exception {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            return f != null && f.getView() != null && text(f.getView(), id).equals(value);
        });
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void thePosterAssignsAnApplicantAndAnUnfinishedPaymentUndoesIt() throws Exception {
        Store.Account poster = merchant("13800000061", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        Store.Account applicant = merchant("13800000062", "小李", 31.235, 121.47);
        // Four followed tags for the applicant, one more than three, which is what makes the right
        // arrow checked below visible.
        tasks().followed.put(applicant.id, Arrays.asList("跑腿", "维修", "搬家", "家教"));
        // signUp gives back the applicant id that the intent below passes as "applicant_id".
        String applicantId = signUp(helpId, "18", "马上到", 31.235, 121.47);
        // The applicant was the last account made, so the test logs back in as the poster, the
        // side that may assign.
        logInAs(poster);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicantDetailActivity.class)
                .putExtra("invoke_source", 1).putExtra("applicant_id", applicantId).putExtra("can_assign", true);

        ApplicantDetailActivity activity = Robolectric.buildActivity(ApplicantDetailActivity.class, intent).setup().get();
        Fragment detail = shown(activity, R.id.name, "小李");
        assertEquals("￥18", text(detail.getView(), R.id.offer_price));
        assertEquals("马上到", text(detail.getView(), R.id.applicant_comment));
        assertOnScreen(detail.getView().findViewById(R.id.talk));
        // More than three tags: the arrow tells that the rest can be shown.
        assertOnScreen(detail.getView().findViewById(R.id.right_arrow));
        // The operate button opens the assign dialog; the final price of 16 is lower than the
        // offer of 18, and it is 16 that must reach the pay screen as "key_total_cash".
        detail.getView().findViewById(R.id.operate).performClick();
        Dialog assign = ShadowDialog.getLatestDialog();
        ((EditText) assign.findViewById(R.id.final_price)).setText("16");
        assign.findViewById(R.id.confirm).performClick();

        ShadowActivity screen = shadowOf(activity);
        // The pay screen is started for a result; the peek doesn't consume it, so the wait can
        // repeat until the get below takes it.
        waitFor(() -> screen.peekNextStartedActivityForResult() != null);
        Intent pay = screen.getNextStartedActivityForResult().intent;
        assertEquals(CommonOrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("16", pay.getStringExtra("key_total_cash"));
        // The applicant's status is already "2" once the assign is confirmed, before any payment
        // is made.
        assertEquals("2", tasks().applicants.get(applicantId).getString("applicant_status"));

        // A cancelled result from the pay screen makes the activity undo the assignment; the undo
        // is not immediate, so the test waits for the applicant's status to return to "1" and then
        // checks the task's status is "1" too.
        screen.receiveResult(pay, Activity.RESULT_CANCELED, null);
        waitFor(() -> "1".equals(tasks().applicants.get(applicantId).getString("applicant_status")));
        assertEquals("1", tasks().tasks.get(helpId).getString("help_status"));
    }

    @Test
    public void aGrabberSeesThePosterAndWhatGrabbersSaidOfThem() throws Exception {
        // The values are read back by cast: [0] the poster, [1] the grabber who finished the task,
        // [2] the id passed to grabComment.
        Object[] done = finishedTask("13800000063", "13800000064");
        Store.Account poster = (Store.Account) done[0];
        logInAs((Store.Account) done[1]);
        Reply said = new Reply();
        // The grabber rates the poster "5.0" through the same HelpApi the app uses, and the reply
        // is awaited before the screen opens, so the comment is there when the screen loads.
        new HelpApi(new TaskController()).grabComment((String) done[2], "人很好", "5.0", String.valueOf(((Store.Account) done[1]).id), "0", said.ref());
        said.await();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicantDetailActivity.class)
                .putExtra("invoke_source", 2).putExtra("assign_account_id", String.valueOf(poster.id))
                .putExtra("assign_entity_id", String.valueOf(poster.entityIds.get(0))).putExtra("assign_cellphone", poster.phone);

        ApplicantDetailActivity activity = Robolectric.buildActivity(ApplicantDetailActivity.class, intent).setup().get();
        Fragment detail = shown(activity, R.id.name, "老王");
        // One finished task counts as "1次", and the one rating gives "5.0分".
        assertEquals("1次", text(detail.getView(), R.id.success_grab));
        assertEquals("5.0分", text(detail.getView(), R.id.grab_stars));
        ListView comments = ((PullToRefreshListView) detail.getView().findViewById(R.id.commentList)).getRefreshableView();
        // The list's header and footer rows are counted once, so the wait compares only the data
        // rows with 1.
        int headers = comments.getHeaderViewsCount() + comments.getFooterViewsCount();
        waitFor(() -> comments.getAdapter().getCount() - headers == 1);
        // The one comment is read at position 1, the row after the list's leading header.
        assertEquals("人很好", ((GrabComment) comments.getAdapter().getItem(1)).getComment_content());
        assertEquals("人很好", text(comments.getAdapter().getView(1, null, comments), R.id.comment_content));
    }
}
