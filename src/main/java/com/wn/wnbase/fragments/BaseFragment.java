/*
 * Supplies shared behaviour for the app's fragments: a lazily built, serializable state object
 * saved under the bundle key "fragment_persistence" and restored in onCreate, a TaskController
 * driven by the lifecycle callbacks, one progress dialog guarded by a flag, and helpers for
 * toasts, a share dialog, the soft keyboard and launching activities. Subclasses supply a richer
 * state by overriding createPersistentState, and getPersistentState builds one only when none
 * exists, so a state restored from the bundle is reused rather than replaced.
 */
package com.wn.wnbase.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.util.ShareConfig;
import com.wn.wnbase.util.ShareDialog;
import com.wn.wnbase.util.ShareHelper;

import java.io.Serializable;

import com.wn.merchant.R;
import merchant.task.TaskController;

/**
 * Base fragment class
 */
public class BaseFragment extends Fragment {

    /**
     * Host activity cast to BaseActivity in onCreate; a host of any other type throws
     * ClassCastException there, and the field is null before onCreate, which is why the toast
     * helpers fall back to getActivity().
     */
    protected BaseActivity activity;
    protected PersistentState persistentState;
    /**
     * Tracks whether progressDialog is on screen, so repeated showProgress calls do not show it
     * twice and hideProgress only dismisses a dialog that was shown.
     */
    private boolean progressShowing = false;
    protected ProgressDialog progressDialog;
    public static boolean sFragmentFlag = false;

    /**
     * Builds the state on first use through the createPersistentState hook; if the hook throws,
     * the error is logged, null is returned, and the next call tries again.
     */
    protected PersistentState getPersistentState() {
        if (this.persistentState == null) {
            try {
                this.persistentState = this.createPersistentState();
            } catch (Exception e) {
                Log.e("BaseFragment", e.toString());
            }
        }
        return this.persistentState;
    }

    /**
     * Hook for subclasses that need more fields; returning a subclass of PersistentState lets it
     * be saved and restored the same way.
     */
    protected PersistentState createPersistentState() {
        return new PersistentState();
    }

    /**
     * Task helper handed out by getLifecycleHelper; it is reset once the host activity is created
     * and destroyed with the fragment.
     */
    private TaskController lifecycleHelper = new TaskController();

    /**
     * Serializable so the whole object, subclass fields included, can be written into the
     * saved-instance bundle.
     */
    public static class PersistentState implements Serializable {
        private boolean mNewActivityCanShowed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.lifecycleHelper.reset();
    }

    /**
     * Marks the state so a new activity may be shown, creating the state if needed, then calls the
     * helper's pause; onPause makes the opposite call, resume.
     */
    @Override
    public void onResume() {
        (this.getPersistentState()).mNewActivityCanShowed = true;
        super.onResume();
        this.lifecycleHelper.pause();
    }

    @Override
    public void onPause() {
        this.lifecycleHelper.resume();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding the fragment calls the helper's resume and showing it calls pause, the same
        // pairing that onPause and onResume use.
        if (hidden) {
            this.lifecycleHelper.resume();
        } else {
            this.lifecycleHelper.pause();
        }
    }

    @Override
    public void onDestroy() {
        this.lifecycleHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (BaseActivity) this.getActivity();

        // A state saved by onSaveInstanceState is put back here, before any lazy creation, so
        // getPersistentState returns it instead of building a fresh one.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("fragment_persistence")) {
                persistentState = (PersistentState) savedInstanceState.getSerializable("fragment_persistence");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when the state was never created, so a fragment that never used it
        // saves no entry and starts with a new state later.
        if (persistentState != null)
            outState.putSerializable("fragment_persistence", getPersistentState());
    }

    public void showProgress() {
        if (!this.progressShowing) {
            // The dialog is built on the activity field, so showProgress should only run after
            // onCreate has set it.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(activity);
            progressDialog.show();
            this.progressShowing = true;
        }
    }

    public void hideProgress() {
        if (progressDialog != null && this.progressShowing) {
            progressDialog.dismiss();
            // Dropping the dialog after dismissing it means the next showProgress builds a new one.
            this.progressDialog = null;
            this.progressShowing = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onIndexChanged(int position) {
    }

    public TaskController getLifecycleHelper() {
        return this.lifecycleHelper;
    }

    public boolean isAttached() {
        return this.isAdded();
    }

    public void showToast(String message) {
        // A null message shows the generic unknown_error string instead.
        if (message == null) {
            Toast.makeText(
                    this.getActivity(),
                    this.getString(R.string.unknown_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Prefers the activity captured in onCreate and falls back to getActivity() when that
            // field is unset.
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showDialog(String subject, String body, String pageUrl, String imageUrl) {
        // Share channels come from the ShareHelper instance set up with the shared ShareConfig;
        // the dialog closes on back or on a touch outside it.
        final ShareDialog dialog = new ShareDialog(getActivity());
        ShareHelper helper = ShareHelper.getInstance(getActivity()).setShareInfo(ShareConfig.getInstance());
        dialog.setChannels(helper);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(subject);
        dialog.setShareContent(body, pageUrl, imageUrl);

        dialog.show();
    }

    public void showToastWithDuration(String message, int duration) {
        // A null message shows unknown_error with LENGTH_LONG, ignoring the duration that was
        // passed.
        if (message == null) {
            Toast.makeText(
                    this.getActivity(),
                    this.getString(R.string.unknown_error),
                    Toast.LENGTH_LONG).show();
        } else {
            if (activity != null) {
                // The duration goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT
                // or Toast.LENGTH_LONG.
                Toast.makeText(activity, message, duration).show();
            } else {
                Toast.makeText(this.getActivity(), message, duration).show();
            }
        }
    }

    protected void focusInput(final EditText input) {
        // toggle the soft keyboard when the input is focused, otherwise hide it
        final boolean focused = input.isFocused();
        // The focus state is read at call time, but the keyboard call runs 100 ms later on the
        // calling thread's looper, so this must be called from a thread with a looper, normally
        // the main one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) input.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (focused) {
                    imm.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    public void startDepositActivity(int shortageAmount) {
        // Starts the top-up screen from the host activity with request code 4005 and the shortage
        // amount as an int extra, so the reply reaches the activity's onActivityResult rather than
        // this fragment's.
        Intent intentLauncher = new Intent(getActivity(), DepositActivity.class);
        intentLauncher.putExtra("shortageAmount", shortageAmount);
        getActivity().startActivityForResult(intentLauncher, 4005);
    }

    /**
     * Extras are copied only when given; a null bundle launches the class with none.
     */
    protected void launchActivity(Class<?> activityClass, Bundle extras) {
        Intent intentLauncher = new Intent(getActivity(), activityClass);
        if (extras != null) {
            intentLauncher.putExtras(extras);
        }
        startActivity(intentLauncher);
    }

    protected void launchActivityForResult(int requestCode, Class<?> activityClass, Bundle extras) {
        Intent intentLauncher = new Intent(getActivity(), activityClass);
        if (extras != null) {
            intentLauncher.putExtras(extras);
        }
        // Started through the fragment, so the reply comes back to this fragment's
        // onActivityResult with the given request code.
        startActivityForResult(intentLauncher, requestCode);
    }
}
