/*
 * Drives the image-text composer in its "edit_public_message" mode. compose fills the title,
 * content and link and taps the done action, then each test waits on the asynchronous send. On
 * success the activity finishes with RESULT_OK, and the shop's first stored message carries the
 * title and link inside its message_content JSON string. When the signed-in account's entity ids
 * are cleared, the send is refused, a failure toast shows and the editor stays open. Both tests
 * use PublicMessageListActivityTest's signIn and stored helpers for the account and the stored
 * messages.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The image-text composer as the public message list opens it ("edit_public_message"): it sends a public message. */
@RunWith(RobolectricTestRunner.class)
public class ImageTextEditMessageActivityTest extends StandInSupport {

    /**
     * Returns right after the tap, before the send completes, so callers must wait for finishing
     * or a toast.
     */
    private static ImageTextEditMessageActivity compose(String title, String content) {
        ImageTextEditMessageActivity editor = Robolectric.buildActivity(ImageTextEditMessageActivity.class,
                new Intent().putExtra("function", "edit_public_message")).setup().get();
        ((EditText) editor.findViewById(R.id.title_edittext)).setText(title);
        ((EditText) editor.findViewById(R.id.content_edittext)).setText(content);
        ((EditText) editor.findViewById(R.id.link_edittext)).setText("http://shop.example/sale");
        // The shadow dispatches the done menu item the way a user's tap on it would.
        shadowOf(editor).clickMenuItem(R.id.action_done);
        return editor;
    }

    @Test
    public void sendsTheImageTextPublicMessage() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800001101");

        ImageTextEditMessageActivity editor = compose("周末特价", "苹果八折");

        waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        JSONObject sent = PublicMessageListActivityTest.stored(shopId).get(0);
        // message_content holds JSON as a string, so it is parsed a second time to read the title
        // and link.
        JSONObject content = new JSONObject(sent.getString("message_content"));
        assertEquals("周末特价", content.getString("title"));
        assertEquals("http://shop.example/sale", content.getString("link"));
    }

    @Test
    public void tellsWhenTheServiceRefusesTheMessage() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800001102");
        // Clearing the account's entity ids after sign-in is what makes the service refuse the
        // message.
        service.store.byPhone.get("13800001102").entityIds.clear();

        ImageTextEditMessageActivity editor = compose("周末特价", "苹果八折");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(editor.getString(R.string.image_text_message_created_failure), ShadowToast.getTextOfLatestToast());
        // A failed send must not finish the editor.
        assertFalse(editor.isFinishing());
    }
}
