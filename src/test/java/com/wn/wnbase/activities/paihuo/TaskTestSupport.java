package com.wn.wnbase.activities.paihuo;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.paihuo.entry.HelpSummary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.auth.LoginResponse;
import merchant.help2.HelpApi;
import merchant.help2.HelpApi2;
import merchant.response.CreateHelpResult;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.Store;
import standin.TaskEndpoints;

/** Base of the task tests: merchants signed in at a place, and tasks posted and signed up for through the app's own calls. */
public abstract class TaskTestSupport extends LocationStandInSupport {

    /** A plain screen of the app's base class that holds a tab's fragment, as the main tab host does. */
    public static class Host extends BaseActivity {
    }

    /** The answer of one request of the app's managers. */
    public static class Reply implements HttpDataManager.HttpCallback {
        public Boolean success;
        public String message;
        public Object response;

        public void onResult(String tag, Boolean success, String message, Object response) {
            this.message = message;
            this.response = response;
            this.success = success;
        }

        public void onFailure(String tag, int code) {
            this.message = "HTTP " + code;
            this.success = false;
        }

        public void onStart(String tag) {
        }

        public Reply await() throws Exception {
            waitFor(() -> success != null);
            return this;
        }

        public WeakReference<HttpDataManager.HttpCallback> ref() {
            return com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(this);
        }
    }

    /** A merchant with a shop, signed in through the app's log-in, the device at lat/lng. */
    protected static Store.Account merchant(String phone, String name, double lat, double lng) throws Exception {
        Store.Account account = newAccount(phone, 1);
        account.userName = name;
        signIn(account);
        locateAt(lat, lng);
        return account;
    }

    /**
     * Logs the app in as the account again through its own log-in. The log-in request reads the
     * app's response cache (READ_CACHE_IF_NEEDED), so a second log-in of the same account would get
     * its first answer without a session: the cache is dropped first, as onLoggedOut does.
     */
    protected static void logInAs(Store.Account account) throws Exception {
        HttpDataManager.clearCache();
        Reply reply = new Reply();
        new UserAccountManager(new TaskController()).loginWithPassword(account.phone, "secret", reply.ref());
        reply.await();
        if (!reply.success) {
            throw new AssertionError(reply.message);
        }
        UserAccountManager.applyLoginResponse((LoginResponse) reply.response);
    }

    /** The signed-in merchant posts a task (tag 跑腿, 24 hours, within 2 km) through the app's own create call. */
    protected static String postTask(String content, double price, double lat, double lng) throws Exception {
        HelpSummary task = new HelpSummary();
        task.setSignupCount(101);
        task.setCategory("上海市");
        task.setName("南京东路1号");
        task.setCount(24);
        task.setLon(lat);
        task.setLat(lng);
        task.setContent(content);
        task.setStatus(price > 0 ? 1 : 2);
        task.setPrice(price);
        task.setRewardMode(2000);
        Reply reply = new Reply();
        new HelpApi2(new TaskController()).createHelp(task, reply.ref());
        reply.await();
        if (!reply.success) {
            throw new AssertionError(reply.message);
        }
        return ((CreateHelpResult) reply.response).help_id;
    }

    /** The signed-in merchant signs up for the task through the app's own call; returns the stand-in's applicant id. */
    protected static String signUp(String helpId, String price, String comment, double lat, double lng) throws Exception {
        Reply reply = new Reply();
        new HelpApi(new TaskController()).signUp(helpId, price, comment, "上海市", "南京东路", "" + lat, "" + lng, 0, reply.ref());
        reply.await();
        if (!reply.success) {
            throw new AssertionError(reply.message);
        }
        for (JSONObject applicant : tasks().applicants.values()) {
            if (applicant.getString("help_id").equals(helpId) && applicant.getString("applicant_comment").equals(comment)) {
                return applicant.getString("applicant_id");
            }
        }
        throw new AssertionError("no sign-up");
    }

    /**
     * 老王 (signed in at the end) posted a task that 小李 signed up for and did: the assignment's
     * payment can't run here, so the stand-in is given the paid and accepted state, and 老王
     * confirms the work done through the app's own call. Returns {poster, grabber, help_id, applicant_id}.
     */
    protected static Object[] finishedTask(String posterPhone, String grabberPhone) throws Exception {
        Store.Account poster = merchant(posterPhone, "老王", 31.23, 121.47);
        String helpId = postTask("帮我取个快递", 20, 31.23, 121.47);
        Store.Account grabber = merchant(grabberPhone, "小李", 31.235, 121.47);
        String applicantId = signUp(helpId, "18", "马上到", 31.235, 121.47);
        tasks().applicants.get(applicantId).put("applicant_status", "4").put("final_price", "18");
        tasks().tasks.get(helpId).put("help_status", "2");
        logInAs(poster);
        Reply reply = new Reply();
        new HelpApi2(new TaskController()).confirmTaskFinish(applicantId, reply.ref());
        if (!reply.await().success) {
            throw new AssertionError(reply.message);
        }
        return new Object[] {poster, grabber, helpId, applicantId};
    }

    /** The stand-in's sign-ups for the task. */
    protected static List<JSONObject> applicantsOf(String helpId) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject applicant : tasks().applicants.values()) {
            if (applicant.getString("help_id").equals(helpId)) {
                list.add(applicant);
            }
        }
        return list;
    }

    protected static TaskEndpoints.Tasks tasks() {
        return TaskEndpoints.of(service.store);
    }

    /** The fragment in a plain host, as the main tab host or a detail screen adds it. */
    protected static <T extends Fragment> T show(Class<T> type, Bundle args) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        @SuppressWarnings("unchecked")
        T fragment = (T) Fragment.instantiate(host, type.getName(), args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
