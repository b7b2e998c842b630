/*
 * After a successful login, either returns RESULT_OK to a caller that is waiting for it, or opens
 * the merchant home. That home is the main tabs when the account has at least one entity, and shop
 * setup otherwise.
 */
package com.wn.merchant.activities;

import android.app.Activity;
import android.content.Intent;

import com.wn.wnbase.activities.LoginActivity;

import merchant.auth.LoginResponse;

public class MerchantLoginActivity extends LoginActivity {

	@Override
	protected void onLoginSuccess(LoginResponse r) {
		super.onLoginSuccess(r);
		if(((LoginActivity.LoginState)getPersistence()).mWaitForResult){
			setResult(Activity.RESULT_OK);
			finish();
		}else{
			Intent i;
			if(r.getAccountInfo().getNumber_entities()>0) {
				//商家登陆
				i = new Intent(this, MerchantMainTabActivity.class);
			} else {
				//用户登陆
				i = new Intent(this, MerchantShopInfoActivity.class);
			}
			// NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
			// the login screens.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			this.finish();
		}
	}

	@Override
	protected void onForgetPasswordClick() {
		startActivityWithTransition(new Intent(this, MerchantResetPasswordActivity.class));
	}

	@Override
	protected void onSignUpClick() {
		startActivity(new Intent(this, MerchantSignUpActivity.class));
	}

}
