/*
 * Runs a four-step withdrawal flow as fragments in one container: amount, bank card, password,
 * completion, selected by the public showStep. Step 1 is added without a back-stack entry, while
 * steps 2 to 4 replace the container and push onto the back stack, so Back returns to the previous
 * step. Values gathered through putArgument go into one Bundle that survives recreation through
 * onSaveInstanceState and is given to the completion fragment at step 4. openCitySelection starts
 * a city picker whose result is forwarded to the card fragment. After setFinished, the Back key
 * stops popping steps.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.wn.wnbase.fragments.WeneberCashCardFragment;
import com.wn.wnbase.fragments.WeneberCashCompletedFragment;
import com.wn.wnbase.fragments.WeneberCashMoneyFragment;
import com.wn.wnbase.fragments.WeneberCashPasswordFragment;

import merchant.common.CityLoader;
import com.wn.merchant.R;

public class WeneberCashActivity extends BaseActivity {
	
	private Bundle arguments;
	private Fragment moneyFragment;
	private Fragment cardFragment;
	private Fragment passwordFragment;
	private Fragment completedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_weneber_cash);
		setHomeEnabled(true);
		// Only changes the step-1 title, choosing a fixed string over the cash-title resource.
		isCash = getIntent().getBooleanExtra("isCash", false);
		
		// On recreation the steps are restored by the fragment manager and re-linked here.
		if (savedInstanceState == null) {
			// The first step is shown only on a fresh start; on recreation the fragment manager
			// brings the fragments back itself.
			showStep(1);
		} else {
			arguments = savedInstanceState.getBundle("arguments");
			restoreFragments();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("arguments", arguments);
	}

	/**
	 * Finds each step fragment by the tag showStep gave it and gives it this new activity again; a
	 * step never shown stays null and is created on demand later.
	 */
	private void restoreFragments() {
		moneyFragment = getSupportFragmentManager().findFragmentByTag("money");
		if (moneyFragment != null) ((WeneberCashMoneyFragment)moneyFragment).setActivity(this);
		cardFragment = getSupportFragmentManager().findFragmentByTag("card");
		if (cardFragment != null) ((WeneberCashCardFragment)cardFragment).setActivity(this);
		passwordFragment = getSupportFragmentManager().findFragmentByTag("password");
		if (passwordFragment != null) ((WeneberCashPasswordFragment)passwordFragment).setActivity(this);
		completedFragment = getSupportFragmentManager().findFragmentByTag("completed");
		if (completedFragment != null) ((WeneberCashCompletedFragment)completedFragment).setActivity(this);
	}

	/**
	 * Each step fragment is created once, linked to this activity, and reused from its field on
	 * later calls; numbers other than 1 to 4 do nothing.
	 */
	public void showStep(int step) {
		switch (step) {
		case 1:
			if (moneyFragment == null) {
				moneyFragment = new WeneberCashMoneyFragment();
				((WeneberCashMoneyFragment)moneyFragment).setActivity(this);
			}
			setTitle(isCash ? "人民币提现" : getString(R.string.cash_title));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_cash, moneyFragment, "money")
					.commit();
			break;
		case 2:
			if (cardFragment == null) {
				cardFragment = new WeneberCashCardFragment();
				((WeneberCashCardFragment)cardFragment).setActivity(this);
			}
			setTitle(getString(R.string.cash_bank_title));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_cash, cardFragment, "card")
					.addToBackStack(null)
					.commit();
			break;
		case 3:
			if (passwordFragment == null) {
				passwordFragment = new WeneberCashPasswordFragment();
				((WeneberCashPasswordFragment)passwordFragment).setActivity(this);
			}
			setTitle(getString(R.string.cash_password_title));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_cash, passwordFragment, "password")
					.addToBackStack(null)
					.commit();
			break;
		case 4:
			if (completedFragment == null) {
				completedFragment = new WeneberCashCompletedFragment();
				((WeneberCashCompletedFragment)completedFragment).setActivity(this);
			}
			// Arguments are set every time step 4 is shown and may be null if putArgument was
			// never called.
			completedFragment.setArguments(arguments);
			setTitle(getString(R.string.cash_complted_title));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_cash, completedFragment, "completed")
					.addToBackStack(null)
					.commit();
			break;
		}
	}
	
	/**
	 * Creates the shared Bundle on first use; a repeated key overwrites the earlier value.
	 */
	public void putArgument(String key, String value) {
		if (arguments == null) {
			arguments = new Bundle();
		}
		arguments.putString(key, value);
	}
	
	private boolean finished = false;
	private boolean isCash;
	
	public void setFinished() {
		finished = true;
	}
	
	/**
	 * Loads the "cn" city names for the picker; request code 3001 is the one onActivityResult
	 * checks.
	 */
	public void openCitySelection() {
		String[] cities = CityLoader.loadCityNames(this, "cn");
		Intent intent = new Intent(this, SelectionCityActivity.class);
		intent.putExtra("name_array", cities);
		startActivityForResult(intent, 3001);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes, null data or missing extras are ignored; the city
		// reaches the card fragment only if that step was created.
		if (requestCode == 3001) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					String provinceName = b.getString("selected_name");
					if (cardFragment != null) {
						((WeneberCashCardFragment)cardFragment).setCity(provinceName);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is always reported as handled; it pops a step only while finished is false, and
		// every other key goes to the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!finished) {
				onBackPressed();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
