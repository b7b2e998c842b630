package com.wn.merchant.activities;

import android.content.Intent;

import com.wn.wnbase.activities.SignUpActivity;

import merchant.session.AppState;

/**
 * Sign-up of the merchant app: once the new account is logged in, it goes on to the main tabs when
 * it owns a shop, else to the shop set-up, clearing the back stack.
 */
public class MerchantSignUpActivity extends SignUpActivity {

    @Override
    protected void launchCamera() {
        Intent i;
        if (AppState.getInstance().getAccountInfo().getNumber_entities() > 0) {
            i = new Intent(this, MerchantMainTabActivity.class);
        } else {
            i = new Intent(this, MerchantShopInfoActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
