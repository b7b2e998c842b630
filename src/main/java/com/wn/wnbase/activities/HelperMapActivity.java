/*
 * Hosts one HelperFragment tagged "fragmentMap" and gives it the launching intent's extras as
 * arguments. On first creation the extras become the new fragment's arguments. On recreation the
 * framework has already restored the fragment, so it is found by its tag and the current extras
 * are merged into its existing argument bundle, overwriting matching keys and keeping the others.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.wn.wnbase.fragments.HelperFragment;

import com.wn.merchant.R;

public class HelperMapActivity extends BaseActivity {

    HelperFragment helperFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_location_map);
        setupActionBar();

        if (savedInstanceState == null) {
            helperFragment = new HelperFragment();
            helperFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, helperFragment,"fragmentMap").commit();
        }else {
            helperFragment = (HelperFragment)getSupportFragmentManager().findFragmentByTag("fragmentMap");
            Bundle args = helperFragment.getArguments();
            if (args != null && getIntent().getExtras() != null) {
                args.putAll(getIntent().getExtras());
            }
        }
    }
}
