/*
 * orderForm opens a shop service's detail screen as a logged-in buyer, clicks buy, and waits until
 * the order form page has its view. It keeps the screen in the activity field. Submitting the form
 * for a plain service must start the trade screen with the trade number of the newest order in the
 * service store, and that order must belong to the buyer and be unpaid. For a home service with no
 * chosen address, the submit must be refused with a toast and add no order.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.activities.ReservationDetailsActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.OrderEndpoints;
import standin.PayEndpoints;
import standin.Store;

/** The reservation order form, reached through the detail page's "buy": submitting it books the service, unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ReservationSubOrdFragmentTest extends StandInSupport {

    /**
     * Set by orderForm, then read by each test to inspect the page and the screens it started.
     */
    private ReservationDetailsActivity activity;

    private View orderForm(String ownerPhone, String buyerPhone, int homeService) throws Exception {
        int id = ReservationDetailsActivityTest.serviceOfShop(service, ownerPhone, homeService);
        ShopSetupLogIn.logIn(ShopSetupLogIn.account(service, buyerPhone).phone);
        activity = ReservationDetailsActivityTest.detailOf(id);
        ReservationDetailsActivityTest.page(activity).getView().findViewById(R.id.buy_immediately).performClick();
        // Both conditions are needed, because right after the swap the new page can exist before
        // its view has been created.
        waitFor(() -> ReservationDetailsActivityTest.page(activity) instanceof ReservationSubOrdFragment
                && ReservationDetailsActivityTest.page(activity).getView() != null);
        return ReservationDetailsActivityTest.page(activity).getView();
    }

    @Test
    public void submittingBooksTheServiceUnpaid() throws Exception {
        View form = orderForm("13600001881", "13600001882", 0);
        assertEquals("上门保洁", ((TextView) form.findViewById(R.id.reservation_name)).getText().toString());

        form.findViewById(R.id.reservation_order_submit).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent trade = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonTradeActivity.class.getName(), trade.getComponent().getClassName());
        java.util.List<JSONObject> orders = OrderEndpoints.of(service.store).orders;
        // The order the submit created is taken as the last one in the list, and its trade number
        // must match the one handed to the trade screen.
        JSONObject order = orders.get(orders.size() - 1);
        assertEquals(trade.getStringExtra("trade_no"), order.getString("trade_no"));
        Store.Account buyer = service.store.accounts.get(order.getInt("buyer_id"));
        assertEquals("13600001882", buyer.phone);
        assertEquals("25", order.getString("trade_cash_amount"));
        assertTrue(!PayEndpoints.ORDERS.get(order.getString("trade_no")).paid);
    }

    @Test
    public void aHomeServiceNeedsAnAddress() throws Exception {
        View form = orderForm("13600001883", "13600001884", 1);
        // Counting the orders before submitting lets the test prove that the refused submit
        // created none.
        int orders = OrderEndpoints.of(service.store).orders.size();
        // the address row and the button stand below the fold of a small phone
        assertOnScreen(form.findViewById(R.id.delivery_address_type));
        assertOnScreen(form.findViewById(R.id.reservation_order_submit));

        form.findViewById(R.id.reservation_order_submit).performClick();

        assertEquals("请选择服务地址", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, OrderEndpoints.of(service.store).orders.size());
    }
}
