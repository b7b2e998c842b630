/*
 * After the splash finishes, routes to the main tab screen when the account already has an entity,
 * otherwise to shop info setup, each in a fresh task, then closes the splash.
 */
package com.wn.merchant.activities;

import android.content.Intent;

import com.wn.wnbase.activities.SplashActivity;
import com.wn.wnbase.managers.UserAccountManager;

public class MerchantSplashActivity extends SplashActivity {

    @Override
    protected void onSplashDone() {
        Intent intent;
        if (UserAccountManager.hasEntity()) {
            intent = new Intent(this, MerchantMainTabActivity.class);
            // Clearing the task leaves the next screen as its only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            intent = new Intent(this, MerchantShopInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
