/*
 * A shop creates a voucher, and a buyer buys one ticket. The shop then signs in and confirms the
 * ticket's code as used, and the buyer signs in again and opens their tickets screen. On the used
 * tab the test waits for the single row and opens its comment dialog. It checks that confirming
 * without a rating is refused with a toast, then rates and writes a comment and checks that the
 * service stored exactly that comment.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.AccountTicketsActivity;
import com.wn.wnbase.activities.VoucherTestShop;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.TicketManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import merchant.coupon2.Coupon;
import merchant.task.TaskController;
import standin.VoucherEndpoints;

/** The used tab of my tickets: a used ticket is commented on from its row's comment dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountTicketsRecordFragmentTest extends StandInSupport {

    @Test
    public void commentsOnAUsedTicket() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001781");
        VoucherTestShop.buy(service, "13600001782", couponId, 1);
        // The bought ticket's first business number is the code the shop confirms.
        final String code = VoucherTestShop.ticket(0).getCoupon_biz_no()[0];
        ShopSetupLogIn.logIn("13600001781");
        // Confirming the code has to run as the shop, and the buyer's list has to load as the
        // buyer; that is why the log-ins switch twice.
        AppCall.run(l -> new TicketManager(new TaskController()).confirmTicketUse(code, l));
        ShopSetupLogIn.logIn("13600001782");

        AccountTicketsActivity tickets = Robolectric.buildActivity(AccountTicketsActivity.class).setup().get();
        tickets.findViewById(R.id.vouchers_used).performClick();
        // Index 1 relies on the used tab's fragment being the second one added to the manager.
        final AccountTicketsRecordFragment used = (AccountTicketsRecordFragment)
                tickets.getSupportFragmentManager().getFragments().get(1);
        // The tab loads asynchronously, so the test polls until its view exists and its adapter
        // holds the one used ticket.
        waitFor(() -> used.getView() != null && com.wn.wnbase.activities.AccountTicketsActivityTest.adapter(used).getCount() == 1);
        View row = com.wn.wnbase.activities.AccountTicketsActivityTest.row(used, 0);
        row.findViewById(R.id.merchan_comment).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_sure).performClick();
        // Confirming with no rating only shows this toast; the store check further down relies on
        // nothing having been posted.
        assertEquals("请为代金券打分", ShadowToast.getTextOfLatestToast());
        ((RatingBar) dialog.findViewById(R.id.comment_starts)).setRating(4);
        ((EditText) dialog.findViewById(R.id.comment_content)).setText("很实惠");
        dialog.findViewById(R.id.btn_sure).performClick();

        // A count of exactly one shows that the refused first confirm posted nothing.
        waitFor(() -> VoucherEndpoints.of(service.store).comments.size() == 1);
        JSONObject comment = VoucherEndpoints.of(service.store).comments.get(0);
        assertEquals("很实惠", comment.getString("comment_content"));
        assertEquals(4.0, comment.getDouble("comment_star"), 0);
    }
}
