/*
 * Tests the merchant's AccountOrderHistoryActivity. Its pager holds fragment pages, and each page
 * lists the orders of the order type in its key_order_type argument. OrderTestShop sets up a shop,
 * a buyer and a paid booking; the owner then logs in and the screen is opened. The static helpers
 * page, row and text find a page's list and its order row, and AccountTradeDetailActivityTest
 * reuses them. The tests cover delivering a paid order from page 2 to page 5, the service refusing
 * an order already delivered elsewhere, and an order that lands on a page the pager has not made
 * yet.
 */
package com.wn.wnbase.activities.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.NotificationEndpoints;

/** The merchant's orders by state (from the profile page): a paid booking waits for delivery, and delivering it moves it on. */
@RunWith(RobolectricTestRunner.class)
public class AccountOrderHistoryActivityTest extends StandInSupport {

    /** The list of the page that shows orders of this flag. */
    static ListView page(AccountOrderHistoryActivity screen, int orderType) {
        // Only fragments the manager holds right now are scanned. A page without a view gives
        // null, so callers must poll.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getArguments().getInt("key_order_type") == orderType && f.getView() != null) {
                // getRefreshableView returns the plain ListView inside the pull-to-refresh widget.
                return ((PullToRefreshListView) f.getView().findViewById(R.id.order_history_list_view)).getRefreshableView();
            }
        }
        return null;
    }

    static View row(AccountOrderHistoryActivity screen, int orderType) throws Exception {
        // Polls until the page exists and its adapter reports 3 items. Each test has a single
        // booking, and position 1 is the order row read next.
        waitFor(() -> page(screen, orderType) != null && page(screen, orderType).getAdapter().getCount() == 3);
        ListView list = page(screen, orderType);
        // Asking the adapter for a fresh view of position 1 gives a row whose buttons run the
        // adapter's own click handlers.
        return list.getAdapter().getView(1, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theMerchantDeliversAPaidOrder() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001601", "13700001602");
        shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);

        // As the profile page opens it; the paid orders' tab.
        AccountOrderHistoryActivity screen = Robolectric.buildActivity(AccountOrderHistoryActivity.class).setup().get();
        // order_type_2 selects the paid orders' tab, which is backed by the page with order type
        // 2.
        screen.findViewById(R.id.order_type_2).performClick();
        View row = row(screen, 2);
        assertEquals("张三", text(row, R.id.entity_name));
        assertEquals("共2件商品", text(row, R.id.order_total_amount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.confirm_delivery).getVisibility());
        // The pager slides to the tab as frames are drawn (Robolectric draws none: one frame after the slide).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewPager) screen.findViewById(R.id.viewpager)).computeScroll();
        // The scroll must have finished for the page to count as on screen.
        assertOnScreen(page(screen, 2).findViewById(R.id.operate_message));

        row.findViewById(R.id.confirm_delivery).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button2 confirms the delivery, and the service's success toast follows.
        dialog.findViewById(R.id.button2).performClick();
        waitFor(() -> "发货成功".equals(ShadowToast.getTextOfLatestToast()));

        // After delivery the order shows on page 5 with its state text. Page 2 then drops to 2
        // items, so the order was moved rather than copied.
        View delivered = row(screen, 5);
        assertEquals("送货上门", text(delivered, R.id.order_state));
        waitFor(() -> page(screen, 2).getAdapter().getCount() == 2);
    }

    @Test
    public void anOrderDeliveredMeanwhileIsRefused() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001603", "13700001604");
        String tradeNo = shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountOrderHistoryActivity screen = Robolectric.buildActivity(AccountOrderHistoryActivity.class).setup().get();
        screen.findViewById(R.id.order_type_2).performClick();
        View row = row(screen, 2);
        // Meanwhile the order was delivered from another device.
        for (org.json.JSONObject n : NotificationEndpoints.notifications.get(shop.owner)) {
            if (tradeNo.equals(n.optString("notifica_trade_no"))) {
                n.put("notifica_trade_status", "5");
            }
        }

        row.findViewById(R.id.confirm_delivery).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the service's refusal message, not a message made by the screen.
        assertEquals("订单状态不能发货", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOrderMovedToAPageNotYetMadeIsListedOnce() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001605", "13700001606");
        String tradeNo = shop.paidBooking();
        // Delivered: it belongs on the third page, which the pager has not made yet.
        for (org.json.JSONObject n : NotificationEndpoints.notifications.get(shop.owner)) {
            if (tradeNo.equals(n.optString("notifica_trade_no"))) {
                n.put("notifica_trade_status", "5");
            }
        }
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountOrderHistoryActivity screen = Robolectric.buildActivity(AccountOrderHistoryActivity.class).setup().get();

        // onOrderAction(2) is called before page 5 has been made, and the order must still show
        // there.
        screen.onOrderAction(2);
        assertEquals("送货上门", text(row(screen, 5), R.id.order_state));
        // The sleep and idle let any second load of page 5 finish. A count still at 3 shows the
        // order was not listed twice.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, page(screen, 5).getAdapter().getCount());
    }
}
