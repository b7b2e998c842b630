package com.wn.merchant;

import android.support.v4.app.Fragment;

import com.wn.wnbase.activities.BaseActivity;

import org.robolectric.Robolectric;

/** Shop set-up wizard steps have no host screen in the app: each test hosts its step in a plain BaseActivity. */
public final class ShopSetupStepHost {

    private ShopSetupStepHost() {
    }

    public static BaseActivity host(Fragment step) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, step, "step").commitNow();
        return activity;
    }
}
