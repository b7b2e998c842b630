/*
 * Settings page that shows the app's version details and offers an update check and logout.
 * setupViews labels the version rows, applies the Roboto font, hides the test-version row outside
 * test builds and routes clicks to onClick. onClick starts the update check for the update row
 * and, for the logout button, logs out and navigates to the login screen.
 */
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
import com.wn.merchant.R;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private StateView stateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_customer_settings);
        setupActionBar();

        setTitle(getString(R.string.settings));

        stateView = new StateView(this, (LinearLayout) findViewById(R.id.content_view));

        setupViews();

    }

    private void setupViews() {

        RelativeLayout layoutCachedImages = (RelativeLayout) findViewById(R.id.update_version);

        RelativeLayout layoutSoundEffects = (RelativeLayout) findViewById(R.id.update_version);

        RelativeLayout layoutTestVersion = (RelativeLayout) findViewById(R.id.test_version);

        TextView upgradeInfo = (TextView) findViewById(R.id.upgrade_info);

        TextView testVersionInfo = (TextView) findViewById(R.id.test_version_info);
        // The test-version label shows the internal test number from AppStateUtil.
        testVersionInfo.setText("内部测试号:" + AppStateUtil.getTestVersion());

        String packageInfo = AppStateUtil.getVersionName();
        // For example a version name of 2.1 gives the update_version string followed by "(2.1)".
        upgradeInfo.setText(getString(R.string.update_version) + "(" + packageInfo + ")");

        TextView aboutUsInfo = (TextView) findViewById(R.id.about_us_info);

        upgradeInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        aboutUsInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        layoutCachedImages.setOnClickListener(this);

        layoutSoundEffects.setOnClickListener(this);

        Button buttonLogout = (Button) findViewById(R.id.button_logout);
        buttonLogout.setOnClickListener(this);

        if (!AppStateUtil.isTestVersion()) {
            layoutTestVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.update_version) {
            UmengUpdateAgent.update(this);

        } else if (id == R.id.button_logout) {
            // Repeated logout taps are ignored while the loading state is showing.
            if (stateView.getState() == StateView.ViewState.STATE_LOADING) {
                return;
            }

            stateView.setState(StateView.ViewState.STATE_LOADING);

            // Logout runs between the loading and cleared states, so the loading state lasts only
            // for the duration of this call before navigation to the login screen.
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
