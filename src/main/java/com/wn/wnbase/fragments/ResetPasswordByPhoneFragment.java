/*
 * Takes a phone number for a password reset, confirms it and asks the server to send an SMS code
 * to it. The Done item appears after the phone field's first edit. Choosing it checks the trimmed
 * number with PhoneUtil, and a valid number goes through a confirm dialog whose OK calls
 * fetchSmsCode. A fetch_sms_code result with code "success" tells the host ResetPasswordActivity
 * to show the SMS code step for that number.
 */
package com.wn.wnbase.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.wn.wnbase.activities.ResetPasswordActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.PhoneUtil;

import java.lang.ref.WeakReference;

import com.wn.merchant.R;
import merchant.session.BaseResponse;

public class ResetPasswordByPhoneFragment extends BaseFragment implements HttpDataManager.HttpCallback {
    private EditText phoneEditText;

    /**
     * The trimmed number is kept from the Done click, so the OK handler and onResult use the same
     * value.
     */
    private String phoneNumber;

    private UserAccountManager smsManager;

    /**
     * Set by any edit and never cleared, so Done stays visible even if the field is emptied again.
     */
    private boolean phoneEntered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        smsManager = new UserAccountManager(getLifecycleHelper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_reset_password_verification, container, false);

        phoneEditText = (EditText) view.findViewById(R.id.reset_passord_phone_edittext);

        phoneEditText.requestFocus();

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneEntered = true;
                // Invalidating the menu makes the host call onPrepareOptionsMenu again, which
                // reads phoneEntered.
                activity.supportInvalidateOptionsMenu();
            }
        });

        return view;
    }

    /**
     * Returns true when Done had a valid number, false when validation failed, and the base result
     * for any other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isValidPhone = true;
        if (item.getItemId() == R.id.action_done) {
            phoneNumber = phoneEditText.getText().toString().trim();
            isValidPhone = PhoneUtil.isValidPhone(phoneNumber);

            if (!isValidPhone) {
                phoneEditText.requestFocus();
                activity.showAlert(
                        getString(R.string.cellphone_number_check),
                        getString(R.string.invalid_phone_num));
                isValidPhone = false;

            } else {
                final String title = getString(R.string.confirm_cellphone_title),
                        message = getString(R.string.confirm_cellphone_message),
                        okButton = getString(R.string.confirm_ok),
                        cancelButton = getString(R.string.confirm_cancel);
                isValidPhone = true;
                showConfirmDialog(title, message + " " + phoneNumber, okButton, cancelButton);
            }
        } else {
            isValidPhone = super.onOptionsItemSelected(item);
        }
        return isValidPhone;
    }

    private void showConfirmDialog(String title, String message,
                                   String okButton, String cancelButton) {
        final DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                smsManager.fetchSmsCode(phoneNumber, new WeakReference<HttpDataManager.HttpCallback>(ResetPasswordByPhoneFragment.this));
            }
        };

        final DialogInterface.OnClickListener onCancelClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        activity.showConfirmDialog(title, message, okButton, cancelButton,
                onOkClicked, onCancelClicked);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from menu_done on each invalidation, and Done is shown only once
        // phoneEntered is set.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_done, menu);

        if (this.phoneEntered) {
            menu.findItem(R.id.action_done).setVisible(true);
        } else {
            menu.findItem(R.id.action_done).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart(String apiName) {
        Log.d("WNResetPasswordByPhoneFragment", "didStartRequest " + apiName);
    }

    @Override
    public void onResult(String apiName, Boolean isOk, String errorMsg,
                         Object response) {
        Log.d("WNResetPasswordByPhoneFragment", "didFinish " + apiName + response);
        // Results that arrive after detaching are ignored, since getString and the activity need
        // an attached fragment.
        if (isAttached()) {
            if (apiName.equalsIgnoreCase("fetch_sms_code")) {
                if (!isOk) {
                    activity.showToastWithDuration(getString(R.string.reset_password_failure), Toast.LENGTH_LONG);
                } else {
                    BaseResponse smsResponse = (BaseResponse) response;
                    // The code is matched case-insensitively against "success"; any other code
                    // shows the failure text followed by the server's error message. The cast
                    // requires a ResetPasswordActivity host.
                    if (smsResponse.getCode().equalsIgnoreCase("success")) {
                        ((ResetPasswordActivity) activity).showSmsCodeFragment(phoneNumber);
                    } else {
                        activity.showToastWithDuration(getString(R.string.reset_password_failure) +
                                smsResponse.getError_message(), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(String apiName, int code) {
        Log.d("WNResetPasswordByPhoneFragment", "didFailRequest " + apiName
                + " code = " + code);
        if (isAttached()) {
            // Dismisses any progress dialog, then shows the server error text with the numeric
            // code.
            activity.dismissProgressDialog();
            showToast(getString(R.string.server_error) + ", code:"
                    + code);
        }
    }

}
