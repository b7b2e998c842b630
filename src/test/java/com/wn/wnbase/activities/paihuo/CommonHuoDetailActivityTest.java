/*
 * Robolectric tests of CommonHuoDetailActivity from both sides, chosen by "invoke_source": 2 for
 * the grabber and 1 for the poster, each with a "help_id". Accounts, tasks and sign-ups are made
 * with the TaskTestSupport helpers. States that only a payment could reach are written straight
 * into the tasks() records. Each test opens the screen, waits until the detail fragment's status
 * or button text reads as expected, acts through its buttons and dialogs, and checks both the
 * views and the stored help and applicant records. The last test pauses and resumes one activity,
 * so it keeps the controller instead of opening through open().
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wn.merchant.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Store;

/** A task's detail: the grab side signs up and answers an assignment, the post side sees the applicants and confirms the work done. */
@RunWith(RobolectricTestRunner.class)
public class CommonHuoDetailActivityTest extends TaskTestSupport {

    /**
     * setup() takes the activity through create, start and resume, so it is ready for clicks when
     * returned.
     */
    private static CommonHuoDetailActivity open(int side, String helpId) {
        return controller(side, helpId).setup().get();
    }

    /**
     * Returns the controller itself so a test can pause and resume the same activity later.
     */
    private static ActivityController<CommonHuoDetailActivity> controller(int side, String helpId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonHuoDetailActivity.class)
                .putExtra("invoke_source", side).putExtra("help_id", helpId);
        return Robolectric.buildActivity(CommonHuoDetailActivity.class, intent);
    }

    /** The detail fragment shown once its status reads as expected. */
    private static Fragment shown(CommonHuoDetailActivity activity, String status) throws Exception {
        // Matching the status text, not just any fragment, makes sure the fragment returned shows
        // the loaded task; the fragment is looked up again on return because the one seen in the
        // condition isn't kept.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            return f != null && f.getView() != null && text(f.getView(), R.id.status).equals(status);
        });
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aGrabberSignsUpWithAQuote() throws Exception {
        merchant("13800000041", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        merchant("13800000042", "小李", 31.235, 121.47);

        // 小李 was the last account made, so the task is opened on the grab side as 小李.
        CommonHuoDetailActivity activity = open(2, helpId);
        Fragment detail = shown(activity, "状态:0人报名");
        assertEquals("帮我取个快递", text(detail.getView(), R.id.activity_content));
        assertEquals("老王", text(detail.getView(), R.id.assign_name));
        assertOnScreen(detail.getView().findViewById(R.id.operate_2));
        detail.getView().findViewById(R.id.operate_2).performClick();
        Dialog signup = ShadowDialog.getLatestDialog();
        assertEquals("报价", ((EditText) signup.findViewById(R.id.price)).getHint().toString());
        assertEquals("留言", ((EditText) signup.findViewById(R.id.message)).getHint().toString());
        assertOnScreen(signup.findViewById(R.id.message));
        ((EditText) signup.findViewById(R.id.price)).setText("18");
        ((EditText) signup.findViewById(R.id.message)).setText("马上到");
        // Confirming the sign-up brings up a second dialog; the test waits until the newest dialog
        // is no longer the sign-up one, then confirms that one too.
        signup.findViewById(R.id.confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != signup);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // The status changes only after both confirms, and the offer then shows as "￥18".
        detail = shown(activity, "状态:你已报名成功,请等待对方的指派");
        assertEquals("￥18", text(detail.getView(), R.id.offer_price));
        // applicantsOf reads the stored sign-ups; the one record holds the offer and message just
        // typed.
        JSONObject applicant = applicantsOf(helpId).get(0);
        assertEquals("18", applicant.getString("offer_price"));
        assertEquals("马上到", applicant.getString("applicant_comment"));
    }

    @Test
    public void aSignUpAfterTheTaskWasAssignedIsRefusedWithTheServiceMessage() throws Exception {
        merchant("13800000043", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        merchant("13800000044", "小李", 31.235, 121.47);
        CommonHuoDetailActivity activity = open(2, helpId);
        Fragment detail = shown(activity, "状态:0人报名");
        // The task is set to "2" after the screen has loaded, so the screen still offers sign-up;
        // the refusal then comes from the service, and its message is shown as a toast.
        tasks().tasks.get(helpId).put("help_status", "2");

        detail.getView().findViewById(R.id.operate_2).performClick();
        Dialog signup = ShadowDialog.getLatestDialog();
        ((EditText) signup.findViewById(R.id.price)).setText("18");
        signup.findViewById(R.id.confirm).performClick();

        waitFor(() -> "报名已截止".equals(ShadowToast.getTextOfLatestToast()));
        // The refused sign-up leaves no applicant behind.
        assertEquals(0, applicantsOf(helpId).size());
    }

    /** 老王's task, which 小李 signed up for, assigned to 小李 and paid for; its help and applicant ids. */
    private String[] assignedTask(String ownerPhone, String grabberPhone) throws Exception {
        merchant(ownerPhone, "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        merchant(grabberPhone, "小李", 31.235, 121.47);
        String applicantId = signUp(helpId, "18", "马上到", 31.235, 121.47);
        // Assigned and paid for: the payment itself can't run here (it stays unpaid in the stand-in).
        tasks().applicants.get(applicantId).put("applicant_status", "3").put("final_price", "18");
        tasks().tasks.get(helpId).put("help_status", "2");
        // Order matters to callers: [0] is the help id, [1] the applicant id.
        return new String[] {helpId, applicantId};
    }

    @Test
    public void aGrabberAcceptsThePaidAssignment() throws Exception {
        String[] ids = assignedTask("13800000045", "13800000046");
        String helpId = ids[0], applicantId = ids[1];

        CommonHuoDetailActivity activity = open(2, helpId);
        Fragment detail = shown(activity, "状态: 老王 将活指派给了你");
        // In the assigned state operate_2 is the accept button; accepting moves the applicant to
        // "4".
        detail.getView().findViewById(R.id.operate_2).performClick();

        shown(activity, "状态: 老王 已将悬赏支付到平台,任务确认完成后,您将收到悬赏!");
        assertEquals("4", tasks().applicants.get(applicantId).getString("applicant_status"));
    }

    @Test
    public void aGrabberRejectsTheAssignment() throws Exception {
        String[] ids = assignedTask("13800000049", "13800000050");
        String helpId = ids[0], applicantId = ids[1];

        CommonHuoDetailActivity activity = open(2, helpId);
        Fragment detail = shown(activity, "状态: 老王 将活指派给了你");
        assertEquals("拒绝", text(detail.getView(), R.id.operate_1));
        assertEquals("接受", text(detail.getView(), R.id.operate_2));
        // operate_1 is the reject button; rejecting moves the applicant to "6".
        detail.getView().findViewById(R.id.operate_1).performClick();

        shown(activity, "状态: 您已拒绝了老王的指派!");
        assertEquals("6", tasks().applicants.get(applicantId).getString("applicant_status"));
    }

    @Test
    public void thePosterSeesTheApplicantAndConfirmsTheWorkDone() throws Exception {
        Store.Account poster = merchant("13800000047", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        merchant("13800000048", "小李", 31.235, 121.47);
        String applicantId = signUp(helpId, "18", "马上到", 31.235, 121.47);
        // The poster logs back in so the task opens on the post side, where the applicants are
        // listed.
        logInAs(poster);

        CommonHuoDetailActivity activity = open(1, helpId);
        Fragment detail = shown(activity, "状态:1人报名");
        assertEquals("参与报名人数(1)", text(detail.getView(), R.id.participants_num));
        assertEquals("小李", text(detail.getView().findViewById(R.id.participants), R.id.participant_name));
        // The first screen is finished before the records are edited and a fresh one is opened, so
        // the new instance loads the edited state.
        activity.finish();

        // Assigned, paid and accepted (the payment can't run here).
        tasks().applicants.get(applicantId).put("applicant_status", "4").put("final_price", "18");
        tasks().tasks.get(helpId).put("help_status", "2");
        CommonHuoDetailActivity again = open(1, helpId);
        // This state is recognised by the operate button's label, not by the status text.
        waitFor(() -> {
            Fragment f = again.getSupportFragmentManager().findFragmentById(android.R.id.content);
            return f != null && f.getView() != null && text(f.getView(), R.id.operate).equals("确定任务完成");
        });
        again.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.operate).performClick();
        // The click opens a confirm dialog; confirming it sets the task to "3" and the applicant
        // to "5".
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        waitFor(() -> "3".equals(tasks().tasks.get(helpId).getString("help_status")));
        assertEquals("5", tasks().applicants.get(applicantId).getString("applicant_status"));
    }

    @Test
    public void thePosterScrollsToEachOfThreeApplicantsAtFullWidth() throws Exception {
        Store.Account poster = merchant("13800000051", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        // i runs 2 to 4: phones ending 52, 53 and 54 and names 小李2 to 小李4, each signing up right
        // after it is made.
        for (int i = 2; i <= 4; i++) {
            merchant("1380000005" + i, "小李" + i, 31.235, 121.47);
            signUp(helpId, "18", "马上到" + i, 31.235, 121.47);
        }
        logInAs(poster);

        ViewGroup participants = (ViewGroup) shown(open(1, helpId), "状态:3人报名").getView().findViewById(R.id.participants);
        assertEquals(3, participants.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertOnScreen(participants.getChildAt(i));
            // Each applicant card must fill the container's width and be reachable by scrolling.
            assertEquals("applicant " + i + "'s width", participants.getWidth(), participants.getChildAt(i).getWidth());
        }
    }

    @Test
    public void aRefreshOfAnOpenTaskShowsEachExpertOnce() throws Exception {
        Store.Account poster = merchant("13800000055", "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        Store.Account expert = merchant("13800000056", "小李", 31.235, 121.47);
        // The only account besides the poster, following one tag; the test expects it to be shown
        // as the single expert.
        tasks().followed.put(expert.id, Arrays.asList("跑腿"));
        logInAs(poster);
        ActivityController<CommonHuoDetailActivity> controller = controller(1, helpId).setup();
        Fragment first = shown(controller.get(), "状态:0人报名");
        waitFor(() -> ((ViewGroup) first.getView().findViewById(R.id.experts)).getChildCount() > 0);

        // Back from an applicant's detail that asked for a refresh.
        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("isNeedRefresh", true).apply();
        controller.resume();

        // The wait is on a fragment other than first, whose experts row has filled, so the count
        // below reads the reloaded list.
        waitFor(() -> {
            Fragment f = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
            return f != first && f.getView() != null && ((ViewGroup) f.getView().findViewById(R.id.experts)).getChildCount() > 0;
        });
        Fragment again = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Exactly one child: the reload must not add the same expert a second time.
        assertEquals(1, ((ViewGroup) again.getView().findViewById(R.id.experts)).getChildCount());
    }
}
