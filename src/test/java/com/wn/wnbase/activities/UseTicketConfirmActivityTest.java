/*
 * Tests UseTicketConfirmActivity, which the owner reaches by scanning a ticket code. boughtCode
 * sets up a shop with a voucher, has a customer buy one piece, reads that customer's first unused
 * ticket, and logs the owner back in, so the activity runs as the owner. One test loads the
 * ticket, checks its name, code and picture, confirms through a dialog, and expects a success
 * message naming the code. The other uses the code beforehand and expects the service's error as a
 * toast.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merchant.coupon2.Coupon;
import standin.VoucherEndpoints;

/** The shop owner's use of a scanned ticket code, as the scanner opens it (biz_no). */
@RunWith(RobolectricTestRunner.class)
public class UseTicketConfirmActivityTest extends StandInSupport {

    /**
     * Order matters here. The ticket is read while the buyer is still logged in, because ticket()
     * queries the signed-in account's tickets, and only then does the owner log back in.
     */
    private String boughtCode(String owner, String customer) throws Exception {
        String couponId = VoucherTestShop.voucher(service, owner);
        VoucherTestShop.buy(service, customer, couponId, 1);
        Coupon ticket = VoucherTestShop.ticket(0);
        ShopSetupLogIn.logIn(owner);
        // With one piece bought, the ticket's first code is the only one.
        return ticket.getCoupon_biz_no()[0];
    }

    private UseTicketConfirmActivity open(String code) {
        return Robolectric.buildActivity(UseTicketConfirmActivity.class, new Intent().putExtra("biz_no", code)).setup().get();
    }

    /** The names of the shown views of the tree that hold no other view. */
    private static List<String> shownLeaves(View view, List<String> names) {
        // Walks depth-first in child order. A group with children recurses, while anything else,
        // including an empty ViewGroup, is a leaf and is kept only if shown. An id becomes its
        // resource entry name, and a view without an id becomes its toString().
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownLeaves(((ViewGroup) view).getChildAt(i), names);
        } else if (view.isShown()) {
            names.add(view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
        }
        return names;
    }

    @Test
    public void confirmsTheUseOfTheScannedCode() throws Exception {
        final String code = boughtCode("13600001761", "13600001762");
        // Every stored voucher gets a picture the test serves, so the activity has an image to
        // load for the ticket.
        for (JSONObject voucher : VoucherEndpoints.of(service.store).coupons.values()) {
            voucher.put("coupon_images", new JSONArray().put(servedPicture("t.jpg")));
        }
        UseTicketConfirmActivity confirm = open(code);
        final TextView name = (TextView) confirm.findViewById(R.id.ticket_name);
        // The ticket details load asynchronously, and a non-empty name marks their arrival.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("五十元代金券", name.getText().toString());
        assertEquals(code, ((TextView) confirm.findViewById(R.id.ticket_biz_no)).getText().toString());
        assertLoadedPicture(confirm.getWindow().getDecorView(), R.id.ticket_image);

        confirm.findViewById(R.id.ticket_confirm).performClick();
        // The confirm button opens a question dialog instead of using the code at once.
        final Dialog ask = ShadowDialog.getLatestDialog();
        // The confirm dialog shows its title, its text and its two buttons, and nothing else.
        assertEquals(Arrays.asList("text_title", "text", "button1", "button2"),
                shownLeaves(ask.findViewById(android.R.id.content), new ArrayList<String>()));
        // button2 confirms the use. The answer brings a new dialog, so the wait is for the latest
        // dialog to differ from the question.
        ask.findViewById(R.id.button2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        assertEquals("兑换号为" + code + "使用成功!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aUsedCodeShowsTheServicesError() throws Exception {
        final String code = boughtCode("13600001763", "13600001764");
        // Using the code once through TicketManager first means the activity loads a code that has
        // already been used.
        Object used = com.wn.wnbase.activities.order.AppCall.run(
                l -> new com.wn.wnbase.managers.TicketManager(new merchant.task.TaskController()).confirmTicketUse(code, l));
        assertEquals(merchant.response3.ConfirmCouponResponse.class, used.getClass());

        open(code);
        // The service's message for a used code must arrive as a toast while the ticket loads.
        waitFor(() -> "该卡券已使用".equals(ShadowToast.getTextOfLatestToast()));
    }
}
