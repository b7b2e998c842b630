package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class MerchantSetupShopCategoryActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment fills the content root with no layout of its own. A fragment restored from
		// saved state is kept.
		if (savedInstanceState == null) {
			MerchantSetupShopCategoryFragment fragment = new MerchantSetupShopCategoryFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(android.R.id.content, fragment,
					"current_fragment");
			fragmentTransaction.commit();
		}

	}

}
