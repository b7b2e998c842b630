/*
 * Reaches RecommendMessageActivity the way a user does. PublicMessageListActivityTest.tapped signs
 * a shop in, sends one recom message, taps its row and returns the Intent that was started, and
 * the screen is built from that Intent. The content JSON carries the fields a recom message holds,
 * and the checks read its title, content and validity range.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A recommendation message, opened from the shop's public message list. */
@RunWith(RobolectricTestRunner.class)
public class RecommendMessageActivityTest extends StandInSupport {

    @Test
    public void showsTheRecommendation() throws Exception {
        Intent opened = PublicMessageListActivityTest.tapped("13800000601", "recom", new JSONObject().put("title", "推荐有礼")
                .put("content", "好友到店消费双方得券").put("summary", "推荐好友").put("template_type", "orange")
                .put("expire_date", false).put("referee_right_message_id", 1).put("referant_right_message_id", 1));
        assertEquals(RecommendMessageActivity.class.getName(), opened.getComponent().getClassName());

        RecommendMessageActivity screen = Robolectric.buildActivity(RecommendMessageActivity.class, opened).setup().get();

        assertEquals("推荐有礼", ((TextView) screen.findViewById(R.id.message_title)).getText().toString());
        assertEquals("好友到店消费双方得券", ((TextView) screen.findViewById(R.id.message_content)).getText().toString());
        // expire_date is false in the content, and the validity range text is expected to stay
        // empty in that case.
        assertEquals("", ((TextView) screen.findViewById(R.id.message_validity_range)).getText().toString());
    }
}
