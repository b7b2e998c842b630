/*
 * Opens a coupon-type message through PublicMessageListActivityTest.tapped, which takes a phone
 * number and the message fields and returns the intent started by tapping that message. The test
 * builds that screen and checks that it shows the title, takes the discount label out of the
 * summary and renders a QR code image.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A discount message, opened from the shop's public message list: its discount and QR code. */
@RunWith(RobolectricTestRunner.class)
public class DiscountMessageActivityTest extends StandInSupport {

    @Test
    public void showsTheDiscountAndQrCode() throws Exception {
        Intent opened = PublicMessageListActivityTest.tapped("13800000501", "coupon", new JSONObject().put("title", "八折优惠")
                .put("content", "周末可用").put("summary", "全场 8折").put("template_type", "red").put("expire_date", false));
        assertEquals(DiscountMessageActivity.class.getName(), opened.getComponent().getClassName());

        DiscountMessageActivity screen = Robolectric.buildActivity(DiscountMessageActivity.class, opened).setup().get();

        assertEquals("八折优惠", ((TextView) screen.findViewById(R.id.message_title)).getText().toString());
        // The label is only "8折", not the whole summary "全场 8折", so the screen must pick the
        // discount out of the summary text rather than copy it.
        assertEquals("8折", ((TextView) screen.findViewById(R.id.discount_label)).getText().toString());
        // A non-null drawable only shows that a QR image was set; its content is not checked.
        assertNotNull(((ImageView) screen.findViewById(R.id.qr_code_encoder)).getDrawable());
    }
}
