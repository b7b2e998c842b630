/*
 * Walks a new merchant through sign-up as a chain of account requests. The form fragment submits a
 * profile, the user confirms the phone number in a dialog, and signUp is sent. Its success shows
 * the SMS-code fragment, whose code is verified; then base info is updated, then a token login is
 * done, and last launchCamera is called. Every reply returns through onResult, which picks the
 * next request by tag in the order register, register_verify, account_update, login. The submitted
 * profile is kept in SignUpState so each later step can reuse it.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;

import com.wn.wnbase.fragments.RegisterFormFragment;
import com.wn.wnbase.fragments.RegisterVerifySMSCodeFragment;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.UserAccountManager;

import java.lang.ref.WeakReference;

import com.wn.merchant.R;
import merchant.auth.LoginResponse;
import merchant.auth.RegisterResponse;
import merchant.session.AppState;
import merchant.session.UserProfile;

public class SignUpActivity extends BaseProfileImagePickingActivity
		implements
			RegisterFormFragment.RegistrationDataHandler,
			RegisterVerifySMSCodeFragment.VerificationCodeListener,
			HttpCallback {

	private RegisterFormFragment registerFragment;
	private RegisterVerifySMSCodeFragment verifyFragment;
	private UserAccountManager accountManager;

	public SignUpActivity() {
		super();
		// Created in the constructor with the base class's lifecycle tracker, so it exists before
		// any form or dialog callback can use it.
		accountManager = new UserAccountManager(getLifecycleTracker());
	}

	/**
	 * mUserInfo holds the profile confirmed in the dialog, and it is read again by the
	 * verification and base-info steps.
	 */
	public static class SignUpState extends ImagePickState {
		public boolean mWaitForResult;
		private UserProfile mUserInfo;

		protected SignUpState() {
		}
	}

	@Override
	protected PersistenceState createPersistence() {
		return new SignUpState();
	}

	public SignUpState getState() {
		return (SignUpState) getPersistence();
	}

	/**
	 * Returns the same object as getState, so the image-picking base class and this activity share
	 * one persisted state.
	 */
	@Override
	public ImagePickState getPickState() {
		return getState();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_sign_up);
		setTitle(getString(R.string.sign_up));

		// Reset first so that a launch without the "wait_result" extra leaves it false.
		getState().mWaitForResult = false;

		if (icicle == null) {
			Intent intent = getIntent();
			if (intent.hasExtra("wait_result"))
				getState().mWaitForResult = intent.getBooleanExtra("wait_result",
						false);
		} else {
			getState().mWaitForResult = icicle.getBoolean("wait_result", false);
		}

		// On first creation the form fragment is added under its tag. On recreation the fragment
		// manager already holds it, so it is looked up by that tag instead of a second copy being
		// added, and the base-class field listener is pointed at it again.
		if (icicle == null) {
			registerFragment = new RegisterFormFragment();
			listener = registerFragment;
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.add(R.id.container, registerFragment, "register_fragment")
					.commit();
		} else {
			registerFragment = (RegisterFormFragment) getSupportFragmentManager()
					.findFragmentByTag("register_fragment");
			if (registerFragment != null) {
				listener = registerFragment;
			}
		}
	}

	@Override
	public void onRegistrationSubmitted(final UserProfile user) {
		// Nothing is sent until the user accepts the phone number shown in the dialog; "no" just
		// dismisses it.
		new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(getString(R.string.confirm_cellphone_title))
				.setMessage(
						getString(R.string.confirm_cellphone_message)
								+ user.phoneNumber)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Stored before the request so onResult and onVerifyCodeEntered
								// can read the phone number and profile later.
								getState().mUserInfo = user;
								accountManager.signUp(user,
										new WeakReference<HttpCallback>(
												SignUpActivity.this));
							}
						}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void onStart(String tag) {
		// onStart and onResult bracket each request with onPageShown and onPageHidden.
		onPageShown();
	}

	@Override
	public void onResult(String tag, Boolean success, String message,
			Object object) {
		onPageHidden();

		if (success) {
			// The verification fragment is created with the phone number the first time and reused
			// with the updated number afterwards. It is added with a back-stack entry, so back
			// returns to the form.
			if (tag == "register") {
				if (verifyFragment == null && getState().mUserInfo != null) {
					verifyFragment = RegisterVerifySMSCodeFragment
							.newInstance(getState().mUserInfo.phoneNumber);
				} else {
					verifyFragment.setPhoneNumber(getState().mUserInfo.phoneNumber);
				}

				showFragmentWithBackStack(verifyFragment, "smsVerificationForm");
			} else if (tag == "register_verify") {
				// After verification the returned account info goes into AppState; the saved
				// profile is then sent as base info.
				RegisterResponse registerResponse = (RegisterResponse) object;
				AppState.getInstance().setAccountInfo(
						registerResponse.getAccountInfo());
				accountManager.updateBaseInfo(getState().mUserInfo,
						new WeakReference<HttpCallback>(this));
			} else if (tag == "account_update") {
				// Logs in with the auth token that AppState now holds.
				accountManager.loginWithToken(AppState.getInstance()
						.getAuthToken(), new WeakReference<HttpCallback>(this));
			} else if (tag == "login") {
				LoginResponse loginResponse = (LoginResponse) object;
				// A login reply whose code is not "success" (any case) shows its error and stops
				// here; otherwise the login is applied and launchCamera runs, which does nothing
				// in this class.
				if (!loginResponse.getCode().equalsIgnoreCase("success")) {
					showAlert(getString(R.string.error), loginResponse.getError_message());
					return;
				}
				UserAccountManager.applyLoginResponse(loginResponse);
				launchCamera();
			}
		} else {
			// Uses the server's message when one is given, else the generic unknown-error text.
			if (message != null) {
				showAlert(getString(R.string.error), message);
			} else {
				showAlert(getString(R.string.error),
						getString(R.string.unknown_error));
			}
		}
	}

	@Override
	public void onFailure(String tag, int code) {
		onPageHidden();

		// For example, status 500 gives "<server_error text>, code:500".
		showToast(getString(R.string.server_error) + ", code:" + code);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Verification
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onVerifyCodeEntered(String code) {
		// Sends the entered code along with the profile saved at confirmation.
		accountManager.verifyRegisterCode(code, getState().mUserInfo,
				new WeakReference<HttpCallback>(SignUpActivity.this));
	}

	// //////////////////////////////////////////////////////////////////////////
	// Activity Overrides
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				// Home acts as back only while the verification fragment is visible; otherwise it
				// falls through to default, because there is no break.
				if (verifyFragment != null && verifyFragment.isVisible()) {
					onBackPressed();
					return true;
				}
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Popping the back stack returns from verification to the form; from the form, back closes
		// the activity.
		if (verifyFragment != null && verifyFragment.isVisible()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.popBackStack();
		} else {
			finish();
		}
	}

	protected void launchCamera() {
	}
}
