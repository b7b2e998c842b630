/*
 * Runs app start-up as a numbered sequence kept in SplashState.mSplashStatus: 0 checks the
 * network, 1 loads config, 2 checks login and may log in with a saved token, 3 clears temporary
 * image files in the background, and 4 either finishes the splash or opens the login screen.
 * dispatchStatus runs the step for the current number. Each step's callback sets the next number
 * and calls dispatchStatus again. Since onResume and the retry dialog both call dispatchStatus, an
 * interrupted or failed step is simply run again.
 */
package com.wn.wnbase.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelpConfigManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.NetworkManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import com.wn.merchant.R;
import merchant.auth.LoginResponse;
import merchant.callback3.TextCallback;
import merchant.session.AppState;

public class SplashActivity extends BaseActivity
		implements
			HttpCallback,
			TextCallback {

	private static final String TAG = "WNSplashActivity";
	private Handler handler;
	/**
	 * Held so onDestroy can cancel a cleanup still running.
	 */
	private AsyncTask cleanupTask;
	private UserAccountManager accountManager;
	private HelpConfigManager configManager;

	@Override
	protected PersistenceState createPersistence() {
		return new SplashState();
	}

	public SplashState getState() {
		return (SplashState) getPersistence();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		accountManager = new UserAccountManager(getLifecycleTracker());

		// Managers are set up here, before onResume first calls dispatchStatus.
		WNBaseApplication.getInstance().initManagers();
	}

	protected static class SplashState extends PersistenceState {
		/**
		 * Set when a token login returns "another_device_login"; checkAutoLogin passes it to
		 * navigateToLogin as the token-invalid flag.
		 */
		private boolean mAnotherDeviceLogin;

		public SplashState() {
			super();
		}

		/**
		 * Start-up step, from 0 to 4; 0 means a fresh start.
		 */
		private int mSplashStatus = 0;
	}

	@Override
	public void onText(String text) {
		// Text equal to the retry label, in any case, re-runs the current step. Any other non-null
		// text closes the activity, and null is ignored.
		if (text != null) {
			if (text.equalsIgnoreCase(getString(R.string.retry))) {
				dispatchStatus();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		dispatchStatus();
	}

	private void dispatchStatus() {
		switch (getState().mSplashStatus) {
			case 0 :
				// Without a connection, the network error is shown. With one, startup moves on
				// to step 1.
				if (!NetworkManager.getInstance().isConnected(
						getApplicationContext(), true)) {
					showNetworkError(this);
				} else {
					getState().mSplashStatus = 1;
					dispatchStatus();
				}
				break;
			case 1 :
				requestConfig();
				break;
			case 2 :
				checkLoginState();
				break;
			case 3 :
				startCleanupTask();
				break;
			case 4 :
				checkAutoLogin();
				break;
		}
	}

	/**
	 * Created on first use and then reused.
	 */
	private HelpConfigManager getConfigManager() {
		if (configManager == null) {
			configManager = new HelpConfigManager(getLifecycleTracker());
		}
		return configManager;
	}

	private void requestConfig() {
		getConfigManager().loadConfig(
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	private void clearCleanupTask() {
		cleanupTask = null;
	}

	private void startCleanupTask() {
		CleanupTask task = new CleanupTask();
		cleanupTask = task;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// //////////////////////////////////////////////////////////////////////////
	// http
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart(String requestId) {
		Log.d(TAG, "didStartRequest " + requestId);
		// Only the config and login requests show a progress dialog.
		if (requestId.equals("get_config")) {
			showProgressDialog(getString(R.string.loading_config),
					getString(R.string.please_wait));
		} else if (requestId.equals("login")) {
			showProgressDialog(getString(R.string.signing_in),
					getString(R.string.please_wait));
		}
	}

	@Override
	public void onResult(String requestId, Boolean success, String message,
			Object result) {
		dismissProgressDialog();
		Log.d(TAG, "didFinish " + requestId + result);

		// A config reply moves on to step 2 whatever its success flag. A login reply, success or
		// not, moves on to step 3 after the result is applied or a toast is shown. Duration 1
		// equals Toast.LENGTH_LONG.
		if (requestId.equals("get_config")) {
			getState().mSplashStatus = 2;
			dispatchStatus();
		} else if (requestId.equals("login")) {
			if (success) {
				processLoginResult((LoginResponse) result);
			} else {
				showToastWithDuration(
						getString(R.string.auto_login_failed), 1);
			}
			getState().mSplashStatus = 3;
			dispatchStatus();
		}
	}

	@Override
	public void onFailure(String requestId, int code) {
		// The step number is left unchanged, so retry from the dialog repeats the request that
		// failed.
		Log.d(TAG, "didFailRequest " + requestId + " code = " + code);
		dismissProgressDialog();
		showNetworkErrorWithRetry(
				getString(R.string.network_error_dialog_title),
				getString(R.string.network_error_dialog_content), this);
	}

	/**
	 * Already logged in goes straight to step 4. No saved token clears the HTTP cache and also
	 * goes to step 4. A saved token starts a login, whose reply leads to step 3 and then to step
	 * 4. So cleanup runs only on the token-login path.
	 */
	private void checkLoginState() {
		if (AppState.getInstance().hasLogined()) {
			Log.d(TAG, "WNSharedDataStore.getInstance().hasLogined()");
			getState().mSplashStatus = 4;
			dispatchStatus();
		} else {
			if (AppState.getInstance().getAuthToken() == null) {
				HttpDataManager.clearCache();
				Log.d(TAG,
						"WNSharedDataStore.getInstance().getAuthToken() == null");
				getState().mSplashStatus = 4;
				dispatchStatus();
			} else {
				Log.d(TAG, "Do login");
				doLogin(AppState.getInstance().getAuthToken());
			}
		}
	}

	private void doLogin(String token) {
		accountManager.loginWithToken(token,
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	private void processLoginResult(LoginResponse wnLogin) {
		if (wnLogin == null)
			return;
		// The "success" literal is the receiver, so a null code is not dereferenced in this first
		// comparison.
		if (!"success".equalsIgnoreCase(wnLogin.getCode())) {
			if (wnLogin.getCode().equalsIgnoreCase("another_device_login")) {
				getState().mAnotherDeviceLogin = true;
			} else {

				showToastWithDuration(wnLogin.getError_message(), Toast.LENGTH_LONG);
			}
		} else {
			Log.d(TAG, "UserAccountManager.postLoginProcess(wnLogin)");
			UserAccountManager.applyLoginResponse(wnLogin);
		}
	}

	protected void checkAutoLogin() {

		// Test mode skips login entirely. onSplashDone is empty here, so what happens next is
		// decided by a subclass.
		if (AppState.getInstance().hasLogined()
				|| WNBaseApplication.getInstance().isTestMode()) {
			onSplashDone();
		} else {
			boolean tokenInvalid = getState().mAnotherDeviceLogin;
			navigateToLogin(true, tokenInvalid);
		}
	}

	protected void onSplashDone() {
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the worker, and the deletion loop also checks isCancelled
		// between files.
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}
		super.onDestroy();
	}

	// //////////////////////////////////////////////////////////////////////////
	// cleanup task
	// //////////////////////////////////////////////////////////////////////////
	public class CleanupTask
			extends
				AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// Deletes only the first file named temp.jpg in the cache directory.
				File cacheDir = new File(StorageUtil.getCacheDirectory(SplashActivity.this).toString());
				if (cacheDir != null) {
					File[] cacheFiles = cacheDir.listFiles();
					for (File file : cacheFiles) {
						if (file.getName().equals("temp.jpg")) {
							file.delete();
							break;
						}
					}
				}
				// Then deletes every entry of the mypics folder on external storage, returning
				// false if cancelled partway.
				File dir = new File(
						Environment.getExternalStorageDirectory() + "/mypics");
				if (dir != null) {
					if (dir != null && dir.isDirectory()) {
						String[] children = dir.list();
						for (int i = 0; i < children.length; i++) {
							if (isCancelled()) {
								return false;
							}
							new File(dir, children[i]).delete();
						}
					}
				}
			} catch (Exception e) {
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCleanupDone(result);
		}

		/**
		 * True moves to step 4; false leaves the step at 3.
		 */
		protected void onCleanupDone(Boolean result) {
			clearCleanupTask();
			if (result) {
				getState().mSplashStatus = 4;
				dispatchStatus();
			}
		}
	}

}
