/*
 * Landing screen with a logo and sign-up and login buttons that also triggers an Umeng update
 * check and can warn that the account logged in on another device. It reads a "wait_result" flag
 * saying whether its caller expects a result; then sign-up is started for result, and a RESULT_OK
 * from it finishes this screen with RESULT_OK. The view fields are not assigned in this class and
 * must be set before hideButtonsLayout or startAnimations run.
 */
package com.wn.wnbase.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.update.UmengUpdateAgent;
import com.wn.wnbase.application.WNBaseApplication;

import com.wn.merchant.R;

public class LandingActivity extends Activity {
    /**
     * Delay before the logo and button animation starts, in milliseconds.
     */
    private static long delayMillis = 1000;
    
    /**
     * Passed on to SignUpActivity and decides between startActivityForResult and startActivity in
     * openSignUp.
     */
    protected boolean waitResult;
    
    protected ImageView logoImage;
    protected LinearLayout logoLayout;
    protected LinearLayout buttonsLayout;
    protected Button signUpButton;
    protected Button loginButton;
    
    private boolean anotherDeviceLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        waitResult = false;
        // A fresh start reads the flag from the intent; a recreation reads the saved bundle, so
        // the value survives.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            if (intent.hasExtra("wait_result")) {
                waitResult = intent.getBooleanExtra("wait_result", false);
            }
        } else {
            waitResult = savedInstanceState.getBoolean("wait_result", false);
        }
        UmengUpdateAgent.update(this);
        if (savedInstanceState == null) {
	        // Read only on first creation and never saved, so after recreation it is false and the
	        // alert is not shown again.
	        anotherDeviceLogin = this.getIntent().getBooleanExtra("another_device_login", false);
        }
    }
    
    @Override
	    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wait_result", waitResult);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        if (anotherDeviceLogin) {
        	// Cleared before showing so a later resume does not show a second alert.
        	anotherDeviceLogin = false;
        	showAlert("", getString(R.string.another_device_login));
        }
    }
    
    public void showAlert(String title, String message) {
        // Wraps the context in the Holo light dialog theme for the alert's look.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    protected void hideButtonsLayout() {
    	// Alpha 0 hides the buttons but keeps their layout space, so the later fade-in does not
    	// shift other views.
    	buttonsLayout.setAlpha(0);
    }
    
    protected void startAnimations() {
    	logoLayout.getTranslationY();
    	
    	// The logo moves up 220 pixels, then the buttons fade from 0 to 1; with the 1000 ms delay
    	// and the default 300 ms per animator, the move runs 1000–1300 ms and the fade 1300–1600
    	// ms.
    	ObjectAnimator layoutAnimator = ObjectAnimator.ofFloat(logoLayout, "translationY", 0f, -220f);
    	ObjectAnimator buttonsAnimator = ObjectAnimator.ofFloat(buttonsLayout, "alpha", 0f, 1);
    	AnimatorSet set = new AnimatorSet();
    	set.playSequentially(layoutAnimator, buttonsAnimator);
    	set.setStartDelay(delayMillis);
    	set.start();
    	
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LandingActivity.this.openSignUp();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingActivity.this.openLogIn();
            }
        });
        
        // Test mode shows logo_full; otherwise shangjiabanlogo is shown.
        if (!WNBaseApplication.getInstance().isTestMode()) {
        	this.logoImage.setImageResource(R.drawable.shangjiabanlogo);
        } else {
        	this.logoImage.setImageResource(R.drawable.logo_full);
        }
    }
    
    protected void openSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtra("wait_result", waitResult);
        if (waitResult) {
            // Request code 600 is the one onActivityResult checks.
            this.startActivityForResult(intent, 600);
        } else {
            this.startActivity(intent);
        }
    }
    
    protected void openLogIn() {
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result or request code is ignored, and the super method is not called.
        if (resultCode == RESULT_OK) {
            if (requestCode == 600) {
                this.setResult(RESULT_OK);
                finish();
            }
        }
    }
}
