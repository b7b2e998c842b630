/*
 * Collects a withdrawal password, requires it to be non-blank after trimming, and hashes it with
 * DigestUtil.digest. The hash is kept in the fragment's persistent state and handed to the owning
 * WeneberCashActivity under "key_password" before that activity is told to show step 4.
 * setActivity must be called before the user submits, otherwise a valid submit does nothing.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.util.DigestUtil;

import com.wn.merchant.R;

/**
 * Wenebor提现密码界面
 */
public class WeneberCashPasswordFragment extends BaseFragment {

    //
    // 界面元素
    //

    // 提现密码输入框
    private EditText passwordInput;
    // 提交按钮
    private Button submitButton;

    /**
     * Set only through setActivity; while it is null, submitPassword skips hashing, storing and
     * the step change.
     */
    private WeneberCashActivity cashActivity;

    public void setActivity(WeneberCashActivity activity) {
        this.cashActivity = activity;
    }

    /**
     * The cast holds because createPersistentState below always returns a PasswordState.
     */
    public PasswordState getPasswordState() {
        return (PasswordState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new PasswordState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wenebor_cash_password,
                container, false);

        // 提现密码输入框
        passwordInput = (EditText)view.findViewById(R.id.ed_cash_password);
        // 让输入框获得焦点
        passwordInput.requestFocus();
        focusInput(passwordInput);

        // 下一步或者确认按钮
        submitButton = (Button)view.findViewById(R.id.btn_cash_submit);
        // The password is stored and passed on only after validateInput returns true, so a blank
        // entry never reaches the activity.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 验证输入信息是否合法
                if (validateInput()) {
                    // 输入信息合法则提交
                    submitPassword(); ;
                }
            }
        });

        return view;
    }

    /**
     * 输入信息合法性验证
     *
     * @return 输入的密码非空时为 true
     */
    private boolean validateInput() {
        // Null text and whitespace-only text are treated alike: "   " trims to "", shows the toast
        // and returns false.
        if (passwordInput.getText() == null ||
                passwordInput.getText().toString().trim().equals("")) {
            showToastWithDuration(getString(R.string.invalid_null_password), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private void submitPassword() {
        if (null != cashActivity) {
            // The trimmed text is digested, so leading and trailing spaces are not part of the
            // password; only the digest is stored, never the typed text.
            getPasswordState().password = DigestUtil.digest(passwordInput.getText().toString().trim());
            // The argument is stored before showStep runs, so it is already in place when step 4
            // is shown.
            cashActivity.putArgument("key_password", getPasswordState().password);
            cashActivity.showStep(4);
        }
    }

    /**
     * 状态类，用来描述本 Fragment 的状态
     */
    protected static class PasswordState extends PersistentState {

        /**
         * Holds the digest produced in submitPassword, not the typed password.
         */
        protected String password;
    }
}
