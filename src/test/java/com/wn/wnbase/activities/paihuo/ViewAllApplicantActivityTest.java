/*
 * Builds a task and its sign-ups through the app's own calls, fetches the task detail to get its
 * applicant array, and passes that array with a can_assign flag to the all-applicants screen. In
 * the first test four merchants sign up, and tapping a row opens the applicant detail with the
 * flag carried over. In the second test the task is already finished. The poster rates the
 * applicant from the row's review dialog, and the row's button turns into the view-review label
 * once the comment is stored.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.wn.merchant.R;
import com.wn.wnbase.managers.paihuo.entry.Applicant;

import merchant.help2.HelpApi2;
import merchant.result.GrabDetailResult;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** All applicants of a task, opened as the posted task's detail opens it; the one who did it is reviewed here. */
@RunWith(RobolectricTestRunner.class)
public class ViewAllApplicantActivityTest extends TaskTestSupport {

    /**
     * The detail is queried as whichever merchant is signed in at the time. A failed query only
     * sets success, leaving response null, so the dereference of .help would then throw a
     * NullPointerException.
     */
    private static Applicant[] applicants(String helpId) throws Exception {
        Reply reply = new Reply();
        new HelpApi2(new TaskController()).queryHelpDetail(helpId, reply.ref());
        return ((GrabDetailResult) reply.await().response).help.getApplicants();
    }

    @Test
    public void listsTheApplicantsAndOpensOneThatCanStillBeAssigned() throws Exception {
        merchant("13800000071", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        // Each pass signs in a new merchant (phones 13800000080 to 13800000083) about 556 m north
        // of the task and offers prices "10" to "13". The rows therefore come out in sign-up
        // order.
        for (int i = 0; i < 4; i++) {
            merchant("1380000008" + i, "帮手" + i, 31.235, 121.47);
            signUp(helpId, "1" + i, "马上到", 31.235, 121.47);
        }
        // After the loop the last helper is still signed in, so the poster signs in again. logInAs
        // drops the response cache first, so this second log-in is not answered from the cached
        // first one.
        logInAs(service.store.byPhone.get("13800000071"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAllApplicantActivity.class)
                .putExtra("applicants", applicants(helpId)).putExtra("can_assign", true);

        ViewAllApplicantActivity activity = Robolectric.buildActivity(ViewAllApplicantActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.applicantList);
        // This plain ListView has no header, so the count is exactly the four sign-ups.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("帮手3", text(row, R.id.participant_name));
        list.performItemClick(row, 3, 3);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicantDetailActivity.class.getName(), next.getComponent().getClassName());
        // The flag given to this screen is passed on to the applicant detail it opens.
        assertTrue(next.getBooleanExtra("can_assign", false));
    }

    @Test
    public void thePosterReviewsTheApplicantWhoDidTheTask() throws Exception {
        // done holds {poster, grabber, help_id, applicant_id}, and finishedTask leaves the poster
        // signed in, which the review call needs.
        Object[] done = finishedTask("13800000075", "13800000076");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAllApplicantActivity.class)
                .putExtra("applicants", applicants((String) done[2])).putExtra("can_assign", false);
        ViewAllApplicantActivity activity = Robolectric.buildActivity(ViewAllApplicantActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.applicantList);
        View row = list.getAdapter().getView(0, null, list);
        // The finished task has one applicant, so that applicant is row 0.
        assertEquals("已完成", text(row, R.id.status));

        row.findViewById(R.id.evaluate).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.stars)).setRating(4);
        ((EditText) review.findViewById(R.id.evaluate)).setText("干得漂亮");
        review.findViewById(R.id.confirm).performClick();

        // Each poll builds a fresh row view, so the check sees the adapter's current data, not a
        // cached view.
        waitFor(() -> "看评价".equals(text(list.getAdapter().getView(0, null, list), R.id.evaluate)));
        // Comments are appended to the store's list, so the newest one is last.
        JSONObject comment = tasks().comments.get(tasks().comments.size() - 1);
        assertEquals("干得漂亮", comment.getString("comment_content"));
        assertEquals(4.0, comment.getDouble("comment_star"), 0);
    }
}
