/*
 * Shows a sign-in form for a phone number and password, sends it through UserAccountManager, and
 * handles the request's callbacks. onCreate reads the wait_result flag and builds the avatar
 * display options, then initViews wires the buttons and, the first time, loads the stored current
 * account into LoginState. While an account is remembered, the phone input is replaced by a label,
 * an avatar and a switch-account link, and clearing it brings the input back. The activity passes
 * itself as a weakly referenced HttpCallback, so onStart, onResult and onFailure drive the
 * progress dialog, the toasts and the post-login setup.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;

import java.lang.ref.WeakReference;

import merchant.account.AccountInfo;
import merchant.cart2.CartManager;
import merchant.common.ImageUrls;
import merchant.auth.LoginResponse;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.storage.AccountAdapter;

public class LoginActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private static String TAG = "WNLoginActivity";

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarDisplayOptions;
    private Button loginButton;
    private ImageView avatarImage;
    private EditText cellPhoneNumberInput;
    private EditText passwordInput;
    private TextView signUpLink;
    private TextView switchAccountLink;
    private TextView forgetPasswordLink;
    private TextView cellPhoneNumberLabel;
    private RelativeLayout avatarImagePanel;

    private UserAccountManager accountService;

    /**
     * The cast holds because createPersistence returns a LoginState.
     */
    public LoginState getLoginState() {
        return (LoginState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new LoginState();
    }

    /**
     * Screen state kept in the persistence object instead of activity fields. mAccountInfo is the
     * remembered account, or null when the user must type a phone number, and mInitFlag records
     * that the stored account has already been loaded.
     */
    public static class LoginState extends PersistenceState {
        protected AccountInfo mAccountInfo;

        public boolean mWaitForResult;

        protected boolean mInitFlag;

        protected LoginState() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize state
        getLoginState().mWaitForResult = false;
        // On a fresh launch the flag comes from the intent extra, and on recreation it is read
        // from the saved bundle under the same key. Both cases default to false.
        if( savedInstanceState == null ) {
            Intent intent = getIntent();
            if( intent.hasExtra("wait_result") ) {
                getLoginState().mWaitForResult = intent.getBooleanExtra("wait_result", false);
            }
        } else {
            getLoginState().mWaitForResult = savedInstanceState.getBoolean("wait_result", false);
        }

        imageLoader = ImageLoader.getInstance();
        // Empty or failed avatar URIs fall back to the default avatar. Images are cached in memory
        // and on disk and drawn with a corner radius of 10.
        avatarDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Login requests from the button handler go through this manager, which is bound to the
        // activity's lifecycle tracker.
        accountService = new UserAccountManager(getLifecycleTracker());

        this.setTitle(getString(R.string.sign_in));
        this.setContentView(R.layout.page_user_login_form);
        initViews();

        UmengUpdateAgent.update(this);
    }

    private void initViews() {
        switchAccountLink = (TextView) this.findViewById(R.id.switch_account_link);
        avatarImagePanel = (RelativeLayout) this.findViewById(R.id.avatar_image_panel);
        avatarImage = (ImageView) this.findViewById(R.id.avatar_image);
        cellPhoneNumberLabel = (TextView) this.findViewById(R.id.cell_phone_number_label);
        cellPhoneNumberInput = (EditText) this.findViewById(R.id.cell_phone_number_input);
        passwordInput = (EditText) this.findViewById(R.id.login_password);
        signUpLink = (TextView) this.findViewById(R.id.sign_up_link);
        forgetPasswordLink = (TextView) this.findViewById(R.id.forget_password_link);
        loginButton = (Button) this.findViewById(R.id.log_in_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A password is always required, but a phone number is only required when no
                // account is remembered. For example, with a stored account, a blank phone field
                // and the password "x", both checks pass and the account's own phone number is
                // sent.
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    showToastWithDuration(getString(R.string.login_form_check_fail),
                            Toast.LENGTH_SHORT);
                } else if (getLoginState().mAccountInfo == null && TextUtils.isEmpty(cellPhoneNumberInput.getText().toString())) {
                    showToastWithDuration(getString(R.string.login_form_check_fail),
                            Toast.LENGTH_SHORT);
                } else {
                    String phoneNumber = getLoginState().mAccountInfo == null ?
                            cellPhoneNumberInput.getText().toString() :
                            getLoginState().mAccountInfo.getPhone_number();
                    // The callback is wrapped in a WeakReference, so the pending request does not
                    // hold the activity strongly.
                    accountService.loginWithPassword(phoneNumber,
                            passwordInput.getText().toString(),
                            new WeakReference<>((HttpDataManager.HttpCallback) LoginActivity.this));
                }
            }
        });


        signUpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClick();
            }
        });

        switchAccountLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAccount();
            }
        });

        // Only the first initViews call for this LoginState loads the current account from
        // AccountAdapter and blanks both fields. Later calls keep whatever account was chosen or
        // cleared.
        if (!getLoginState().mInitFlag) {
            getLoginState().mAccountInfo = AccountAdapter.getInstance().getCurrentAccount();
            cellPhoneNumberInput.setText("");
            passwordInput.setText("");
            getLoginState().mInitFlag = true;
        }

        forgetPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgetPasswordClick();
            }
        });

        // This runs after the flag check, so the form reflects either the freshly loaded account
        // or the one already held in state.
        showAccountInfo(getLoginState().mAccountInfo);
    }

    /**
     * Empty hook that subclasses can override to react to the forget-password link.
     */
    protected void onForgetPasswordClick() {
    }

    /**
     * Clears the current account in AppState as well as in the local state, then switches the form
     * back to phone-number entry.
     */
    private void clearAccount() {
        AppState.getInstance().clearCurrentAccount();
        getLoginState().mAccountInfo = null;
        cellPhoneNumberInput.setText("");
        passwordInput.setText("");

        showAccountInfo(getLoginState().mAccountInfo);
    }

    /**
     * With an account, its phone number appears as a read-only label beside the avatar and the
     * switch link. With null, those are hidden and the phone input is shown and focused.
     */
    public void showAccountInfo(AccountInfo accountInfo) {
        if (accountInfo != null) {
            switchAccountLink.setVisibility(View.VISIBLE);
            avatarImagePanel.setVisibility(View.VISIBLE);
            cellPhoneNumberLabel.setVisibility(View.VISIBLE);
            cellPhoneNumberInput.setVisibility(View.GONE);

            cellPhoneNumberLabel.setText(accountInfo.getPhone_number());

            loadAvatar(accountInfo);
        } else {
            switchAccountLink.setVisibility(View.GONE);
            avatarImagePanel.setVisibility(View.GONE);
            cellPhoneNumberLabel.setVisibility(View.GONE);
            cellPhoneNumberInput.setVisibility(View.VISIBLE);
            cellPhoneNumberInput.requestFocus();
        }
    }

    /**
     * Empty hook that subclasses can override to react to the sign-up link.
     */
    protected void onSignUpClick() {
    }

    /**
     * A non-empty avatar name is turned into an absolute URL and loaded through the image loader.
     * Otherwise the default drawable is set directly.
     */
    private void loadAvatar(AccountInfo accountInfo) {
        String avatarName = accountInfo.getAvatarName();
        if (avatarName != null && !TextUtils.isEmpty(avatarName)) {
            String url = ImageUrls.toAbsoluteUrl(avatarName);
            imageLoader.displayImage(url, avatarImage, avatarDisplayOptions, null);
        } else {
            Drawable drawable = this.getResources().getDrawable(R.drawable.default_hd_avatar);
            avatarImage.setImageDrawable(drawable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ok;
        switch (menuItem.getItemId()) {
            // The action bar's up arrow acts as a back press.
            case android.R.id.home:
                super.onBackPressed();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(menuItem);
                break;
        }
        return ok;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart(String method) {
        Log.d(TAG, "didStartRequest " + method);
        // The method name is compared case-insensitively, and only a login request shows the
        // progress dialog.
        if(method.equalsIgnoreCase("login")) {
            this.showProgressDialog(getString(R.string.signing_in),
                    getString(R.string.please_wait));
        }
    }

    @Override
    public void onResult(String method, Boolean success, String info, Object data) {
        // The dialog is dismissed before the method is checked, so any finished request closes it.
        this.dismissProgressDialog();
        Log.d(TAG, "didFinish " + method + data);
        if(method.equalsIgnoreCase("login")) {
            // A request that did not succeed shows the generic failure toast. A completed request
            // whose code is not "success" appends the server's error message to that toast.
            if( !success ) {
                showToastWithDuration(getString(R.string.signing_failure),
                        Toast.LENGTH_LONG);
                return;
            } else {
                LoginResponse ar = (LoginResponse) data;
                if(ar.getCode().equalsIgnoreCase("success")) {
                    // On success the response is first applied through UserAccountManager and then
                    // handed to onLoginSuccess, which subclasses may extend.
                    UserAccountManager.applyLoginResponse(ar);
                    onLoginSuccess(ar);
                } else {
                    showToastWithDuration(getString(R.string.signing_failure) + ar.getError_message(),
                            Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onFailure(String method, int code) {
        Log.d(TAG, "didFailRequest " + method + " code = " + code);
        this.dismissProgressDialog();
        showToastWithDuration(getString(R.string.signing_failure),
                Toast.LENGTH_LONG);
    }

    protected void onLoginSuccess(LoginResponse data) {

        // Stores the pay keys and the cart product count taken from the response. This reads
        // getAccountInfo() without a null check.
        AppState.getInstance().setPayKey(data.getPayKeys());
        CartManager.getInstance().setCartCount(data.getAccountInfo().getCart_product_amount());
    }
}
