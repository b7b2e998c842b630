/*
 * Checks MyTicketDetailActivity against tickets bought through VoucherTestShop: one account issues
 * a voucher and another buys it. The ticket at index 0 supplies the trade number, image and detail
 * id that go into the opening intent. The screen loads its data asynchronously, so each test waits
 * for a visible result before checking. The first test reads the name, count, purchase time,
 * message button and call button; the second opens the ticket after a third account has bought and
 * expects the service's error in a toast.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import merchant.coupon2.Coupon;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.VoucherEndpoints;

/** A bought ticket's detail as the ticket list opens it (coupon_trade_no, coupon_image, coupon_trade_detail_id). */
@RunWith(RobolectricTestRunner.class)
public class MyTicketDetailActivityTest extends StandInSupport {

    @Test
    public void showsTheBoughtTicket() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001741");
        // Buys two of the voucher, which the count field later shows as "2".
        VoucherTestShop.buy(service, "13600001742", couponId, 2);
        Coupon ticket = VoucherTestShop.ticket(0);
        Intent open = new Intent().putExtra("coupon_trade_no", ticket.getCoupon_trade_no())
                .putExtra("coupon_image", ticket.getCoupon_images()[0])
                .putExtra("coupon_trade_detail_id", ticket.getCoupon_trade_detail_id());
        final MyTicketDetailActivity detail = Robolectric.buildActivity(MyTicketDetailActivity.class, open).setup().get();
        final TextView name = (TextView) detail.findViewById(R.id.ticket_name);
        // The name is filled once the detail answer arrives; waiting for it keeps the reads below
        // from racing the request.
        waitFor(() -> name.getText().length() > 0);

        assertEquals("五十元代金券", name.getText().toString());
        assertEquals("2", ((TextView) detail.findViewById(R.id.ticket_num)).getText().toString());
        // The expected time comes from the service's stored ticket with the same trade_no.
        // purchase_time is in seconds, hence the × 1000 before formatting in the default time
        // zone.
        long bought = VoucherEndpoints.of(service.store).tickets.stream()
                .filter(t -> ticket.getCoupon_trade_no().equals(t.optString("trade_no"))).findFirst().get().optLong("purchase_time");
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(bought * 1000L)),
                ((TextView) detail.findViewById(R.id.ticket_purchase_time)).getText().toString());
        assertOnScreen(detail.findViewById(R.id.comm_msg));
        // The call button shows something to tap, and dials the shop.
        assertNotNull(((ImageButton) detail.findViewById(R.id.comm_phone)).getDrawable());
        detail.findViewById(R.id.comm_phone).performClick();
        // getNextStartedActivity reads the started intent from the shadow without running it, so
        // only its data URI is checked.
        assertEquals("tel:021-5555", shadowOf(detail).getNextStartedActivity().getData().toString());
    }

    @Test
    public void anotherAccountsTicketShowsTheServicesError() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001743");
        VoucherTestShop.buy(service, "13600001744", couponId, 1);
        Coupon ticket = VoucherTestShop.ticket(0);
        // The ticket at index 0 comes from the second account's purchase, and a third account buys
        // after it; the test expects the screen's lookup of that ticket to be refused.
        VoucherTestShop.buy(service, "13600001745", couponId, 1);
        Intent open = new Intent().putExtra("coupon_trade_no", ticket.getCoupon_trade_no())
                .putExtra("coupon_trade_detail_id", ticket.getCoupon_trade_detail_id());
        Robolectric.buildActivity(MyTicketDetailActivity.class, open).setup();
        // No coupon_image extra is given here. The only check is the toast, which is waited for
        // because the answer arrives asynchronously.
        waitFor(() -> "卡券不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
