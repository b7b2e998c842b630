/*
 * Hosts a password reset flow in which each step is a fragment placed in android.R.id.content. The
 * phone number step is shown first. The public showSmsCodeFragment and showResetPasswordFragment
 * methods move the flow to the SMS code step and then to the new password step. The action bar's
 * up arrow acts as Back.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.wn.wnbase.fragments.ResetPasswordByPhoneFragment;
import com.wn.wnbase.fragments.ResetPasswordFragment;
import com.wn.wnbase.fragments.ResetPasswordSMSCodeFragment;
import com.wn.wnbase.managers.UserAccountManager;

import com.wn.merchant.R;

public class ResetPasswordActivity extends BaseActivity {
    private static String logTag = "WNResetPasswordActivity";
    private UserAccountManager resetPasswordManager;
    private FragmentManager fragmentManager;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();

        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resetPasswordManager = new UserAccountManager(getLifecycleTracker());

        setTitle(R.string.reset_password);

        fragmentManager = getSupportFragmentManager();
        // The first step is added only on fresh creation; after recreation, the fragment manager
        // restores whichever step was showing.
        if (savedInstanceState == null) {
            Fragment phoneFragment = new ResetPasswordByPhoneFragment();
            fragmentManager.beginTransaction().replace(android.R.id.content, phoneFragment).commit();
        }

    }


    @Override
    public void onResume() {
        super.onResume();



    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home (up) item runs the normal Back behaviour and is reported as handled.
                super.onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The done item comes from menu_done, and returning true makes the menu visible.
        inflater.inflate(R.menu.menu_done, menu);
        menu.findItem(R.id.action_done);
        return true;
    }

    public void onPasswordReset() {

    }


    public void showSmsCodeFragment(String phoneNumber) {
        ResetPasswordSMSCodeFragment smsCodeFragment = new ResetPasswordSMSCodeFragment();
        // The phone number is set on the fragment before it is shown, so the SMS step knows which
        // number the code was sent to.
        smsCodeFragment.phoneNumber = phoneNumber;
        showFragment(smsCodeFragment);
    }

    public void showResetPasswordFragment() {
        showFragment(new ResetPasswordFragment());
    }

}
