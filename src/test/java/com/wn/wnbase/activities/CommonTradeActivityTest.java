/*
 * Pays a reservation trade on the trade screen with coins. The test builds the ProductInfo and the
 * extras the screen reads, picks the coin option, submits and waits for the result dialog. It then
 * checks that the service marked the trade paid and took the coins.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.PayLogIn;

import java.math.BigDecimal;

import merchant.model.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PayEndpoints;
import standin.Store;

/** Paying a reservation trade with coins shows the service's result. */
@RunWith(RobolectricTestRunner.class)
public class CommonTradeActivityTest extends StandInSupport {

    @Test
    public void coinsPayTheReservation() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001561");
        PayEndpoints.wallet(account).gold = new BigDecimal("400");
        // 400 coins are enough for this order, and 150 are expected to remain.
        PayEndpoints.Order trade = PayEndpoints.trade(account, "250", "25");
        ProductInfo reservation = new ProductInfo();
        reservation.setProduct_name("上门保洁");
        reservation.setProduct_desc("两小时");
        reservation.setProduct_price("25");

        // As the reservation order screen opens it.
        Intent intent = new Intent().putExtra("trade_no", trade.tradeNo).putExtra("object", reservation)
                .putExtra("invoke_source", 1006).putExtra("trade_end", System.currentTimeMillis() / 1000 + 900)
                .putExtra("service_time", "2小时");
        // The screen shows the reservation from the object extra, starting with its product name.
        CommonTradeActivity pay = Robolectric.buildActivity(CommonTradeActivity.class, intent).setup().get();
        assertEquals("上门保洁", ((TextView) pay.findViewById(R.id.product_name)).getText().toString());
        ((RadioGroup) pay.findViewById(R.id.order_pay_type)).check(R.id.order_pay_type_coin);
        assertOnScreen(pay.findViewById(R.id.order_pay_submit));
        pay.findViewById(R.id.order_pay_submit).performClick();
        // The result dialog appears only after the service answers, so it is polled for.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("您已成功完成支付,确认收货请到我的订单.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        // 400 - 250 = 150 coins remain.
        assertTrue(trade.paid);
        assertEquals(new BigDecimal("150"), PayEndpoints.wallet(account).gold);
    }
}
