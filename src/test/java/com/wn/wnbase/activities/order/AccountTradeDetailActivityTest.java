/*
 * Tests AccountTradeDetailActivity as it is reached two ways. One is the history row's view_detail
 * button, whose started intent is reused. The other is CaptureActivity after its decoder delivers
 * a QR payload with function payImmediately and a trade number. Every test builds a shop and a
 * paid booking with OrderTestShop and logs the owner in. The checks cover the fields loaded from
 * the service, delivering the order (result key_operate 2 and status "5" on its notifications),
 * collecting a scanned order exactly once (status "4", then a refusal), and a trade number the
 * shop does not have.
 */
package com.wn.wnbase.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.CaptureActivity;

import merchant.decode.CaptureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NotificationEndpoints;

/** An order's detail, opened from its row in the order history or from a scanned pay-at-once code: the order from the service, delivering it, collecting a scanned one. */
@RunWith(RobolectricTestRunner.class)
public class AccountTradeDetailActivityTest extends StandInSupport {

    /**
     * Returns the intent the history screen started for the row. Tests therefore open the detail
     * with the same extras the row sends, trade_no among them.
     */
    private Intent detailOfFirstPaidOrder(String owner, String buyer) throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, owner, buyer);
        shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountOrderHistoryActivity history = Robolectric.buildActivity(AccountOrderHistoryActivity.class).setup().get();
        history.findViewById(R.id.order_type_2).performClick();
        // row waits for the paid page to show the booking before its button is clicked.
        AccountOrderHistoryActivityTest.row(history, 2).findViewById(R.id.view_detail).performClick();
        return shadowOf(history).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailShowsTheOrderAndDeliversIt() throws Exception {
        Intent intent = detailOfFirstPaidOrder("13700001611", "13700001612");
        String tradeNo = intent.getStringExtra("trade_no");

        AccountTradeDetailActivity detail = Robolectric.buildActivity(AccountTradeDetailActivity.class, intent).setup().get();
        // The fields fill asynchronously. The trade number appearing marks the load as done.
        waitFor(() -> tradeNo.equals(text(detail, R.id.trade_no)));
        assertEquals("张三", text(detail, R.id.entity_name));
        assertEquals("共2件商品", text(detail, R.id.order_total_amount));
        assertEquals("确认发货", text(detail, R.id.operate_other));
        // Its chat button shows, and the page scrolls down to its last lines.
        assertOnScreen(detail.findViewById(R.id.operate_message));
        assertOnScreen(detail.findViewById(R.id.order_pay_weibi));

        detail.findViewById(R.id.operate_other).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // Confirming the delivery finishes the screen with RESULT_OK and key_operate 2 for the
        // screen that opened it.
        waitFor(detail::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("key_operate", 0));
        // Every account's notifications are searched, because the order's status is kept on the
        // notification records the service holds.
        assertTrue(NotificationEndpoints.notifications.values().stream().flatMap(l -> l.stream())
                .filter(n -> tradeNo.equals(n.optString("notifica_trade_no")))
                .anyMatch(n -> "5".equals(n.optString("notifica_trade_status"))));
    }

    @Test
    public void aScannedPayAtOnceCodeShowsTheOrdersRowsAndTotals() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001615", "13700001616");
        String tradeNo = shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        // The scanner (no beep: the phone on vibrate) hands on the code as its decoder delivers it.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent()).setup().get();
        // Robolectric creates no real surface, so surfaceCreated is called by hand before the main
        // handler is read.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
        ((CaptureHandler) scanner.getMainHandler()).deliverResult(new Result("{\"function\":\"payImmediately\",\"trade_no\":\""
                + tradeNo + "\"}", null, null, BarcodeFormat.QR_CODE), null);

        // The scanner starts the detail screen for the payload, and that intent is opened
        // directly.
        Intent intent = shadowOf(scanner).getNextStartedActivity();
        AccountTradeDetailActivity detail = Robolectric.buildActivity(AccountTradeDetailActivity.class, intent).setup().get();
        waitFor(() -> tradeNo.equals(text(detail, R.id.trade_no)));
        View row = ((ViewGroup) detail.findViewById(R.id.layout_product)).getChildAt(0);
        // One row of 25.00 with a count of 2 gives the paid total of 50.00 checked below.
        assertEquals("￥25.00", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
        assertEquals("x2", ((TextView) row.findViewById(R.id.product_amount)).getText().toString());
        assertEquals("实付:￥50.00", text(detail, R.id.order_pay_cash));
        assertEquals("500", text(detail, R.id.order_pay_weibi));

        // The shop collects the paid trade shown from its code, once.
        assertEquals("确认收款", text(detail, R.id.operate_other));
        detail.findViewById(R.id.operate_other).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // Collecting sets status "4" on the owner's notification for this trade.
        waitFor(() -> NotificationEndpoints.notifications.get(shop.owner).stream()
                .anyMatch(n -> tradeNo.equals(n.optString("notifica_trade_no")) && "4".equals(n.optString("notifica_trade_status"))));
        // A second attempt on the collected trade must be refused by the service with its toast.
        detail.findViewById(R.id.operate_other).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> "订单状态不能收款".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOrderThatIsNotTheShopsIsShownAsNotFound() throws Exception {
        Intent intent = detailOfFirstPaidOrder("13700001613", "13700001614");
        // Only trade_no is replaced with "T0", a number the booking did not produce. Every other
        // extra of the real intent stays the same.
        intent.putExtra("trade_no", "T0");

        Robolectric.buildActivity(AccountTradeDetailActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
    }
}
