/*
 * Hosts a WebFragment built from this activity's intent extras as the whole content view, with the
 * action bar set up.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.wn.wnbase.fragments.WebFragment;

public class WebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar();
		// replace on android.R.id.content runs on every create, including recreation, swapping in
		// a new fragment built from the same extras.
		getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, WebFragment.newInstance(getIntent().getExtras()))
			.commit();
	}
}
