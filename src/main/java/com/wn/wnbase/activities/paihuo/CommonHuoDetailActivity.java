/*
 * Loads one help order by id and shows it in a fragment that fills the screen,
 * PaiHuoDetailFragment for source 1 or QiangHuoDetailFragment for source 2. The device location is
 * captured once in onCreate and reused for every grab-side request and the signup. Public methods
 * such as submitSignup, acceptApplicant and submitComment send actions; when an action succeeds,
 * onResult queries the detail again and the fragment is rebuilt from the new data. A failed detail
 * query closes the activity.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.HelpOrder;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import com.wn.merchant.R;
import merchant.common.StateView;
import merchant.result.GrabDetailResult;
import merchant.result.HelpTaListResult;
import merchant.help2.HelpApi;
import merchant.help2.HelpApi2;
import merchant.session.AppState;

/**
 * Both API managers report back through this one callback, and each response is routed by its api
 * name.
 */
public class CommonHuoDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    private StateView stateView;
    /**
     * Only the manager that matches tag is created; methods using the other one need that tag to
     * have been set.
     */
    private HelpApi2 paiHuoManager;
    private HelpApi qiangHuoManager;
    @Override
    protected PersistenceState createPersistence() {
        return new HuoDetailState();
    }

    private HuoDetailState getDetailState() {
        return (HuoDetailState)getPersistence();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_huo_detail);
        setupActionBar();
        setTitle("");

        getDetailState().tag = getIntent().getIntExtra("invoke_source",1);
        getDetailState().help_id = getIntent().getStringExtra("help_id");

        // The coordinates are turned into strings once here and are not refreshed later, even when
        // openHuoDetail loads another order.
        getDetailState().applicant_lat = LocationHelper.getInstance().getLatitude() + "";
        getDetailState().applicant_lon = LocationHelper.getInstance().getLongitude() + "";
        getDetailState().applicant_city = LocationHelper.getInstance().getAddress();
        // When no address is known, the city field falls back to the province.
        if (StringUtils.isEmpty(getDetailState().applicant_city)){
            getDetailState().applicant_city = LocationHelper.getInstance().getProvince();
        }
        getDetailState().applicant_address = LocationHelper.getInstance().getLocationName();
        stateView = new StateView(this, ((FrameLayout)findViewById(R.id.root_view)));

        if (getDetailState().tag == 1){
            paiHuoManager = new HelpApi2(getLifecycleTracker());
            paiHuoManager.queryHelpDetail(getDetailState().help_id,new WeakReference<HttpDataManager.HttpCallback>(this));
        }else if (getDetailState().tag == 2){
            qiangHuoManager = new HelpApi(getLifecycleTracker());
            // Grab-side queries send location and entity id, with 0 as the entity id in the user
            // app.
            qiangHuoManager.queryGrabAndAssignDetail(getDetailState().help_id,getDetailState().applicant_lat , getDetailState().applicant_lon, WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Reuses this activity for another order: it replaces tag and help_id, creates a new manager
     * for that tag and loads the detail again.
     */
    @Override
    protected void openHuoDetail(String helpId, int tag) {
        getDetailState().tag = tag;
        getDetailState().help_id = helpId;
        if (getDetailState().tag == 1){
            paiHuoManager = new HelpApi2(getLifecycleTracker());
            paiHuoManager.queryHelpDetail(getDetailState().help_id,new WeakReference<HttpDataManager.HttpCallback>(this));
        }else if (getDetailState().tag == 2){
            qiangHuoManager = new HelpApi(getLifecycleTracker());
            qiangHuoManager.queryGrabAndAssignDetail(getDetailState().help_id,getDetailState().applicant_lat , getDetailState().applicant_lon , WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(this);
        // A "isNeedRefresh" flag in the default shared preferences triggers one reload of the
        // assign-side detail; the flag is removed first so later resumes do not reload again.
        // Nothing happens when tag is 2, because paiHuoManager is null then.
        if (paiHuoManager != null && sp.getBoolean("isNeedRefresh",false)){
            sp.edit().remove("isNeedRefresh").apply();
            paiHuoManager.queryHelpDetail(getDetailState().help_id,new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Passes the order and the applicant list as serializable arguments and replaces the whole
     * content area. commitAllowingStateLoss lets the change go through even when a response
     * arrives after the activity state was saved.
     */
    private void showPaiHuoDetail() {

        PaiHuoDetailFragment fragmen = new PaiHuoDetailFragment();
        Bundle data = new Bundle();
        data.putSerializable("help",getDetailState().wnHelp);
        data.putSerializable("ta_list",getDetailState().taList);
        fragmen.setArguments(data);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragmen)
                .commitAllowingStateLoss();

    }

    /**
     * Passes only the order; the grab side does not use an applicant list.
     */
    private void showQiangHuoDetail() {

        QiangHuoDetailFragment fragmen = new QiangHuoDetailFragment();
        Bundle data = new Bundle();
        data.putSerializable("help",getDetailState().wnHelp);
        fragmen.setArguments(data);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragmen)
                .commitAllowingStateLoss();

    }

    /**
     * Needs tag 2, because qiangHuoManager is created only then; the stored location is sent with
     * the applicant's name and phone.
     */
    public void submitSignup(String name ,String phone){
        qiangHuoManager.signUp(getDetailState().help_id,name , phone, getDetailState().applicant_city, getDetailState().applicant_address, getDetailState().applicant_lat, getDetailState().applicant_lon, WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Needs a detail already loaded whose order carries an applicant, since the applicant id is
     * read from wnHelp.
     */
    public void acceptApplicant(){
        qiangHuoManager.accept(getDetailState().wnHelp.getApplicant().getApplicant_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    public void rejectApplicant(){
        qiangHuoManager.reject(getDetailState().wnHelp.getApplicant().getApplicant_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Needs tag 1; when it succeeds, onResult reloads the detail through queryHelpDetail.
     */
    public void submitPaiHuoRequest(String helpId){
        paiHuoManager.confirmTaskFinish(helpId,new WeakReference<>(this));
    }

    public void submitComment(String helpId,String ta_applicant,String score){
        paiHuoManager.assignComment(helpId,ta_applicant,score,new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * The entity id is sent as a string here, empty in the user app, unlike the numeric 0 used by
     * the other calls.
     */
    public void submitGrabComment(String score,String comment){
        qiangHuoManager.grabComment(getDetailState().wnHelp.getHelp_id(),score,comment, AppState.getInstance().getAccountInfo().getAccountId(),
                WNBaseApplication.getInstance().isUserApp() ? "" :AppState.getInstance().getEntity().getEntity_id()+"",new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String api) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    /**
     * Each branch handles one api name; on success every action re-queries the detail, so the
     * screen always shows the order's current state from the server.
     */
    @Override
    public void onResult(String api, Boolean suc, String errorMsg, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);

        if (api.equals("help_query_detail")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {
                // Both detail queries report under the same api name, so the result is cast to
                // GrabDetailResult whichever tag is active; a null help shows nothing.
                GrabDetailResult detailResult = (GrabDetailResult) data;
                if (detailResult.help != null){
                    getDetailState().wnHelp = detailResult.help;

                    if (getDetailState().tag == 1){
                        // An assign-side order with status "1" needs its applicant list first, so
                        // the fragment is shown only after the help_querytalist response arrives.
                        if(getDetailState().wnHelp.getHelp_status().equals("1")){
                            paiHuoManager.queryTaList(getDetailState().help_id,new WeakReference<HttpDataManager.HttpCallback>(this));
                        }else {
                            showPaiHuoDetail();
                        }
                    }else if (getDetailState().tag == 2){
                        showQiangHuoDetail();
                    }

                }
            }
        }

        if (api.equals("help_querytalist")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"获取达人列表失败":errorMsg);
            }else {
                HelpTaListResult helpTaListResult = (HelpTaListResult) data;
                // The old list is cleared before new entries are added so a reload never repeats
                // applicants; an empty reply still shows the detail, with no applicants.
                getDetailState().taList.clear();
                if (helpTaListResult.ta_applicants != null && helpTaListResult.ta_applicants.length > 0){
                    Collections.addAll(getDetailState().taList,helpTaListResult.ta_applicants);
                }

                showPaiHuoDetail();
            }
        }

        if (api.equals("help_signup")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {

                // The dialog's confirm button, not this branch, starts the detail reload.
                showSignupResult();
            }
        }

        if (api.equals("help_accept")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"未能成功接受指派":errorMsg);
            }else {
                qiangHuoManager.queryGrabAndAssignDetail(getDetailState().help_id,getDetailState().applicant_lat , getDetailState().applicant_lon, WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(this));

            }
        }

        if (api.equals("help_reject")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"未能成功拒绝指派":errorMsg);
            }else {
                qiangHuoManager.queryGrabAndAssignDetail(getDetailState().help_id,getDetailState().applicant_lat , getDetailState().applicant_lon, WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        if (api.equals("help_grabcomment")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {
                qiangHuoManager.queryGrabAndAssignDetail(getDetailState().help_id,getDetailState().applicant_lat , getDetailState().applicant_lon,WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        if (api.equals("help_assigncomment")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {
                paiHuoManager.queryHelpDetail(getDetailState().help_id,new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        if (api.equals("help_confirmtaskfinish")){
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {
                paiHuoManager.queryHelpDetail(getDetailState().help_id,new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    /**
     * Shows a generic server error with the api name and status code; only a failed detail load
     * closes the screen, since there would be nothing to show.
     */
    @Override
    public void onFailure(String api, int status) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) +", " +api+"  code:" + status);
        if (api.equals("help_query_detail")){
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is handled here by calling onBackPressed and the key is reported as consumed; other
        // keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            super.onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }



    /**
     * Kept through getPersistence so the loaded order, applicant list, tag and captured location
     * are shared by the loaders, the fragments' actions and the result handling.
     */
    private static class HuoDetailState extends PersistenceState {
        HelpOrder wnHelp;
        String help_id;
        int tag;
        ArrayList<Applicant> taList = new ArrayList<>();
        String applicant_lat;
        String applicant_lon;
        String applicant_city;
        String applicant_address;
    }

    /**
     * Confirming reloads the grab detail before closing the dialog, so the screen shows the
     * order's state after signup.
     */
    public void showSignupResult(){
        final Dialog dialog = new Dialog(this, R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_signup_result, null);
        Button confirmBtn = (Button)layout.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                qiangHuoManager.queryGrabAndAssignDetail(getDetailState().help_id,getDetailState().applicant_lat , getDetailState().applicant_lon, WNBaseApplication.getInstance().isUserApp()?0: AppState.getInstance().getEntity().getEntity_id(),new WeakReference<HttpDataManager.HttpCallback>(CommonHuoDetailActivity.this));

                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);

    /*Get screen size*/
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        WindowManager.LayoutParams lp =dialog.getWindow().getAttributes();
        // Width is 80% of the display width, e.g. a 1080-pixel-wide screen gives 864.
        lp.width = (int) (size.x * 0.8); //set dialog width
        dialog.getWindow().setAttributes(lp);

    /*Show dialog*/
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
