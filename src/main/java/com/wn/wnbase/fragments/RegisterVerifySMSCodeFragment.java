/*
 * Lets the user enter the SMS verification code sent to a phone number and passes it to the host
 * through VerificationCodeListener when the done menu item is chosen. A 60-second CountDownTimer
 * starts with the view; when it ends, canResend becomes true and the resend button replaces the
 * countdown label. Pressing resend asks UserAccountManager.signUpByPhone for a new code, with this
 * fragment as a weakly held HttpCallback, and restarts the countdown. A successful result clears
 * canResend, while failures dismiss the progress dialog and show a toast. The phone number travels
 * in the fragment arguments, which newInstance sets up.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.UserAccountManager;

import java.lang.ref.WeakReference;

import com.wn.merchant.R;

public class RegisterVerifySMSCodeFragment extends BaseFragment implements HttpCallback {
	
	private final static String FRAGMENT_TAG = "WNRegisterVerifySMSCodeFragment";
	private UserAccountManager smsCodeSender;
	private EditText verifyCodeInput;
	private String phoneNumber;
	private CountDownTimer countDownTimer;
	private TextView countDownView;
	private Button resendButton;
	/**
	 * Becomes true only when a countdown finishes and false again only on a successful resend
	 * result.
	 */
	private boolean canResend = false;
	private TextView phoneNumberView;
	private VerificationCodeListener listener;
	private static final String PHONE_NUMBER = "phoneNumber";
	
	public static RegisterVerifySMSCodeFragment newInstance(String phoneNumber) {
		RegisterVerifySMSCodeFragment fragment = new RegisterVerifySMSCodeFragment();
		Bundle args = new Bundle();
		args.putString(PHONE_NUMBER, phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		// Also stored in the arguments so a later onCreate reads the new number; getArguments()
		// must be non-null, as newInstance ensures.
		getArguments().putString(PHONE_NUMBER, phoneNumber);
		// Before the view exists only the field is set, and initViews shows it later.
		if (phoneNumberView != null) {
			phoneNumberView.setText(this.phoneNumber);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			phoneNumber = getArguments().getString(PHONE_NUMBER);
		}
		smsCodeSender = new UserAccountManager(getLifecycleHelper());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_verify_smscode, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		phoneNumberView = (TextView) view.findViewById(R.id.phone_number);
		phoneNumberView.setText(phoneNumber);
		verifyCodeInput = (EditText) view.findViewById(R.id.verify_code_input);
		countDownView = (TextView) view.findViewById(R.id.count_down_label);
		startCountDown();
		resendButton = (Button) view.findViewById(R.id.resend_verify_code_btn);
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canResend) {
					// The weak reference lets the callback be dropped rather than keep the
					// fragment alive.
					smsCodeSender.signUpByPhone(phoneNumber, new WeakReference<HttpCallback>(RegisterVerifySMSCodeFragment.this));
				}
				// The countdown restarts on every press, whether or not a request was sent.
				countDownView.setVisibility(View.VISIBLE);
				resendButton.setVisibility(View.INVISIBLE);
				startCountDown();
			}
		});
	}

	private void startCountDown() {
		countDownView.setText(Html.fromHtml(getString(R.string.verification_count_down, 60)));
		// Cancelling the previous timer keeps two timers from updating the label at once.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Ticks once per second for 60 s; integer division gives whole seconds, e.g. 59400 ms left
		// shows 59.
		countDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				countDownView.setText(Html.fromHtml(getString(R.string.verification_count_down,
						(millisUntilFinished / 1000))));
			}
			@Override
			public void onFinish() {
				canResend = true;
				countDownView.setVisibility(View.GONE);
				resendButton.setVisibility(View.VISIBLE);
			}
		}.start();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (VerificationCodeListener) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement VerificationCodeFragmentListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
        // Stopping the timer keeps onTick and onFinish from touching views after detach.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Delayed by 100 ms rather than called at once, so the focus and keyboard request run
		// after the view is shown.
		verifyCodeInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(verifyCodeInput);
			}
		}, 100);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_done, menu);
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			// An empty code is ignored, and returning false lets normal menu processing continue.
			if (verifyCodeInput.getText().toString() != null
					&& verifyCodeInput.getText().toString().length() > 0) {
				listener.onVerifyCodeEntered(verifyCodeInput.getText().toString());
			}
		}
		return false;
	}
	
	public static void showKeyboard(EditText editText) {
		editText.requestFocus();
		// Uses the EditText's own context, so no fragment reference is needed.
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}
	
	@Override
	public void onResult(String urlString, Boolean success, String message, Object response) {
		Log.d(FRAGMENT_TAG, "didFinish " + urlString + response);
		// Results arriving after detach are ignored, since activity and resources may no longer be
		// reachable.
		if (isAttached()) {
			if (!success) {
				activity.dismissProgressDialog();
				showToast(message);
			} else {
				// success
				canResend = false;
			}
		}
	}

	@Override
	public void onFailure(String urlString, int code) {
		Log.d(FRAGMENT_TAG, "didFailRequest " + urlString + " code = " + code);
		if (isAttached()) {
			activity.dismissProgressDialog();
			showToast(getString(R.string.server_error) + ", code:" + code);
		}
	}

	@Override
	public void onStart(String tag) {
		Log.d(FRAGMENT_TAG, "didStartRequest " + tag);
	}
	
	public interface VerificationCodeListener {
		public void onVerifyCodeEntered(String code);
	}
	
}
