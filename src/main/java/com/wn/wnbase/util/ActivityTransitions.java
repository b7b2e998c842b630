package com.wn.wnbase.util;

import android.app.Activity;

import com.wn.merchant.R;

/** The screen transitions: a new screen slides in on open and slides back out on close. */
public class ActivityTransitions {

    public static void applyOpenTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.page_start_in, R.anim.page_start_out);
    }

    /** Opens with a fade instead of a slide. */
    public static void applyAlternateOpenTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void applyCloseTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.page_finish_in, R.anim.page_finish_out);
    }
}
