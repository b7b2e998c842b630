/*
 * Lets the user switch five new-message notification flags, for sound, vibration, public, moments
 * and helper updates, and opens the do-not-disturb screen. initViews copies the flags from the
 * account in AppState into the toggles and only then attaches one shared listener. That listener
 * writes each change back to the account and sends it to the server through UserAccountManager.
 * The server's answer comes back through the HttpCallback methods, which clear the loading state
 * and report failures with a toast.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.UserAccountManager;

import java.lang.ref.WeakReference;

import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import com.wn.merchant.R;
import merchant.session.BaseResponse;
import merchant.session.AppState;

public class NewMessageAdviseSettingsActivity extends BaseActivity implements HttpCallback {

    private ToggleButton soundToggle;
    private ToggleButton vibrationToggle;
    private ToggleButton publicUpdateToggle;
    private ToggleButton momentsUpdateToggle;
    private ToggleButton helperUpdateToggle;
    private RelativeLayout doNotDisturbItem;

    private UserAccountManager adviseManager;
    private StateView stateLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup view:
        this.setContentView(R.layout.activity_new_message_advise_setting);
        this.setupActionBar();
        this.setTitle(getString(R.string.new_message_receive_setting));
        stateLayout = new StateView(this,
                (ViewGroup) findViewById(R.id.root_container_view));
        adviseManager = new UserAccountManager(getLifecycleTracker());

        this.initViews();
    }

    /**
     * This is the activity lifecycle onStart. It is separate from the onStart(String) request
     * callback below, which shows the loading state.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds the views and restores the toggle states.
     */
    private void initViews() {
        doNotDisturbItem = (RelativeLayout) this.findViewById(R.id.do_not_disturb);
        soundToggle = (ToggleButton) this.findViewById(R.id.new_message_sound_toggle);
        vibrationToggle = (ToggleButton) this.findViewById(R.id.new_message_vibration_toggle);
        publicUpdateToggle = (ToggleButton) this.findViewById(R.id.new_message_public_update_toggle);
        momentsUpdateToggle = (ToggleButton) this.findViewById(R.id.new_message_moments_update_toggle);
        helperUpdateToggle = (ToggleButton) this.findViewById(R.id.new_message_helper_update_toggle);
        // With no account, the toggles keep their layout defaults. A stored flag of 1 means on,
        // and any other value means off.
        if (AppState.getInstance().getAccountInfo() != null) {
            if (AppState.getInstance().getAccountInfo().getNewMsgSoundFlag() == 1) {
                soundToggle.setChecked(true);
            } else {
                soundToggle.setChecked(false);
            }
            if (AppState.getInstance().getAccountInfo().getNewMsgVibrationFlag() == 1) {
                vibrationToggle.setChecked(true);
            } else {
                vibrationToggle.setChecked(false);
            }
            if (AppState.getInstance().getAccountInfo().getNewMsgPublicUpdateFlag() == 1) {
                publicUpdateToggle.setChecked(true);
            } else {
                publicUpdateToggle.setChecked(false);
            }
            if (AppState.getInstance().getAccountInfo().getNewMsgMomentsUpdateFlag() == 1) {
                momentsUpdateToggle.setChecked(true);
            } else {
                momentsUpdateToggle.setChecked(false);
            }
            if (AppState.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
                helperUpdateToggle.setChecked(true);
            } else {
                helperUpdateToggle.setChecked(false);
            }
        }
        // Opens FunctionMessageDoNotDisturbActivity; this row changes no flag on this screen.
        doNotDisturbItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMessageAdviseSettingsActivity.this,
                        FunctionMessageDoNotDisturbActivity.class);
                NewMessageAdviseSettingsActivity.this.startActivity(intent);
            }
        });
        // The listeners are attached only after the initial setChecked calls, so loading the saved
        // flags sends no requests. Attaching them earlier would send one update per toggle as the
        // screen opens.
        soundToggle.setOnCheckedChangeListener(checkedListener);
        vibrationToggle.setOnCheckedChangeListener(checkedListener);
        publicUpdateToggle.setOnCheckedChangeListener(checkedListener);
        momentsUpdateToggle.setOnCheckedChangeListener(checkedListener);
        helperUpdateToggle.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Stores the toggled flag locally and sends it to the server.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // The flag is stored and sent as 1 for on and 0 for off.
            int value = v.isChecked() ? 1 : 0;
            // The local flag changes only when an account exists, but the request below is sent in
            // either case.
            if (AppState.getInstance().getAccountInfo() != null) {
                if (v == soundToggle) {
                    AppState.getInstance().getAccountInfo().setNewMsgSoundFlag(value);
                } else if (v == vibrationToggle) {
                    AppState.getInstance().getAccountInfo().setNewMsgVibrationFlag(value);
                } else if (v == publicUpdateToggle) {
                    AppState.getInstance().getAccountInfo().setNewMsgPublicUpdateFlag(value);
                } else if (v == momentsUpdateToggle) {
                    AppState.getInstance().getAccountInfo().setNewMsgMomentsUpdateFlag(value);
                } else if (v == helperUpdateToggle) {
                    AppState.getInstance().getAccountInfo().setNewMsgHelperUpdateFlag(value);
                }
            }
            // Maps the toggle to the key passed to updateNewMsgStatus. The empty default is never
            // sent, because checkedListener is attached only to these five toggles.
            String keyTitle = "";
            if (v == soundToggle) {
                keyTitle = "sound";
            } else if (v == vibrationToggle) {
                keyTitle = "vibration";
            } else if (v == publicUpdateToggle) {
                keyTitle = "public";
            } else if (v == momentsUpdateToggle) {
                keyTitle = "moments";
            } else if (v == helperUpdateToggle) {
                keyTitle = "helper";
            }
            // Each change is its own request, so quick toggling sends several requests whose
            // results arrive one by one.
            adviseManager.updateNewMsgStatus(keyTitle, String.valueOf(value),
                    new WeakReference<HttpCallback>(NewMessageAdviseSettingsActivity.this));
        }
    };

    @Override
    public void onStart(String tag) {
        stateLayout.setState(ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String flag, Boolean successFlag, String errorMsg, Object object) {
        stateLayout.setState(ViewState.STATE_NULL);
        UserAccountManager userManager = adviseManager;
        // Only the new_msg_advise_status result is handled. A failed request shows the failure
        // text. A response whose code is not success, compared case-insensitively, shows that text
        // with the server's message appended. In both cases the toggle and the local flag keep the
        // value the user chose.
        if (flag.equalsIgnoreCase("new_msg_advise_status")) {
            if (!successFlag) {
                this.showToastWithDuration(
                        getString(R.string.new_message_receive_setting_failed), 1);
            } else {
                BaseResponse response = (BaseResponse) object;
                if (!response.getCode().equalsIgnoreCase("success")) {
                    this.showToastWithDuration(getString(R.string.new_message_receive_setting_failed)
                            + response.getErrorMsg(), 1);
                }
            }
        }
    }

    @Override
    public void onFailure(String error, int code) {
        // Logs the error text with the code, but shows only the code to the user.
        Log.d("NewMessageAdviseSettingsActivity", "didFailRequest " + error + " code = " + code);
        stateLayout.setState(ViewState.STATE_NULL);
        this.showToast(this.getString(R.string.server_error) + ", code:" + code);
    }
}
