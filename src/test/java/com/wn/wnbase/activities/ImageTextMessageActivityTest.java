/*
 * Follows a tap on a "pic_text" message in the public message list into ImageTextMessageActivity.
 * PublicMessageListActivityTest.tapped builds the intent from the message JSON. The screen must
 * show the title and content, and a click on the summary must start WebActivity with the message's
 * link in the "wn.website_url" extra.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An image-text message, opened from the shop's public message list; its summary opens the link. */
@RunWith(RobolectricTestRunner.class)
public class ImageTextMessageActivityTest extends StandInSupport {

    @Test
    public void showsTheMessageAndItsSummaryOpensTheLink() throws Exception {
        Intent opened = PublicMessageListActivityTest.tapped("13800000701", "pic_text", new JSONObject().put("title", "新到荔枝")
                .put("content", "今天到货").put("summary", "点击查看详情").put("link", "http://shop.example/lychee"));
        // Checks that the tapped intent targets this activity before building the screen from it,
        // so the rest reads the screen the list would open.
        assertEquals(ImageTextMessageActivity.class.getName(), opened.getComponent().getClassName());

        ImageTextMessageActivity screen = Robolectric.buildActivity(ImageTextMessageActivity.class, opened).setup().get();

        assertEquals("新到荔枝", ((TextView) screen.findViewById(R.id.message_title)).getText().toString());
        assertEquals("今天到货", ((TextView) screen.findViewById(R.id.message_content)).getText().toString());
        screen.findViewById(R.id.message_summary).performClick();
        // getNextStartedActivity returns the intent the click started without launching it, so the
        // web screen itself is never built.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.example/lychee", web.getStringExtra("wn.website_url"));
    }
}
