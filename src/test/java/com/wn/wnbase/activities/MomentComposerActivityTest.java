package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.MomentEndpoints;

/** Composing a moment (text only) posts a thread to the moments id the timeline passed. */
@RunWith(RobolectricTestRunner.class)
public class MomentComposerActivityTest extends StandInSupport {

    /**
     * The composer fragment sits in the activity's content frame, so it is looked up by that
     * container id.
     */
    private Fragment composer(String momentsId) {
        MomentComposerActivity activity = Robolectric.buildActivity(MomentComposerActivity.class,
                new Intent().putExtra("wn.moments.id", momentsId)).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static JSONObject threadOf(String momentsId) throws Exception {
        for (JSONObject thread : MomentEndpoints.threads.values()) {
            if (thread.getString("thread_moments_id").equals(momentsId)) {
                return thread;
            }
        }
        // Null means nothing has been posted to that moments id.
        return null;
    }

    @Test
    public void postsTheText() throws Exception {
        // Posting needs a signed-in account; no shop is made for it.
        ShopSetupLogIn.account(service, "13700002321");
        ShopSetupLogIn.logIn("13700002321");
        Fragment composer = composer("51");
        ((EditText) composer.getView().findViewById(R.id.threadContent)).setText("新店开张");
        // The send menu item is handed to the fragment as the toolbar would hand it.
        composer.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));

        waitFor(() -> threadOf("51") != null);
        assertEquals("新店开张", threadOf("51").getString("thread_content"));
        // The composer closes only after the post has succeeded.
        waitFor(() -> composer.getActivity().isFinishing());
    }

    @Test
    public void anEmptyTextIsNotPosted() throws Exception {
        ShopSetupLogIn.account(service, "13700002322");
        ShopSetupLogIn.logIn("13700002322");
        Fragment composer = composer("52");
        // No text was entered, so the send is stopped at once with a toast and no request.
        composer.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(composer.getString(R.string.error_no_content), ShadowToast.getTextOfLatestToast());
        assertEquals(null, threadOf("52"));
    }
}
