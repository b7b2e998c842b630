package com.wn.wnbase.activities;

import android.os.Bundle;

import merchant.dd.AppResources;

public class AccountChargingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_charging);
	}
}
