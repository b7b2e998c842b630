/*
 * Returns the given text to the calling activity as the "message_type" extra with RESULT_OK, then
 * finishes the activity.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;

public class PreMessageFragment extends ImageFragment {

    protected void finishWithResult(String messageText) {
        Intent intent = new Intent();
        intent.putExtra("message_type", messageText);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
