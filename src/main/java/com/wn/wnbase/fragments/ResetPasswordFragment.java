/*
 * Collects a new password twice and sends it to the server to finish a password reset. Done
 * appears after the repeat field is first edited. Choosing it checks the trimmed password for
 * emptiness, then for a length of 6 to 20, then for equality with the trimmed repeat. It stops at
 * the first failing check with an alert and focuses that field. A reset_password result with code
 * "success" calls onPasswordReset on the host ResetPasswordActivity.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.wn.wnbase.util.DigestUtil;

import java.lang.ref.WeakReference;

import com.wn.merchant.R;
import merchant.session.BaseResponse;

public class ResetPasswordFragment extends BaseFragment implements HttpDataManager.HttpCallback {
    private EditText newPasswordEditText;
    private EditText repeatPasswordEditText;

    /**
     * Set on the first edit of the repeat field and never cleared; edits to the new-password field
     * alone leave it false.
     */
    private boolean passwordEntered;

    private UserAccountManager passwordManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        passwordManager = new UserAccountManager(getLifecycleHelper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_reset_password_new, container, false);

        newPasswordEditText = (EditText) view.findViewById(R.id.reset_password_edittext);
        repeatPasswordEditText = (EditText) view.findViewById(R.id.reset_password_repeat_edittext);

        newPasswordEditText.requestFocus();

        repeatPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordEntered = true;
                // Makes onPrepareOptionsMenu run again so Done can become visible.
                activity.supportInvalidateOptionsMenu();
            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_done, menu);

        if (this.passwordEntered) {
            menu.findItem(R.id.action_done).setVisible(true);
        } else {
            menu.findItem(R.id.action_done).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ends true only when a password was sent, false for a failed check, and the base result
        // for any other item.
        boolean isValidPassword = false;
        if (item.getItemId() == R.id.action_done) {
            String password = newPasswordEditText.getText().toString().trim();
            final String repeatPassword = repeatPasswordEditText.getText().toString().trim();

            if (TextUtils.isEmpty(password)) {
                newPasswordEditText.requestFocus();
                activity.showAlert(
                        getString(R.string.password_check),
                        getString(R.string.empty_password));
                isValidPassword = false;
            } else if (password.length() < 6 || password.length() > 20) {
                newPasswordEditText.requestFocus();
                activity.showAlert(
                        getString(R.string.password_check),
                        getString(R.string.password_more_than));
                isValidPassword = false;
            } else if (!password.equals(repeatPassword)) {
                repeatPasswordEditText.requestFocus();
                activity.showAlert(
                        getString(R.string.password_check),
                        getString(R.string.password_not_match));
                isValidPassword = false;
            } else {
                String encodePassword = DigestUtil.encode(password);
                // Both the trimmed plain password and its DigestUtil.encode form are passed to
                // resetPassword.
                passwordManager.resetPassword(password, encodePassword, new WeakReference<HttpDataManager.HttpCallback>(this));
                isValidPassword = true;
            }
        } else {
            isValidPassword = super.onOptionsItemSelected(item);
        }
        return isValidPassword;
    }

    @Override
    public void onStart(String apiName) {
        Log.d("WNResetPasswordFragment", "didStartRequest " + apiName);
    }

    @Override
    public void onResult(String apiName, Boolean isOk, String errorMsg,
                         Object response) {
        Log.d("WNResetPasswordFragment", "didFinish " + apiName + response);
        // Results after detaching are ignored, because getString and the activity need an attached
        // fragment.
        if (isAttached()) {
            if (apiName.equalsIgnoreCase("reset_password")) {
                if (!isOk) {
                    activity.showToastWithDuration(getString(R.string.reset_password_failure), Toast.LENGTH_LONG);
                } else {
                    BaseResponse resetResponse = (BaseResponse) response;
                    // Case-insensitive match against "success"; other codes add the server's error
                    // message to the failure toast. The cast requires a ResetPasswordActivity
                    // host.
                    if (resetResponse.getCode().equalsIgnoreCase("success")) {
                        ((ResetPasswordActivity) activity).onPasswordReset();
                    } else {
                        activity.showToastWithDuration(getString(R.string.reset_password_failure) +
                                resetResponse.getError_message(), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(String apiName, int code) {
        Log.d("WNResetPasswordFragment", "didFailRequest " + apiName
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
