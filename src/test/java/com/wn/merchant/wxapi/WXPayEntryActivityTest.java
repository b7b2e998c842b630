/*
 * Pays an order with WeChat Pay, then opens the WeChat result screen and checks that a cancel
 * leaves the order unpaid. The order screen is set up with one trade, pays with the WeChat option
 * and waits for the trade id to be set. It is then paused while the result screen shows its
 * failure dialog and is closed. Once resumed, the order screen is still open with submit enabled,
 * and the trade is still marked unpaid.
 */
package com.wn.merchant.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.PayLogIn;
import com.wn.wnbase.activities.CommonOrderPayActivity;

import merchant.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PayEndpoints;
import standin.Store;

/** WeChat's answer to an order paid with WeChat Pay: cancelled by default, so the order stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest extends StandInSupport {

    @Test
    public void aCancelledOrderPaymentIsShownAndTheOrderStaysUnpaid() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001571");
        // The trade's gold and cash amounts, 300 and 30, match the totals put in the intent below.
        PayEndpoints.Order trade = PayEndpoints.trade(account, "300", "30");
        // The deadline is in seconds, 900 seconds from now, so the order has not expired during
        // the test.
        Intent intent = new Intent().putExtra("key_pay_tag", 1).putExtra("key_trade_no", new String[] {trade.tradeNo})
                .putExtra("key_deadline", System.currentTimeMillis() / 1000 + 900)
                .putExtra("key_total_cash", "30").putExtra("key_total_gold", "300");
        ActivityController<CommonOrderPayActivity> order = Robolectric.buildActivity(CommonOrderPayActivity.class, intent).setup();
        // The trade id is cleared first, so the wait below only ends on this submission's id.
        AppState.getInstance().lastPayTradeID = null;
        ((RadioGroup) order.get().findViewById(R.id.order_pay_type)).check(R.id.order_pay_type_wx);
        order.get().findViewById(R.id.order_pay_submit).performClick();
        waitFor(() -> AppState.getInstance().lastPayTradeID != null);
        // Pausing stands for the order screen going behind WeChat while the payment runs.
        order.pause();

        // An empty intent carries no payment answer, and the result screen treats it as a failed
        // payment.
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("微信支付失败", ((TextView) result.findViewById(R.id.text)).getText().toString());
        // button2 closes the dialog, and that finishes the result screen.
        result.findViewById(R.id.button2).performClick();
        assertTrue(wx.isFinishing());
        // The default passed is true, so a false here means the screen stored isNeedFinish as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wx).getBoolean("isNeedFinish", true));

        order.resume();
        assertFalse(order.get().isFinishing());
        // Submit is enabled again after the cancel, so the order can be paid another way.
        assertTrue(order.get().findViewById(R.id.order_pay_submit).isEnabled());
        // The recorded trade id still points to the order holding this trade.
        assertEquals(trade.tradeNo, PayEndpoints.ORDERS.get(AppState.getInstance().lastPayTradeID).tradeNos.get(0));
        assertFalse(trade.paid);
    }
}
