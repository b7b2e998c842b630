/*
 * Lets the user pick one of three new-message do-not-disturb settings, stored as flag 1 (open
 * label), 2 (nighttime label) or 0 (close label), and sends the choice to the server. Each tap
 * writes the flag into AppState's account info and updates the check marks at once, then restarts
 * a 500 ms Timer. When the timer fires, the handler moves the send onto the main thread, so a
 * burst of taps sends one request with the last choice. The timer and its task are shared state
 * that cancelRefresh tears down on each new tap, on success, on failure and on destroy.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.BaseResponse;
import merchant.session.AppState;

public class FunctionMessageDoNotDisturbActivity extends BaseActivity implements View.OnClickListener,HttpDataManager.HttpCallback{
    private StateView stateView;
    private UserAccountManager settingsManager;

    /**
     * Created on the main thread in onCreate, so the runnables posted from the timer thread run on
     * the main thread.
     */
    private Handler handler;
    /**
     * The Timer and its task are both set to null by cancelRefresh, because a cancelled Timer or
     * TimerTask can never be scheduled again.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    private TextView openLabel;
    private TextView nighttimeOpenLabel;
    private TextView closeLabel;
    private ImageView openCheck;
    private ImageView nighttimeOpenCheck;
    private ImageView closeCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_message_do_not_disturb);
        setupActionBar();
        setTitle(getString(R.string.function_message_do_not_disturb));
        ViewGroup containerView = (ViewGroup) findViewById(R.id.root_container_view);
        stateView = new StateView(this,containerView);
        settingsManager = new UserAccountManager(getLifecycleTracker());
        handler = new Handler();
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // The timer thread is stopped; a choice still waiting out its delay is sent now, so
        // leaving at once keeps it.
        boolean pending = refreshTask != null && refreshTask.cancel();
        cancelRefresh();
        if (pending) {
            fetchDoNotDisturbStatus();
        }
        super.onDestroy();
    }

    private void initViews() {

        openLabel = (TextView) findViewById(R.id.do_not_disturb_open_label);
        nighttimeOpenLabel = (TextView) findViewById(R.id.do_not_disturb_nighttime_open_label);
        closeLabel = (TextView) findViewById(R.id.do_not_disturb_close_label);

        openCheck = (ImageView) findViewById(R.id.open_check);
        nighttimeOpenCheck = (ImageView)findViewById(R.id.nighttime_open_check) ;
        closeCheck = (ImageView) findViewById(R.id.close_check);
        // Falls back to 1, the same default that fetchDoNotDisturbStatus uses.
        int newMsgDoNotDisturbValue = 1;
        if(AppState.getInstance().getAccountInfo()!=null){
            newMsgDoNotDisturbValue = AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag();
        }
        // Restores the check marks from the stored flag without sending anything.
        setDoNotDisturbFlag(newMsgDoNotDisturbValue);
        openLabel.setOnClickListener(this);
        nighttimeOpenLabel.setOnClickListener(this);
        closeLabel.setOnClickListener(this);
    }


    @Override
    public void onClick(View view){
        // Any click restarts the delay, even one whose id matches no label.
        if(view!=null){
            int viewId  = view.getId();

            if(viewId == R.id.do_not_disturb_open_label){
                setDoNotDisturbFlag(1);

            }else if(viewId == R.id.do_not_disturb_nighttime_open_label){
                setDoNotDisturbFlag(2);

            }else if(viewId == R.id.do_not_disturb_close_label){
                setDoNotDisturbFlag(0);

            }
            // cancelRefresh must come first: scheduling a TimerTask that is already scheduled
            // throws IllegalStateException. Dropping the old objects lets scheduleRefresh build
            // fresh ones and discards any send still waiting.
            cancelRefresh();
            scheduleRefresh();
        }

    }

    /**
     * Changes only local state. Exactly one check mark is shown, and an unknown value shows the
     * same mark as flag 1.
     */
    private void setDoNotDisturbFlag(int flagValue){
        if(AppState.getInstance().getAccountInfo() != null ){
            AppState.getInstance().getAccountInfo().setNewMsgDoNotDisturbFlag(flagValue);
        }

        switch (flagValue){
            case 0:
                openCheck.setVisibility(View.INVISIBLE);
                nighttimeOpenCheck.setVisibility(View.INVISIBLE);
                closeCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                openCheck.setVisibility(View.VISIBLE);
                nighttimeOpenCheck.setVisibility(View.INVISIBLE);
                closeCheck.setVisibility(View.INVISIBLE);
                break;
            case 2:
                openCheck.setVisibility(View.INVISIBLE);
                nighttimeOpenCheck.setVisibility(View.VISIBLE);
                closeCheck.setVisibility(View.INVISIBLE);
                break;
            default:
                openCheck.setVisibility(View.VISIBLE);
                nighttimeOpenCheck.setVisibility(View.INVISIBLE);
                closeCheck.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public void onStart(String tag){
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String tag, Boolean success, String error, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Only the reply to the do-not-disturb update is handled.
        if(tag.equalsIgnoreCase("new_msg_advise_status")){

            if (!success) {
                showToastWithDuration(getString(R.string.new_message_do_not_setting_failed), Toast.LENGTH_LONG);
            } else {

                BaseResponse response = (BaseResponse) data;
                if (response.getCode().equalsIgnoreCase("success")) {

                    // Success drops any timer still pending; the flag was already stored locally
                    // when tapped.
                    cancelRefresh();
                }else{

                    showToastWithDuration(getString(R.string.new_message_do_not_setting_failed) + response.getErrorMsg(), Toast.LENGTH_LONG);

                }
            }
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        Log.d("FunctionMessageDoNotDisturbActivity", "didFailRequest " + tag + " code = " + code);
        cancelRefresh();
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    // Sends the chosen setting to the server after a short delay.
    private void scheduleRefresh() {

        // Each object is built only when missing, which after cancelRefresh is always the case.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        if(refreshTask == null) {
            refreshTask = new TimerTask()
            {
                @Override
                public void run() {
                    // TimerTask.run runs on the Timer's own thread, so the request is posted back
                    // to the main thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            fetchDoNotDisturbStatus();
                        }
                    });
                }
            };
        }
        // Fires once, 500 milliseconds later.
        if(refreshTimer!=null && refreshTask!=null)
            refreshTimer.schedule(refreshTask,500L);
    }


     /**
      * Sends the flag now held in AppState (1 when there is no account info) as a string under the
      * key "donotdisturb"; flag 2, for example, is sent as "2".
      */
     private void fetchDoNotDisturbStatus(){
         int newMsgDoNotDisturbFlag = 1;
         if(AppState.getInstance().getAccountInfo()!=null){
             newMsgDoNotDisturbFlag = AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag();
         }
         settingsManager.updateNewMsgStatus("donotdisturb","" + newMsgDoNotDisturbFlag,new WeakReference<HttpDataManager.HttpCallback>(this));
     }

    /**
     * Timer.cancel ends the timer thread and discards its scheduled tasks; when both fields are
     * already null, nothing happens.
     */
    private void cancelRefresh(){
        if ( refreshTimer != null ) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if ( refreshTask != null ) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }
}
