/*
 * Base class for the app's activities. It ties lifecycle callbacks to shared services: a task
 * tracker, the network observer, an analytics agent, an event bus and two local broadcast
 * receivers. It also offers dialog, toast, keyboard, fragment and navigation helpers. onCreate
 * builds the handlers, restores the saved share data and the serializable persistence object, and
 * registers the bus and the logout receiver; onDestroy undoes these, while onResume and onPause
 * pair up the network observer and the push receiver. A push broadcast or a bus notification opens
 * one message dialog, whose confirm button routes by business type to detail screens and asks for
 * login first where needed.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.google.android.gms.maps.GoogleMapOptions;
import com.umeng.analytics.MobclickAgent;
import com.wn.wnbase.activities.order.AccountTradeDetailActivity;
import com.wn.wnbase.activities.paihuo.ApplicantDetailActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.MainThreadBus;
import com.wn.wnbase.managers.NetworkManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.ActivityTransitions;
import com.wn.wnbase.util.AppStateUtil;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import com.squareup.otto.Subscribe;
import merchant.callback3.TextCallback;
import merchant.callback4.Callback;
import merchant.channel.BizAssignment;
import merchant.event.NotificationInfo;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.task.TaskController;

/**
 * Implements OnTouchListener so any view can use this activity to drop the soft keyboard on touch,
 * and Observer so NetworkManager can report connectivity changes through update.
 */
public class BaseActivity extends ActionBarActivity implements View.OnTouchListener, Observer {
    /**
     * Bundle key for the persistence object; onSaveInstanceState writes it, and both onCreate and
     * onRestoreInstanceState read it back.
     */
    protected final static String EXTRA_PERSISTENCE = "activity_persistence";
    /**
     * Request code passed to startActivityForResult by openDepositActivity; public so subclasses
     * can match it in their own onActivityResult.
     */
    public static final int REQ_DEPOSIT = 4005;
    /**
     * Request code for the login screen started by requestLogin; onActivityResult runs
     * pendingLoginCallback only for this code with RESULT_OK.
     */
    private final static int LOGIN_REQUEST_CODE = 600;

    /**
     * A non-null value acts as the "already showing" guard in showProgressDialog;
     * dismissProgressDialog sets it back to null.
     */
    protected ProgressDialog progressDialog;
    protected FragmentManager fragmentManager;
    protected android.support.v7.app.ActionBar actionBar;
    /**
     * Created lazily by getPersistence through createPersistence, and written to the saved state
     * only when it is non-null.
     */
    protected PersistenceState persistence;
    /**
     * Set by startCacheCleanup and cleared again in onCleanFinished once the task completes.
     */
    CacheCleanTask cleanTask;
    /**
     * Its looper belongs to a HandlerThread made for this activity in onCreate; onDestroy removes
     * every runnable in pendingRunnables from it and then quits that looper.
     */
    private Handler workHandler;// 異步子線程handler
    private Handler mainHandler;// 主線程hanlder
    /**
     * Built in the constructor, so it exists before onCreate; onCreate, onResume, onPause and
     * onDestroy drive it through reset, resume, pause and destroy in that order.
     */
    private TaskController lifecycleTracker;
    private LogoutReceiver logoutReceiver;
    private PushReceiver pushReceiver;
    private BackPressInterceptor backPressInterceptor;
    /**
     * Stored by requestLogin, run once after a successful login result and then cleared, so a
     * later login does not replay it.
     */
    protected Callback pendingLoginCallback;
    /**
     * Each entry is removed from workHandler in onDestroy before the list is cleared and the
     * looper quits.
     */
    private ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * The single network error dialog; while it is non-null, showNetworkError builds no second
     * dialog, so repeated connectivity callbacks do not stack dialogs.
     */
    private AlertDialog errorDialog;

    /**
     * Null until onCreate runs; after that it posts to the thread that created the activity.
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * True from construction; onStop clears it only when the whole app has left the foreground,
     * and onResume sets it again. LogoutReceiver reads it to choose between logging out now and
     * deferring the logout.
     */
    private Boolean active;

    public boolean isActive() {
        return active;
    }

    /**
     * Runs before onCreate, so the tracker and the active flag are ready for any lifecycle
     * callback.
     */
    public BaseActivity() {
        active = true;
        lifecycleTracker = new TaskController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the tracker on every creation, including recreation after a configuration change
        // or process death.
        lifecycleTracker.reset();

        actionBar = getSupportActionBar();

        // Created during onCreate without an explicit looper, so it binds to the main thread's
        // looper and its posts run on the UI thread.
        mainHandler = new Handler();
        // 默认竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A non-null bundle means the activity is being recreated, so the app-wide share data and
        // the persistence object are restored. A fresh start instead initializes the AppState
        // singleton.
        if (savedInstanceState != null) {
            WNBaseApplication bundleApp = (WNBaseApplication) getApplication();
            bundleApp.restoreShareData(savedInstanceState);
            // restore persistence
            if (savedInstanceState.containsKey(EXTRA_PERSISTENCE)) {
                persistence = (PersistenceState) savedInstanceState.getSerializable(EXTRA_PERSISTENCE);
            }
        } else {
            AppState.getInstance().initialize();
        }

        // The thread name carries the concrete subclass name, so each activity's worker thread can
        // be told apart in thread dumps.
        HandlerThread handlerThread = new HandlerThread("WorkThread_"
                + this.getClass().getName());
        handlerThread.start();
        // The thread is started before its looper is requested, because getLooper needs a running
        // thread.
        workHandler = new Handler(handlerThread.getLooper());

        fragmentManager = getSupportFragmentManager();

        // Registration lets notificationClicked receive NotificationInfo events until onDestroy
        // unregisters this activity, paused or stopped periods included.
        MainThreadBus.getInstance().register(this);

        // Registered in onCreate rather than onResume, so logout broadcasts are also heard while
        // the activity is in the background; the active flag decides what happens then.
        logoutReceiver = new LogoutReceiver();
        IntentFilter filter = new IntentFilter("com.wn.weineighbor.Logout");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    /**
     * Uses the actionBar field captured in onCreate, so subclasses must call it after
     * BaseActivity.onCreate; passing a null drawable to setIcon leaves the home area without an
     * icon.
     */
    protected void setupActionBar() {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon((Drawable) null);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so connectivity dialogs appear only in the resumed
        // activity.
        NetworkManager.getInstance().addObserver(this);

        if (!active) active = true;

        // The tracker resumes after super.onResume, mirroring pause, which runs before
        // super.onPause.
        lifecycleTracker.resume();

        MobclickAgent.onResume(this);

        // Completes a logout that LogoutReceiver deferred while the app was in the background. It
        // runs only if account info still exists, and the flag is cleared afterwards so the next
        // resume does not repeat it.
        if (AppState.getInstance().getAccountInfo() != null && AppState.getInstance().mNeedLogout) {
            logout(true);
            AppState.getInstance().mNeedLogout = false;
        }

        // The null check keeps a single registration; onPause unregisters and nulls the receiver,
        // so push dialogs only appear over the resumed activity.
        if (pushReceiver == null) {
            pushReceiver = new PushReceiver();
            IntentFilter iff = new IntentFilter();
            iff.addAction("wn.weneber.baidu_push_arrived_action");
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, iff);
        }
    }

    @Override
    protected void onPause() {
        lifecycleTracker.pause();

        super.onPause();

        // Drops the keyboard on pause so it does not stay over the next screen.
        hideKeyboard();

        NetworkManager.getInstance().removeObserver(this);

        // Dismissing on pause is enough, because the observer was just removed and update cannot
        // show the dialog again until onResume.
        dismissErrorDialog();

        MobclickAgent.onPause(this);

        if (pushReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moving between the app's own activities keeps active true; only leaving the app clears
        // it.
        if (!AppStateUtil.isAppInForeground(this))
            active = false;

        // Cancels a visible progress dialog so it does not stay attached while the activity is
        // stopped.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Repeats the restore done in onCreate; this callback runs after onStart, so the saved
        // persistence copy replaces anything set in between.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            WNBaseApplication bundleApp = (WNBaseApplication) this
                    .getApplication();
            bundleApp.restoreShareData(savedInstanceState);

            // restore persistence
            if (savedInstanceState.containsKey(EXTRA_PERSISTENCE)) {
                persistence = (PersistenceState) savedInstanceState.getSerializable(EXTRA_PERSISTENCE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("BaseActivity", "onSaveInstanceState");
        // Share data and persistence go into the same bundle that onCreate and
        // onRestoreInstanceState read. Here persistence is non-null, so getPersistence returns it
        // without creating a new one.
        super.onSaveInstanceState(outState);
        WNBaseApplication bundleApp = (WNBaseApplication) getApplication();
        bundleApp.saveShareData(outState);
        if (persistence != null) {
            outState.putSerializable(EXTRA_PERSISTENCE, getPersistence());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up/home button finishes the activity; the overridden finish adds the close
            // transition.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        lifecycleTracker.destroy();

        super.onDestroy();
        // Removes queued work before the looper quits, so no runnable in the list runs against a
        // destroyed activity.
        for (int i = 0; i < pendingRunnables.size(); ++i) {
            Runnable r = pendingRunnables.get(i);
            workHandler.removeCallbacks(r);
        }
        pendingRunnables.clear();
        // Quitting the looper lets the HandlerThread started in onCreate end.
        workHandler.getLooper().quit();

        MainThreadBus.getInstance().unregister(this);
        if (logoutReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    public TaskController getLifecycleTracker() {
        return lifecycleTracker;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        ActivityTransitions.applyOpenTransition(this);
    }

    public void startActivityWithTransition(Intent intent) {
        // Calls super directly to skip the standard transition in the override above and applies
        // the alternate one instead.
        super.startActivity(intent);
        ActivityTransitions.applyAlternateOpenTransition(this);
    }

    @Override
    public void finish() {
        // Applies the close animation right after finishing, on every finish, the home-button path
        // included.
        super.finish();
        ActivityTransitions.applyCloseTransition(this);
    }


    public void showKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the focused view's window token; with no focused view there is
        // no token, so nothing is done.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void showAlert(String title, String message) {
        // The Holo light dialog theme wraps the activity context; the OK button only dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same dialog as showAlert, but the listener runs after the dismiss; a null callback is
     * allowed.
     */
    public void showAlertWithCallback(String title, String message, final ConfirmListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null)
                            callback.onConfirm();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds and shows a dialog only when none exists. A call while one is held does nothing and
     * does not update its title or message.
     */
    public void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 3);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public void onPageShown() {
    }

    public void onPageHidden() {
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Exceptions from dismiss are swallowed, and the field is always reset to null, so the
            // next showProgressDialog builds a fresh dialog.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        progressDialog = null;
    }

    public void showFragment(Fragment fragment) {
        // Replaces the whole content view with the fragment and adds the change to the back stack,
        // so Back returns to the previous content.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out);
        ft.replace(android.R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    public void showToast(final String message) {
        showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    /**
     * Posting through runOnUiThread makes both toast helpers callable from worker threads; the
     * toast sits at the bottom, 10 pixels up.
     */
    public void showToastWithDuration(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(BaseActivity.this, message, duration);
                t.setGravity(Gravity.BOTTOM, 0, 10);
                t.show();
            }
        });
    }

    public void setHomeEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Sets the same options as setupActionBar, but reads getSupportActionBar on each call instead
     * of using the captured field.
     */
    public void setupActionBarForBack(boolean visibility) {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon((Drawable) null);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!NetworkManager.getInstance().isConnected(getApplicationContext(), true)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNetworkError(null);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissErrorDialog();
                }
            });
        }
    }

    /**
     * Shows a dialog only when errorDialog is null, and both buttons reset the field so a later
     * loss can show it again. It cannot be cancelled, so only a button or dismissErrorDialog
     * closes it. The positive button is labelled cancel and the negative one retry, and the
     * callback receives the chosen label's text.
     */
    protected void showNetworkError(final TextCallback callback) {
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    this, android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(getString(R.string.network_error_dialog_title));
            builder.setMessage(R.string.network_error_dialog_content);
            builder.setPositiveButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorDialog = null;
                            if (callback != null)
                                callback.onText(getString(R.string.cancel));
                        }
                    });

            builder.setNegativeButton(getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorDialog = null;
                            if (callback != null)
                                callback.onText(getString(R.string.retry));
                        }
                    });

            errorDialog = builder.create();
            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    }

    /**
     * Unlike showNetworkError, this builds a new dialog on every call and is not tracked in
     * errorDialog. The callback again receives the text of the pressed button's label.
     */
    protected void showNetworkErrorWithRetry(String error, String messages, final TextCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.network_error_dialog_title));
        builder.setMessage(R.string.network_error_dialog_content);
        builder.setPositiveButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onText(getString(R.string.cancel));
                    }
                });

        builder.setNegativeButton(getString(R.string.retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onText(getString(R.string.retry));
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void showConfirmDialog(String title,
                                  String content,
                                  String confirmBtnTitle,
                                  String cancelBtnTitle,
                                  DialogInterface.OnClickListener confirmListener,
                                  DialogInterface.OnClickListener cancelListener) {
        // Uses the app's own WNAlertDialog style; the negative button is added only when
        // cancelBtnTitle is non-null, so passing null gives a single-button dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(BaseActivity.this,
                        R.style.WNAlertDialog));
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(confirmBtnTitle, confirmListener);
        if (cancelBtnTitle != null)
            builder.setNegativeButton(cancelBtnTitle, cancelListener);
        builder.create();
        // show builds and displays its own dialog from the builder.
        builder.show();
    }


    /**
     * Also called from update and onPause; resetting the field re-enables showNetworkError.
     */
    public void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Replaces whatever is in R.id.container, and the tag names the back stack entry so it can be
     * popped by name.
     */
    protected void showFragmentWithBackStack(BaseFragment newFragment, String strickTag) {
        android.support.v4.app.FragmentManager fmr = getSupportFragmentManager();
        FragmentTransaction ft = fmr.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        ft.replace(R.id.container, newFragment).addToBackStack(strickTag);
        ft.commit();
    }

    /**
     * Lazily creates the state through the overridable createPersistence. A failure is logged and
     * null is returned, so callers must allow a null result.
     */
    protected PersistenceState getPersistence() {
        if (persistence == null) {
            try {
                persistence = createPersistence();
            } catch (Exception e) {
                Log.e("BaseActivity", e.toString());
            }
        }
        return persistence;
    }

    /**
     * Subclasses override this to return their own PersistenceState subtype; its fields end up in
     * the saved-state bundle, so they must be serializable.
     */
    protected PersistenceState createPersistence() {
        return new PersistenceState();
    }

    protected void navigateToLogin(boolean clearTask, boolean otherDeviceLogin) {
        // Opens the application's launch class. With clearTask, CLEAR_TASK plus NEW_TASK wipes the
        // back stack, so Back cannot return to screens that need a login.
        Intent intent = new Intent(this, WNBaseApplication.getApplication().getLaunchClass());
        if (clearTask) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Tells the launch screen whether this logout came from a login on another device; the
        // activity then finishes.
        intent.putExtra("another_device_login", otherDeviceLogin);
        startActivity(intent);
        finish();
    }

    /**
     * Empty base type that exists so subclasses can add serializable fields saved across
     * recreation.
     */
    public static class PersistenceState implements Serializable {
    }

    public void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first, so showSoftInput targets a view that holds input focus.
        v.requestFocus();
        imm.showSoftInput(v, 0);
    }

    public void hideKeyboardIfFocused() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // An installed interceptor sees Back first; the default behaviour runs only if it returns
        // false.
        if (backPressInterceptor != null) {
            if (!backPressInterceptor.consumeBackPress())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware Back key through onBackPressed so the interceptor applies, and
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void startCacheCleanup() {
        cleanTask = new CacheCleanTask();
        // Runs on the thread pool executor, so the cleanup runs alongside other AsyncTasks instead
        // of waiting behind them on the serial executor.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * A raw AsyncTask whose callbacks cast their arguments and hand them to the typed methods
     * below.
     */
    private class CacheCleanTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return cleanCacheFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCleanFinished((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onCleanProgress((Void[]) values);
        }

        /**
         * Deletes the first entry named temp.jpg in the app storage directory, then stops scanning
         * that directory. Next it deletes every entry of the external mypics directory, checking
         * for cancellation before each one. It returns FALSE if cancelled partway and TRUE
         * otherwise.
         */
        protected Boolean cleanCacheFiles(Void... params) {
            File dir = new File(StorageUtil.getStorageDir(BaseActivity.this).toString());
            File files[] = dir.listFiles();
            for (File file : files) {
                String filePath = file.getName();
                if (filePath.equals("temp.jpg")) {
                    file.delete();
                    break;
                }
            }

            File checkFile = new File(Environment.getExternalStorageDirectory() + "/mypics/");
            // Only a directory is listed, so an absent mypics folder leaves just the temp.jpg step
            // done.
            if (checkFile != null && checkFile.isDirectory()) {
                String[] chieldFile = checkFile.list();
                for (int i = 0; i < chieldFile.length; i++) {
                    if (isCancelled()) {
                        return Boolean.FALSE;
                    }

                    File f = new File(checkFile, chieldFile[i]);
                    f.delete();
                }
            }

            return Boolean.TRUE;
        }

        /**
         * Runs on the UI thread once the background work returns; it clears cleanTask so
         * startCacheCleanup can start anew, then calls the subclass hook.
         */
        protected void onCleanFinished(Boolean result) {
            super.onPostExecute(result);
            cleanTask = null;

            onCacheCleaned();
        }

        protected void onCleanProgress(Void... values) {
        }
    }

    /**
     * Implementations return true to consume Back and prevent the default finish or fragment pop.
     */
    public interface BackPressInterceptor {
        boolean consumeBackPress();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Hook for subclasses, called on the UI thread after a cleanup that was not cancelled.
     */
    protected void onCacheCleaned() {
    }

    public void onUserChanged() {
    }

    /**
     * Hook called when a logout broadcast arrives while the app is in the background; the actual
     * logout then waits for the next onResume.
     */
    protected void onForcedLogout() {
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the app is in the foreground, this logs out right away. Otherwise it sets the
            // AppState flag that onResume checks, and notifies the subclass.
            if (intent.getAction().equals("com.wn.weineighbor.Logout")) {
                if (active)
                    logout(true);
                else {
                    AppState.getInstance().mNeedLogout = true;
                    onForcedLogout();
                }
            }
        }
    }

    /**
     * Clears the account through UserAccountManager, then opens the login screen with a cleared
     * task; the flag is passed on as the another-device-login extra.
     */
    private void logout(boolean broadcastLogout) {
        UserAccountManager.logout();
        navigateToLogin(true, broadcastLogout);
    }

    /**
     * Unlike navigateToLogin, this keeps the current task and waits for a result; the wait_result
     * extra tells the launch screen to return one. The callback runs only on RESULT_OK.
     */
    public void requestLogin(Callback callback) {
        pendingLoginCallback = callback;
        Intent intent = new Intent(this, WNBaseApplication.getApplication().getLaunchClass());
        intent.putExtra("another_device_login", false);
        intent.putExtra("wait_result", true);
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to the first non-null fragment in the manager's list, and to that
        // fragment only.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Fragment f = null;
            for (Fragment d : fragments) {
                if (d == null)
                    continue;
                f = d;
                break;
            }
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }

        // A successful login result runs the stored callback once; for other request codes the
        // result goes no further than the fragment forwarding above.
        if (resultCode == RESULT_OK) {
            if (requestCode == LOGIN_REQUEST_CODE) {
                if (pendingLoginCallback != null) {
                    pendingLoginCallback.onAction();
                    pendingLoginCallback = null;
                }
                return;
            }
        }
    }

    /**
     * The missing amount goes along as an int extra, and the result comes back under REQ_DEPOSIT.
     */
    public void openDepositActivity(int shortageAmount) {
        Intent intent = new Intent(this, DepositActivity.class);
        intent.putExtra("shortageAmount", shortageAmount);
        startActivityForResult(intent, REQ_DEPOSIT);
    }

    /**
     * The device locale's country picks the provider: "cn" in any case uses the AMap 2D SDK, any
     * other country uses Google Maps. Both give a static map with gestures and controls off,
     * camera zoom 16 on the point, and a shop marker. A tap opens CommonMapActivity with lat and
     * lng extras. The result is a framework android.app.Fragment, not a support fragment.
     */
    protected android.app.Fragment createMapFragment(final double latitude, final double longitude) {
        if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("cn")) {
            // 高德地圖
            try {
                // An initialization RemoteException is only printed, and building the fragment
                // continues.
                MapsInitializer.initialize(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            LatLng latLng = new LatLng(latitude, longitude);
            AMapOptions mapOptions = new AMapOptions();
            mapOptions.compassEnabled(false);
            mapOptions.scrollGesturesEnabled(false);
            mapOptions.zoomGesturesEnabled(false);
            mapOptions.zoomControlsEnabled(false);
            mapOptions.scaleControlsEnabled(false);
            mapOptions.camera(CameraPosition.fromLatLngZoom(latLng, 16));
            final MapFragment mapFragment = MapFragment.newInstance(mapOptions);
            AMap map = mapFragment.getMap();

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            // The marker is added through the map the fragment returns right after newInstance,
            // before the fragment is attached.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.shop));
            map.addMarker(markerOptions);

            map.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("lat", latitude);
                    bundle.putDouble("lng", longitude);
                    openActivity(CommonMapActivity.class, bundle);
                }
            });
            return mapFragment;

        } else {
            // 谷歌地圖
            com.google.android.gms.maps.MapsInitializer.initialize(this);

            // Fully qualified Google types avoid clashing with the AMap classes imported under the
            // same simple names.
            com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.compassEnabled(false);
            mapOptions.scrollGesturesEnabled(false);
            mapOptions.zoomGesturesEnabled(false);
            mapOptions.zoomControlsEnabled(false);
            mapOptions.rotateGesturesEnabled(false);
            mapOptions.camera(com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(latLng, 16));

            final com.google.android.gms.maps.MapFragment mapFragment = com.google.android.gms.maps.MapFragment.newInstance(mapOptions);
            com.google.android.gms.maps.GoogleMap aMap = mapFragment.getMap();

            com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
            options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.shop));
            options.position(latLng);
            aMap.addMarker(options);

            aMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("lat", latitude);
                    bundle.putDouble("lng", longitude);
                    openActivity(CommonMapActivity.class, bundle);
                }
            });
            return mapFragment;
        }
    }

    protected  void openActivity(Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null)
            intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Reads a BizAssignment extra, shows the message dialog for it, and calls onHelpAssigned when
     * the assignment is flagged as a help assignment. Any exception, such as a missing extra, is
     * logged and dropped.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wn.weneber.baidu_push_arrived_action")) {
                if (intent != null) {
                    try {
                        BizAssignment bizAssignment = (BizAssignment) intent.getSerializableExtra("baidu_push_arrived_info");

                        showPushMessageDialog(bizAssignment.desc, bizAssignment.biz_type, bizAssignment.biz_id);

                        // The hook runs after the dialog is shown.
                        if (bizAssignment.is_help_assign) {
                            onHelpAssigned();
                        }

                    } catch (Exception e) {
                        Log.e("BaseActivity", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Shows a custom dialog with the push text. On confirm, the business type picks the detail
     * screen and the bizId is passed along as the record id; cancel only dismisses. The dialog is
     * 80% of the screen width, so a 1080-pixel-wide display gives 864 pixels.
     */
    public void showPushMessageDialog(String message, final String type, final String bizId) {
        final Dialog dialog = new Dialog(this, R.style.createCommentDialog);
        // The existing comment means the dialog's title bar is removed; this must be requested
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 除掉app_name

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_paihuo_message, null);

        TextView messageTv = (TextView) view.findViewById(R.id.message);
        messageTv.setText(message);

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button confirm = (Button) view.findViewById(R.id.confirm);
        // Result notices (success or fail) get a single confirm button, and confirm then just
        // dismisses because neither switch below matches these types.
        if ("success".equals(type) || "fail".equals(type)) {
            cancel.setVisibility(View.GONE);
            confirm.setText("确定");
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first switch handles the help types. Accepted, rejected and assign updates
                // open the help detail with source 1. A signup opens the applicant detail. New and
                // grab updates first clear the stored help preferences, then open the detail with
                // source 2.
                switch (type) {
                    case "help_accepted":
                    case "help_rejected":
                    case "help_assign_assigned":
                    case "help_assign_completed":
                        openHuoDetail(bizId, 1);
                        break;
                    case "help_signup":
                        openApplicantDetail(bizId, 1);
                        break;
                    case "help_new":
                    case "help_grab_assigned":
                    case "help_grab_completed":
                        clearHelpPreferences();
                        openHuoDetail(bizId, 2);
                        break;
                }

                // In test mode, payment and used open the tickets page at tabs 0 and 1, and
                // delivery opens trade detail 5. Otherwise payment, delivery and receive open
                // trade detail 2, 5 and 3. These types do not overlap the help types, so at most
                // one screen opens; an unknown type only dismisses.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    switch (type) {
                        case "payment":
                            openTicketsPage(bizId, 0);
                            break;
                        case "used":
                            openTicketsPage(bizId, 1);
                            break;
                        case "delivery":
                            openTradeDetail(bizId, 5);
                            break;
                    }
                } else {
                    switch (type) {
                        case "payment":
                            openTradeDetail(bizId, 2);
                            break;
                        case "delivery":
                            openTradeDetail(bizId, 5);
                            break;
                        case "receive":
                            openTradeDetail(bizId, 3);
                            break;
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
        // Only the width is set; the height keeps the dialog window's default.
        dialogParams.width = (int) (outSize.x * 0.8);
        dialog.getWindow().setAttributes(dialogParams);
        dialog.show();
    }

    /**
     * Behind a login gate: if the user is not logged in, the page opens from the requestLogin
     * callback after a successful login; otherwise it opens at once with the default_index tab.
     */
    protected void openTicketsPage(final String tradeNo, final int defaultIndex) {
        if (!AppState.getInstance().hasLogined()) {
            requestLogin(new Callback() {
                @Override
                public void onAction() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("default_index", defaultIndex);
                    openActivity(AccountTicketsActivity.class, bundle);
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("default_index", defaultIndex);
            openActivity(AccountTicketsActivity.class, bundle);
        }
    }

    /**
     * Same login gate as openTicketsPage; order_type and trade_no go to AccountTradeDetailActivity
     * in both paths.
     */
    protected void openTradeDetail(final String tradeNo, final int orderType) {
        if (!AppState.getInstance().hasLogined()) {
            requestLogin(new Callback() {
                @Override
                public void onAction() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("order_type", orderType);
                    bundle.putString("trade_no", tradeNo);
                    openActivity(AccountTradeDetailActivity.class, bundle);
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("order_type", orderType);
            bundle.putString("trade_no", tradeNo);
            openActivity(AccountTradeDetailActivity.class, bundle);
        }
    }

    /**
     * Opens the applicant detail directly, with no login check, unlike the other open helpers.
     */
    protected void openApplicantDetail(String applyId, final int source) {
        Intent intent = new Intent(this, ApplicantDetailActivity.class);
        intent.putExtra("invoke_source", source);
        intent.putExtra("applicant_id", applyId);
        startActivity(intent);
    }

    /**
     * Same login gate; the help id and invoke source go to CommonHuoDetailActivity.
     */
    protected void openHuoDetail(final String helpId, final int source) {
        if (!AppState.getInstance().hasLogined()) {
            requestLogin(new Callback() {
                @Override
                public void onAction() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("invoke_source", source);
                    bundle.putString("help_id", helpId);
                    openActivity(CommonHuoDetailActivity.class, bundle);
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("invoke_source", source);
            bundle.putString("help_id", helpId);
            openActivity(CommonHuoDetailActivity.class, bundle);
        }
    }

    // callback from app
    @Subscribe
    public void notificationClicked(NotificationInfo notificationInfo) {
        // Delivered by the bus for as long as this activity is registered, from onCreate to
        // onDestroy, so it also reaches activities that are not in front.
        showPushMessageDialog(notificationInfo.getDescription(), notificationInfo.getBizType(), notificationInfo.getBizId());
    }


    /**
     * Hook called from PushReceiver when a pushed assignment is a help assignment.
     */
    protected void onHelpAssigned() {
    }

    protected void clearHelpPreferences() {
        // Removes the four stored push fields from the default shared preferences; each removal is
        // a separate asynchronous apply.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().remove("biz_type").apply();
        sp.edit().remove("biz_id").apply();
        sp.edit().remove("description").apply();
        sp.edit().remove("is_help_assign").apply();
    }


}
