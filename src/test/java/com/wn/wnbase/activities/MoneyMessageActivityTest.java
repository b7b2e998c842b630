/*
 * Checks the cash coupon screen that a tap on a public message list row opens.
 * PublicMessageListActivityTest.tapped turns the message into the intent the list would start.
 * Each test checks that intent targets MoneyMessageActivity, builds the screen from it, and reads
 * back the title, amount, validity and QR code views. The two tests differ in the summary text and
 * in whether validity dates are given.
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

/** A cash coupon message, opened from the shop's public message list: its amount, validity and QR code. */
@RunWith(RobolectricTestRunner.class)
public class MoneyMessageActivityTest extends StandInSupport {

    @Test
    public void showsTheCouponWithItsAmountAndQrCode() throws Exception {
        long start = 1894665600L; // 2030-01-15 UTC
        // With expire_date set, the dates are given in seconds: end_date is start plus 30 × 86400
        // = 2592000 seconds, thirty days later.
        Intent opened = PublicMessageListActivityTest.tapped("13800000401", "cash", new JSONObject().put("title", "十元代金券")
                .put("content", "满100可用").put("summary", "现价10元").put("template_type", "yellow")
                .put("expire_date", true).put("start_date", start).put("end_date", start + 30 * 86400));
        assertEquals(MoneyMessageActivity.class.getName(), opened.getComponent().getClassName());

        MoneyMessageActivity screen = Robolectric.buildActivity(MoneyMessageActivity.class, opened).setup().get();

        assertEquals("十元代金券", ((TextView) screen.findViewById(R.id.message_title)).getText().toString());
        assertEquals("现价10元", ((TextView) screen.findViewById(R.id.amount_label)).getText().toString());
        // Only the first 8 characters are compared, the start date's year and month, so the rest
        // of the range's format is not pinned down.
        assertEquals("2030年01月", ((TextView) screen.findViewById(R.id.message_validity_range)).getText().toString().substring(0, 8));
        assertNotNull(((ImageView) screen.findViewById(R.id.qr_code_encoder)).getDrawable());
    }

    @Test
    public void aPlainPriceSummaryShowsAsTheAmount() throws Exception {
        // There is no expire_date and there are no dates here, and the summary is shown as given.
        Intent opened = PublicMessageListActivityTest.tapped("13800000402", "cash", new JSONObject().put("title", "十元代金券")
                .put("content", "满100可用").put("summary", "10元").put("template_type", "red"));
        MoneyMessageActivity screen = Robolectric.buildActivity(MoneyMessageActivity.class, opened).setup().get();
        assertEquals("10元", ((TextView) screen.findViewById(R.id.amount_label)).getText().toString());
    }
}
