/*
 * Screen that only shows the charging layout; everything else comes from BaseActivity.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.wn.merchant.R;

public class AccountChargingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charging);
	}
}
