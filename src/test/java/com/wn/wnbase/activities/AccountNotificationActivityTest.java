package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.activities.order.OrderTestShop;
import com.wn.wnbase.managers.OrderManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NotificationEndpoints;
import standin.PayEndpoints;
import standin.Store;

/** The merchant's notification list (from the shop page's menu): rows from the service and their order actions. */
@RunWith(RobolectricTestRunner.class)
public class AccountNotificationActivityTest extends StandInSupport {

    private Store.Account account;
    /**
     * Tests read this notification to see the status the service recorded, and one test changes it
     * to act as a change made elsewhere.
     */
    private JSONObject paid;

    @Before
    public void logIn() throws Exception {
        account = ShopSetupLogIn.account(service, "13800000141");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000141");
        // The row's total adds money and delivery charge: 12.50 + 8 gives the "￥20.50" checked
        // below.
        JSONObject content = new JSONObject().put("trade_money_amount", "12.50").put("trade_delivery_charge_amount", "8")
                .put("trade_currency_flag", "1")
                .put("trade_products", new JSONArray().put(new JSONObject().put("trade_product_name", "苹果").put("trade_product_amount", "2")))
                .put("trade_delivery_addr", new JSONObject().put("delivery_consignee", "张三").put("delivery_contact", "13900000000")
                        .put("delivery_full_addr", "南京路2号"));
        // Trade status "2" is the paid state that the row shows as waiting to ship, with the ship
        // button active.
        paid = NotificationEndpoints.notify(account, new JSONObject().put("notifica_type", "pre-product")
                .put("notifica_business_type", "payment").put("notifica_trade_status", "2").put("notifica_biz_no", "B100")
                .put("notifica_trade_no", "T100").put("notifica_update_date", "1500000000")
                .put("notifica_content", "张三购买了苹果").put("notifica_content_new", content));
    }

    private static ListView list(AccountNotificationActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.notificationList)).getRefreshableView();
    }

    /** The row of the first notification, as the list draws it (the list's row 0 is the pull header). */
    private static View firstRow(AccountNotificationActivity screen) throws Exception {
        ListView list = list(screen);
        // A count of 3 is the pull header, the one notification and the footer.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Passing null as the convert view makes the adapter build a new row from the current
        // data.
        return list.getAdapter().getView(1, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the notification with this title as the list now draws it, else null. */
    private static View row(AccountNotificationActivity screen, String title) {
        ListView list = list(screen);
        // Runs from 1 to count - 2, skipping the header at 0 and the footer at the end.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.notification_title))) {
                return row;
            }
        }
        return null;
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button2 of the latest dialog is the button these tests press to confirm an action.
        dialog.findViewById(R.id.button2).performClick();
    }

    @Test
    public void theMerchantShipsAPaidOrderFromItsNotification() throws Exception {
        AccountNotificationActivity screen = Robolectric.buildActivity(AccountNotificationActivity.class).setup().get();

        View row = firstRow(screen);
        assertEquals("待发货", text(row, R.id.notification_title));
        assertEquals("张三购买了苹果", text(row, R.id.notification_tips_1));
        assertTrue(text(row, R.id.notification_tips_3).contains("￥20.50"));
        assertTrue(text(row, R.id.consignee_address).contains("南京路2号"));
        assertEquals("确认发货", text(row, R.id.operate_fahuo));

        row.findViewById(R.id.operate_fahuo).performClick();
        confirm();

        // The list is loaded again and the row shows the shipped status that the service now holds.
        ListView list = list(screen);
        // Both the count and the button text are checked because the list is emptied and filled
        // again after the ship call.
        waitFor(() -> list.getAdapter().getCount() == 3
                && "已发货".equals(text(list.getAdapter().getView(1, null, list), R.id.operate_fahuo)));
        // After shipping, the service holds status "5", the same value the refusal test writes
        // beforehand.
        assertEquals("5", paid.getString("notifica_trade_status"));
        assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.operate_fahuo).isEnabled());
    }

    @Test
    public void aBookingsNotificationShowsItsProductAndTotal() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13800000142", "13800000143");
        String tradeNo = shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountNotificationActivity screen = Robolectric.buildActivity(AccountNotificationActivity.class).setup().get();

        View row = firstRow(screen);
        // The OrderTestShop booking is two of one service product for a total of ￥50.
        assertEquals("商品名称:上门保洁 数量:2", text(row, R.id.notification_tips_2));
        assertEquals("人民币总价:￥50 订单号:" + tradeNo, text(row, R.id.notification_tips_3));
        assertEquals("收货人:张三", text(row, R.id.consignee_name));
    }

    @Test
    public void aRefusedShipmentIsShownAndTheRowStays() throws Exception {
        AccountNotificationActivity screen = Robolectric.buildActivity(AccountNotificationActivity.class).setup().get();
        View row = firstRow(screen);
        // Meanwhile the order was shipped from another device.
        paid.put("notifica_trade_status", "5");

        row.findViewById(R.id.operate_fahuo).performClick();
        confirm();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal message is shown as a toast, and the list keeps its header, row and footer.
        assertEquals("订单状态不能发货", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list(screen).getAdapter().getCount());
    }

    @Test
    public void aReceivedOrderGivesTheShopARowWhoseConfirmCollectsItOnceIntoTheWallet() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13800000144", "13800000145");
        String tradeNo = shop.deliveredBooking();
        ShopSetupLogIn.logIn(shop.buyer.phone);
        // The buyer confirms receipt through the app's own manager, passing the trade number with
        // its first character replaced by "B" as the business number.
        AppCall.run(l -> new OrderManager(new TaskController()).receiveOrder("B" + tradeNo.substring(1), l));
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountNotificationActivity screen = Robolectric.buildActivity(AccountNotificationActivity.class).setup().get();

        // Only after the buyer's receipt does the owner's list hold a row titled "待收款".
        waitFor(() -> row(screen, "待收款") != null);
        assertEquals("确认收款", text(row(screen, "待收款"), R.id.operate_shoukuan));
        row(screen, "待收款").findViewById(R.id.operate_shoukuan).performClick();
        confirm();

        // After confirming, the same row shows the collected text and its button is disabled, so a
        // second collect cannot be pressed.
        waitFor(() -> row(screen, "待收款") != null && "已收款".equals(text(row(screen, "待收款"), R.id.operate_shoukuan)));
        assertFalse(row(screen, "待收款").findViewById(R.id.operate_shoukuan).isEnabled());
        // The booking was paid with 500 coins, which the shop now holds.
        assertEquals("500", PayEndpoints.wallet(shop.owner).gold.toPlainString());
    }

    @Test
    public void aShippedBookingAsksTheShopToConfirmTheServiceThenToCollect() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13800000146", "13800000147");
        shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountNotificationActivity screen = Robolectric.buildActivity(AccountNotificationActivity.class).setup().get();
        waitFor(() -> row(screen, "待发货") != null);
        // No confirm-service row exists before shipping, so it is the ship action that creates it.
        assertNull(row(screen, "待服务"));
        assertTrue(row(screen, "待发货").findViewById(R.id.operate_fahuo).isEnabled());
        row(screen, "待发货").findViewById(R.id.operate_fahuo).performClick();
        confirm();

        waitFor(() -> row(screen, "待服务") != null);
        assertEquals("确认服务", text(row(screen, "待服务"), R.id.operate_shouhuo));
        row(screen, "待服务").findViewById(R.id.operate_shouhuo).performClick();
        confirm();

        waitFor(() -> row(screen, "待收款") != null);
        assertEquals("确认收款", text(row(screen, "待收款"), R.id.operate_shoukuan));
        // The confirm-service row stays in the list, now showing its done text.
        assertEquals("已服务", text(row(screen, "待服务"), R.id.operate_shouhuo));
    }
}
