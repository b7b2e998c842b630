/*
 * Shows the SMS-code step of a password reset: it builds a styled prompt naming the phone number,
 * runs a 60-second countdown before a resend link appears, and sends the typed code to
 * UserAccountManager for checking. The host must set phoneNumber before the view is built, because
 * onCreateView reads its length. Typing four characters sets codeComplete and rebuilds the options
 * menu so the done action appears. Pressing done checks the length and calls checkVerificationCode
 * with this fragment as a weakly held callback, and onResult handles the reply.
 */
package com.wn.wnbase.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.activities.ResetPasswordActivity;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.UserAccountManager;

import java.lang.ref.WeakReference;

import merchant.auth.LoginResponse;
import com.wn.merchant.R;

public class ResetPasswordSMSCodeFragment extends BaseFragment implements HttpCallback {
	/**
	 * Must be set by the host before onCreateView runs; a null value there throws on length().
	 */
	public String phoneNumber;
	private EditText codeInput;

	private UserAccountManager verificationManager;
	private TextView verificationTitle;
	private String promptText;
	private String codeLabel;
	private int codeStart;
	private int codeEnd;
	private int phoneStart;
	private int phoneLength;
	/**
	 * Only ever assigned true, in the text watcher; onPrepareOptionsMenu reads it to show or hide
	 * the done item.
	 */
	private boolean codeComplete;
	private TextView resendView;
	/**
	 * Created and started in onActivityCreated, restarted by resendCode, and cancelled and nulled
	 * in onDestroyView.
	 */
	private ResendCodeTimer resendTimer;
	private String retrieveText;
	private String receiveSmsText;
	private String secondText;
	private int resendStart;
	private int resendEnd;
	private String enteredCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		verificationManager = new UserAccountManager(getLifecycleHelper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_reset_password_code_input, container, false);

		verificationTitle = (TextView) view.findViewById(R.id.verification_title);
		codeInput = (EditText) view.findViewById(R.id.sms_code_input);
		resendView = (TextView) view.findViewById(R.id.receive_sms_code);
		codeInput.requestFocus();

		promptText = getString(R.string.phone_verification_prompt);
		codeLabel = getString(R.string.search_verification_code);
		receiveSmsText = getString(R.string.receive_sms);
		secondText = getString(R.string.second);
		// The prompt resource is expected to contain the label text; the colour span covers
		// exactly those characters.
		codeStart = promptText.indexOf(codeLabel);
		codeEnd = codeStart + codeLabel.length();
		// The phone number follows the prompt and a single space
		phoneStart = promptText.length() + 1;
		phoneLength = phoneNumber.length();

		SpannableStringBuilder spannable = new SpannableStringBuilder(promptText + " " + phoneNumber);

		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.verification_code_color)), codeStart,
				codeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// With a 10-character prompt and an 11-digit number, the bold, coloured and 1.3x spans all
		// cover indexes 11 to 22.
		spannable.setSpan(new StyleSpan(Typeface.BOLD), phoneStart, phoneStart + phoneLength,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cellphone_number_color)), phoneStart,
				phoneStart + phoneLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new RelativeSizeSpan(1.3f), phoneStart, phoneStart + phoneLength,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		verificationTitle.setText(spannable);

		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Show the done action once a full code has been typed
				if (s.length() == 4) {
					codeComplete = true;
					// Invalidating makes the framework call onPrepareOptionsMenu again, which now
					// reveals the done item.
					activity.supportInvalidateOptionsMenu();
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs for 60 s in total with one tick per second; onTick relabels the resend view and
		// onFinish turns it into a link.
		resendTimer = new ResendCodeTimer(60000, 1000);
		resendTimer.start();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing and reinflating on every call keeps repeated invalidations from stacking
		// duplicate done items.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_done, menu);
		if (codeComplete) {
			menu.findItem(R.id.action_done).setVisible(true);
		} else {
			menu.findItem(R.id.action_done).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			enteredCode = codeInput.getText().toString().trim();
			// Anything other than exactly four characters after trimming is refused with an alert,
			// and no request is sent.
			if (!isCodeValid()) {
				activity.showAlert(getString(R.string.sms_code_check), getString(R.string.sms_code_must_be_6));
				return false;
			}
			// The weak reference lets the request outlive the fragment without holding it;
			// onResult checks isAttached for that case.
			verificationManager.checkVerificationCode(phoneNumber, codeInput.getText().toString().trim(), new WeakReference<HttpCallback>(this));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void resendCode() {
		// Requests a new SMS and restarts the same countdown, whose ticks then overwrite the link
		// text.
		verificationManager.fetchSmsCode(phoneNumber, new WeakReference<HttpCallback>(this));
		resendTimer.start();
	}

	private boolean isCodeValid() {
		return codeInput.getText() != null && codeInput.getText().toString().trim().length() == 4;
	}

	public class ResendCodeTimer extends CountDownTimer {

		public ResendCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Replaces the countdown label with a coloured retrieve prompt and makes the whole
			// view call resendCode when tapped.
			retrieveText = getString(R.string.retrieve_verification_code);
			SpannableStringBuilder spannable = new SpannableStringBuilder(retrieveText);

			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.verification_code_color)), 0,
					retrieveText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			resendView.setText(spannable);
			resendView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resendCode();
				}
			});
		}

		@Override
		public void onTick(long millisUntilFinished) {
			SpannableStringBuilder spannable = new SpannableStringBuilder(receiveSmsText + " "
					+ millisUntilFinished / 1000 + " " + secondText);
			resendStart = receiveSmsText.length();
			// The colour span covers the three characters after the label; with 42 seconds left
			// that is " 42".
			resendEnd = resendStart + 3;

			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.verification_code_color)),
					resendStart, resendEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			resendView.setText(spannable);
		};

	}

	@Override
	public void onStart(String method) {
		Log.d("WNResetPasswordSMSCodeFragment", "didStartRequest " + method);
	}

	@Override
	public void onResult(String method, Boolean success, String message, Object resultContent) {
		Log.d("WNResetPasswordSMSCodeFragment", "didFinish " + method + resultContent);
		// Skips UI work when the reply arrives after the fragment has detached.
		if (!isAttached()) {
			return;
		}
		if (method.equalsIgnoreCase("check_verification_code")) {
			if (!success) {
				activity.showToastWithDuration(getString(R.string.reset_password_failure), Toast.LENGTH_LONG);
			} else {
				// resultContent is cast to LoginResponse only on success. The server code must
				// equal "success" in any case before the login data is applied and the host, which
				// must be a ResetPasswordActivity, moves to the new-password step.
				LoginResponse response = (LoginResponse) resultContent;
				if (response.getCode().equalsIgnoreCase("success")) {
					UserAccountManager.applyLoginResponse(response);
					((ResetPasswordActivity) activity).showResetPasswordFragment();
				} else {
					// The server's error message is appended directly after the localized failure
					// text.
					activity.showToastWithDuration(getString(R.string.reset_password_failure)
							+ response.getError_message(), Toast.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	public void onFailure(String method, int code) {
		Log.d("WNResetPasswordSMSCodeFragment", "didFailRequest " + method + " code = " + code);
		if (!isAttached()) {
			return;
		}
		// Dismisses any progress dialog the host is showing, then toasts the server error with its
		// code.
		activity.dismissProgressDialog();
		showToast(getString(R.string.server_error) + ", code:" + code);
	}
	
	@Override
	public void onDestroyView() {
		if (resendTimer != null) {
			// Cancelling stops onTick and onFinish from writing to views that are being destroyed.
			resendTimer.cancel();
			resendTimer = null;
		}
		super.onDestroyView();
	}
}
