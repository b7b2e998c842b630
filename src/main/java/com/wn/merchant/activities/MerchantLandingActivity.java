/*
 * Merchant version of the landing screen. It binds the merchant layout's views into the fields the
 * base class declares, then sends sign-up and log-in to the merchant activities.
 */
package com.wn.merchant.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wn.merchant.R;
import com.wn.wnbase.activities.LandingActivity;

public class MerchantLandingActivity extends LandingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_landing);
        // hideButtonsLayout must come after setContentView, because its findViewById lookups only
        // find views in the layout that is already set.
        hideButtonsLayout();
        startAnimations();
    }

    @Override
    protected void hideButtonsLayout() {
        logoLayout = (LinearLayout) findViewById(R.id.full_logo);
        signUpButton = (Button) findViewById(R.id.sign_up_button);
        loginButton = (Button) findViewById(R.id.log_in_button);
        buttonsLayout = (LinearLayout) findViewById(R.id.action_area);
        logoImage = (ImageView) findViewById(R.id.mer_logo);
        super.hideButtonsLayout();
    }

    @Override
    protected void openSignUp() {
        Intent i = new Intent(this, MerchantSignUpActivity.class);
        // The wait_result flag is passed on to the child. When it is set, the child is started for
        // a result under request code 600, so its outcome comes back to this activity.
        i.putExtra("wait_result", waitResult);
        if (waitResult) {
            startActivityForResult(i, 600);
        } else {
            startActivity(i);
        }
    }

    @Override
    protected void openLogIn() {
        Intent i = new Intent(this, MerchantLoginActivity.class);
        i.putExtra("wait_result", waitResult);
        if (waitResult) {
            startActivityForResult(i, 600);
        } else {
            startActivity(i);
        }
    }

}
