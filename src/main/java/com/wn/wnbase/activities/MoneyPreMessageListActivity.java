/*
 * Hosts a PreMessageListFragment that fills the content area. The fragment is set up for "cash"
 * messages with the function "select_money_message" and with select mode turned off, and it is
 * added with replace under the tag "current_fragment" using the page transition animations.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wn.wnbase.fragments.PreMessageListFragment;

import com.wn.merchant.R;

public class MoneyPreMessageListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBarForBack(true);

		PreMessageListFragment fragment = new PreMessageListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("message_type", "cash");
		bundle.putString("function", "select_money_message");
		fragment.setArguments(bundle);
		fragment.setSelectMode(false);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(
				R.anim.page_start_in,
				R.anim.page_start_out,
				R.anim.page_finish_in,
				R.anim.page_finish_out);
		transaction.replace(android.R.id.content, fragment, "current_fragment");
		transaction.commit();
	}
}
