/*
 * Checks that TicketQrActivity, opened with a bought ticket and the index of a tapped code, pages
 * through the ticket's codes and starts on the tapped one. Two pieces are bought, so the ticket
 * carries two codes. The visible page must show the second code as text, with a generated QR
 * bitmap as the drawable above it.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import merchant.coupon2.Coupon;

/** A ticket's codes as QR pages, as the ticket list opens them (ticket, index of the tapped code). */
@RunWith(RobolectricTestRunner.class)
public class TicketQrActivityTest extends StandInSupport {

    @Test
    public void showsTheTappedCodeAsAQrCode() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001751");
        // Buying 2 pieces gives the ticket two codes, so the pager has two pages and index 1 is
        // the last of them.
        VoucherTestShop.buy(service, "13600001752", couponId, 2);
        Coupon ticket = VoucherTestShop.ticket(0);
        TicketQrActivity qr = Robolectric.buildActivity(TicketQrActivity.class,
                new Intent().putExtra("ticket", ticket).putExtra("index", 1)).setup().get();

        ViewPager pager = (ViewPager) qr.findViewById(R.id.ticket_cdk);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        android.support.v4.app.Fragment page = null;
        // The shown page is the fragment whose user-visible hint is set. The loop keeps the last
        // such fragment, and page stays null if none is set.
        for (android.support.v4.app.Fragment f : qr.getSupportFragmentManager().getFragments()) {
            page = f.getUserVisibleHint() ? f : page;
        }
        TextView code = (TextView) page.getView().findViewById(R.id.ticket_item);
        assertEquals(ticket.getCoupon_biz_no()[1], code.getText().toString());
        // Compound drawables come in the order left, top, right, bottom, so index 1 is the QR
        // bitmap above the code text.
        assertNotNull(((BitmapDrawable) code.getCompoundDrawables()[1]).getBitmap());
    }
}
