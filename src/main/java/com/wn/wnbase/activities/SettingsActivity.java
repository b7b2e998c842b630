package com.wn.wnbase.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.AppStateUtil;
import com.wn.wnbase.util.FontUtil;

import merchant.common.StateView;
import merchant.resources.AppResources;

/**
 * Settings screen with an update check, an optional test-version row and logout.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private StateView stateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.page_customer_settings);
        setupActionBar();

        setTitle(getString(AppResources.StringRes.settings));

        stateView = new StateView(this, (LinearLayout) findViewById(AppResources.IdRes.content_view));

        setupViews();

    }

    private void setupViews() {

        RelativeLayout layoutCachedImages = (RelativeLayout) findViewById(AppResources.IdRes.update_version);

        RelativeLayout layoutSoundEffects = (RelativeLayout) findViewById(AppResources.IdRes.update_version);

        RelativeLayout layoutTestVersion = (RelativeLayout) findViewById(AppResources.IdRes.test_version);

        TextView upgradeInfo = (TextView) findViewById(AppResources.IdRes.upgrade_info);

        TextView testVersionInfo = (TextView) findViewById(AppResources.IdRes.test_version_info);
        testVersionInfo.setText("内部测试号:" + AppStateUtil.getTestVersion());

        String packageInfo = AppStateUtil.getVersionName();
        upgradeInfo.setText(getString(AppResources.StringRes.update_version) + "(" + packageInfo + ")");

        TextView aboutUsInfo = (TextView) findViewById(AppResources.IdRes.about_us_info);

        upgradeInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        aboutUsInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        layoutCachedImages.setOnClickListener(this);

        layoutSoundEffects.setOnClickListener(this);

        Button buttonLogout = (Button) findViewById(AppResources.IdRes.button_logout);
        buttonLogout.setOnClickListener(this);

        // The test-version row is hidden unless this is a test build.
        if (!AppStateUtil.isTestVersion()) {
            layoutTestVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Update checks go through Umeng's update agent.
        if (id == AppResources.IdRes.update_version) {
            UmengUpdateAgent.update(this);

        } else if (id == AppResources.IdRes.button_logout) {
            // Taps that arrive while a logout is already showing the loading state are ignored.
            if (stateView.getState() == StateView.ViewState.STATE_LOADING) {
                return;
            }

            stateView.setState(StateView.ViewState.STATE_LOADING);

            // Loading is set before logout and cleared right after it returns, before navigating
            // to the login screen.
            UserAccountManager.logout();

            stateView.setState(StateView.ViewState.STATE_NULL);

            navigateToLogin(true, false);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
