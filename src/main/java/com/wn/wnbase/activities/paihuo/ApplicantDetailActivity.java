/*
 * Shows the details of either an applicant or an assigner, chosen by the "invoke_source" extra,
 * and drives the requests behind that screen. onCreate stores the intent extras in a DetailState
 * and starts one query. onResult dispatches each reply by its URL tag, keeps the response in the
 * same DetailState and then swaps a detail fragment into android.R.id.content. Some replies start
 * the next step: an applicant with status "5" triggers a comment query, and a successful assign
 * opens the payment screen. The payment result either reloads the detail or cancels the trade, and
 * a successful cancel reloads the detail too.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.AssignInfo;
import com.wn.wnbase.managers.paihuo.entry.GrabComment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import merchant.help2.HelpApi;
import merchant.help2.HelpApi2;
import com.wn.merchant.R;
import merchant.response.ApplicantDetailResponse;
import merchant.response.ApplicantPersonalResponse;
import merchant.response.AssignCommentListResult;
import merchant.response.AssignPayResponse;
import merchant.response.AssignPersonalResponse;
import merchant.common.StateView;

public class ApplicantDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    /**
     * Public so that ApplicantPhrDetailFragment can page comments through its host. It is only
     * created on the assigner path (tag other than 1).
     */
    public HelpApi assignPresenter;
    /**
     * Only created on the tag 1 path, so requestAssign, the payment result handling and the
     * re-query after a cancel all depend on the activity having been started with invoke_source 1.
     */
    private HelpApi2 applicantPresenter;
    private StateView stateLayout;

    /**
     * Casts the object built by createPersistence. Every request parameter and response is kept
     * there instead of in fields of the activity.
     */
    private DetailState getHolder() {
        return (DetailState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new DetailState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applicant_detail);
        setupActionBar();
        setTitle("个人详情");

        // Defaults to 1 when the extra is absent. Any other value sends onCreate down the assigner
        // branch.
        getHolder().tag = getIntent().getIntExtra("invoke_source",1);
        stateLayout = new StateView(this, (FrameLayout) findViewById(R.id.root_view));
        // Starts with no overlay. onStart switches it to loading once a request begins.
        stateLayout.setState(StateView.ViewState.STATE_NULL);

        if (getHolder().tag == 1) {
            applicantPresenter = new HelpApi2(getLifecycleTracker());
            getHolder().isTaDetail = getIntent().getBooleanExtra("isTaDetail", false);
            if (getHolder().isTaDetail) {
                getHolder().applicant_account_id = getIntent().getStringExtra("applicant_account_id");
                getHolder().applicant_entity_id = getIntent().getStringExtra("applicant_entity_id");
                // The reply to this query is handled in the help_queryapplicantdetail branch of
                // onResult, which casts it to ApplicantPersonalResponse when isTaDetail is set.
                applicantPresenter.queryGrabPersonal(getHolder().applicant_account_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                getHolder().applicant_id = getIntent().getStringExtra("applicant_id");
                getHolder().can_assign = getIntent().getBooleanExtra("can_assign", false);
                applicantPresenter.queryApplicantDetail(getHolder().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else {
            getHolder().assign_account_id = getIntent().getStringExtra("assign_account_id");
            getHolder().assign_entity_id = getIntent().getStringExtra("assign_entity_id");
            getHolder().assign_cellphone = getIntent().getStringExtra("assign_cellphone");
            assignPresenter = new HelpApi(getLifecycleTracker());
            assignPresenter.queryAssignPersonal(getHolder().assign_account_id, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Fills the arguments for the applicant fragment. can_assign, has_can_assign and the comments
     * are only passed for a normal applicant, not for isTaDetail.
     */
    private void showQhrDetail() {
        ApplicantQhrDetailFragment fragment = new ApplicantQhrDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("applicant", getHolder().applicant);
        args.putBoolean("isTaDetail", getHolder().isTaDetail);
        if (!getHolder().isTaDetail) {
            args.putBoolean("can_assign", getHolder().can_assign);
            // Lets the fragment tell an absent can_assign extra apart from one that is explicitly
            // false, since getBooleanExtra returns false in both cases.
            args.putBoolean("has_can_assign", getIntent().hasExtra("can_assign"));
            args.putSerializable("comment", getHolder().grab_comments);
        }
        fragment.setArguments(args);
        // Uses replace on the window content, so each later reload swaps in a fresh fragment
        // rather than stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Passes the assigner's profile and the raw id strings. The fragment needs the ids for paging
     * comments and for chat.
     */
    private void showPhrDetail() {
        ApplicantPhrDetailFragment fragment = new ApplicantPhrDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("assign", getHolder().mAssign);
        args.putString("assign_account_id", getHolder().assign_account_id);
        args.putString("assign_entity_id", getHolder().assign_entity_id);
        args.putString("assign_cellphone", getHolder().assign_cellphone);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Holds every value the request chain needs between callbacks: the intent parameters, the
     * loaded applicant or assigner, the pending trade number and the accumulated comments.
     */
    private static class DetailState extends PersistenceState {
        int tag;
        boolean isTaDetail, can_assign;
        String applicant_id, applicant_account_id, applicant_entity_id;
        String assign_account_id, assign_entity_id, assign_cellphone;
        String trade_no;
        Applicant applicant;
        AssignInfo mAssign;
        ArrayList<GrabComment> grab_comments = new ArrayList<GrabComment>();
    }

    /**
     * Its reply comes back through onResult under the "help_assign" tag, which opens the payment
     * screen.
     */
    public void requestAssign(String applicant_account_id, String applicant_entity_id) {
        applicantPresenter.assignApplicant(applicant_account_id, applicant_entity_id, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {
        // Used as the request-start hook: the loading state stays up until onResult or onFailure
        // clears it.
        stateLayout.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String absoluteUrl, Boolean isSuccess, String message, Object data) {
        // Every reply clears the loading overlay before it is dispatched. The URL tags are
        // distinct, so at most one branch below runs per reply.
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        if (absoluteUrl.equals("help_queryapplicantdetail")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(message) ? "获取详情失败" : message);
                finish();
            } else {
                if (getHolder().isTaDetail) {
                    ApplicantPersonalResponse resp = (ApplicantPersonalResponse) data;
                    getHolder().applicant = resp.grab_personal;
                    getHolder().applicant.setApplicant_account_id(getHolder().applicant_account_id);
                    getHolder().applicant.setApplicant_entity_id(getHolder().applicant_entity_id);
                    showQhrDetail();
                } else {
                    ApplicantDetailResponse resp = (ApplicantDetailResponse) data;
                    getHolder().applicant = resp.applicant;
                    // Status "5" delays the fragment until the comment query answers, and
                    // showQhrDetail is then called from the help_queryassigncomment branch. If
                    // that query fails, only a toast is shown.
                    if (resp.applicant.getApplicant_status().equals("5")) {
                        applicantPresenter.queryAssignComment(getHolder().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
                    } else
                        showQhrDetail();
                }
            }
        }
        if (absoluteUrl.equals("help_queryassigncomment")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(message) ? "获取评价失败" : message);
            } else {
                AssignCommentListResult resp = (AssignCommentListResult) data;
                if (resp.assign_comments != null && resp.assign_comments.length > 0) {
                    // Appends to the list held in DetailState, which showQhrDetail hands to the
                    // fragment as "comment".
                    Collections.addAll(getHolder().grab_comments, resp.assign_comments);
                }
                showQhrDetail();
            }
        }
        if (absoluteUrl.equals("help_queryassignpersonal")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(message) ? "获取详情失败" : message);
                finish();
            } else {
                AssignPersonalResponse resp = (AssignPersonalResponse) data;
                getHolder().mAssign = resp.assign_personal;
                showPhrDetail();
            }
        }
        if (absoluteUrl.equals("help_assign")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(message) ? "派活失败" : message);
            } else {
                AssignPayResponse resp = (AssignPayResponse) data;
                // Saves the trade number so that onActivityResult can cancel this trade if the
                // payment screen returns without RESULT_OK.
                getHolder().trade_no = resp.trade_no;
                Intent intent = new Intent(ApplicantDetailActivity.this, CommonOrderPayActivity.class);
                intent.putExtra("key_pay_tag", 2);
                // The payment screen receives the trade number wrapped as a one-element array.
                intent.putExtra("key_trade_no", new String[]{resp.trade_no});
                intent.putExtra("key_deadline", resp.payment_deadline);
                intent.putExtra("key_total_cash", resp.transaction_price);
                intent.putExtra("key_total_gold", resp.transaction_gold);
                intent.putExtra("account_gold_total", resp.account_gold_total);
                // Request code 1000 is the only code onActivityResult reacts to.
                startActivityForResult(intent, 1000);
            }
        }
        if (absoluteUrl.equals("help_cancelpayment")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(message) ? "取消派活失败" : message);
            } else {
                // After a successful cancel, reloads the applicant so that the shown status
                // reflects the cancelled assignment.
                applicantPresenter.queryApplicantDetail(getHolder().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        // Builds a toast from the server_error string, the request tag and the HTTP code, e.g. "…,
        // help_assign  code:500".
        showToast(getString(R.string.server_error) + ", " + tag + "  code:" + code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // RESULT_OK means the payment finished. Any other result, including a back press that
            // gives RESULT_CANCELED, falls through to the cancel request.
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // apply() writes the flag asynchronously before the detail is reloaded.
                preferences.edit().putBoolean("isNeedRefresh", true).apply();
                applicantPresenter.queryApplicantDetail(getHolder().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                // payment not completed: cancel the pending trade
                applicantPresenter.cancelPayment(getHolder().trade_no, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }
}
