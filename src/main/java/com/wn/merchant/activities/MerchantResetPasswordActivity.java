/*
 * After a password reset, clears the task and opens the merchant main tabs when the account has at
 * least one entity, and shop setup otherwise.
 */
package com.wn.merchant.activities;

import android.content.Intent;

import com.wn.wnbase.activities.ResetPasswordActivity;

import merchant.session.AppState;

public class MerchantResetPasswordActivity extends ResetPasswordActivity {
    @Override
    public void onPasswordReset(){
        Intent i;
        if(AppState.getInstance().getAccountInfo().getNumber_entities() > 0){
            i = new Intent(this, MerchantMainTabActivity.class);
        }else{
            i = new Intent(this, MerchantShopInfoActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
