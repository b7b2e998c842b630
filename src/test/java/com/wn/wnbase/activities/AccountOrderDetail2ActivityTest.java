/*
 * Tests the merchant's booking detail screen. firstRecord opens the merchant's order records,
 * clicks the only order on a tab and returns the intent the records screen started. The tests then
 * build the detail screen from that intent. One test collects a received booking and checks the
 * static refresh flags of both record screens and the notification left for the owner. The other
 * checks which buttons a paid booking shows. Both sign the owner in before calling firstRecord.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.OrderTestShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.NotificationEndpoints;

/** A booking's detail (opened from the merchant's order records): the order from the service, and collecting its money. */
@RunWith(RobolectricTestRunner.class)
public class AccountOrderDetail2ActivityTest extends StandInSupport {

    /** What the signed-in merchant's order records start for the one order of a tab (its page of orderType). */
    static Intent firstRecord(int tab, int orderType) throws Exception {
        AccountOrderMerchantRecordActivity records = Robolectric.buildActivity(AccountOrderMerchantRecordActivity.class).setup().get();
        records.findViewById(tab).performClick();
        // The condition needs the tab's page to exist and to hold 3 adapter items. Position 1 is
        // then read as the one order, which is why the click below passes position 1 and id 1.
        waitFor(() -> OrderTestShop.recordsPage(records, orderType) != null
                && OrderTestShop.recordsPage(records, orderType).getAdapter().getCount() == 3);
        ListView list = OrderTestShop.recordsPage(records, orderType);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Robolectric's getNextStartedActivity returns null when the click started nothing, and it
        // removes the intent it returns from the queue.
        return shadowOf(records).getNextStartedActivity();
    }

    @Test
    public void theMerchantCollectsAReceivedBooking() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001661", "13700001662");
        String tradeNo = shop.receivedBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        // The finished tab holds order type 3, which is where a received booking is listed.
        Intent intent = firstRecord(R.id.id_tab_bottom_finished, 3);
        // The records screen marks this finished-tab booking with biz_flag "5" in the intent it
        // starts.
        assertEquals("5", intent.getStringExtra("biz_flag"));

        AccountOrderDetail2Activity detail = Robolectric.buildActivity(AccountOrderDetail2Activity.class, intent).setup().get();
        waitFor(() -> "上门保洁".equals(((TextView) detail.findViewById(R.id.detail_title)).getText().toString()));
        assertEquals("价格: 50元", ((TextView) detail.findViewById(R.id.detail_price)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.service_time)).getText().toString().endsWith(" 09:00-11:00"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_confirm).getVisibility());
        assertOnScreen(detail.findViewById(R.id.detail_bizNo));

        // Both flags are static and outlive each screen. They are cleared first so that the
        // assertions below show what this collection set, and not a value left by an earlier
        // screen or test.
        AccountOrderCustomerRecordActivity.needsRefresh = false;
        AccountOrderMerchantRecordActivity.needsRefresh = false;
        detail.findViewById(R.id.detail_confirm).performClick();
        // Clicking button2 of the newest dialog is what leads to the confirm button being hidden
        // below.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> detail.findViewById(R.id.detail_confirm).getVisibility() == View.GONE);
        // The merchant's order list, not the customer's, is told to refresh and show its tab 3.
        assertTrue(AccountOrderMerchantRecordActivity.needsRefresh);
        // pendingTab 3 matches the finished tab's order type that the booking was opened from.
        assertEquals(3, AccountOrderMerchantRecordActivity.pendingTab);
        assertFalse(AccountOrderCustomerRecordActivity.needsRefresh);

        // findFirst().get() throws if the owner has no notification with this trade number, which
        // fails the test. A status of "1" is what the collection is expected to leave on it.
        assertEquals("1", NotificationEndpoints.notifications.get(shop.owner).stream()
                .filter(n -> tradeNo.equals(n.optString("notifica_trade_no"))).findFirst().get().optString("notifica_status"));
    }

    @Test
    public void aPaidBookingShowsOnlyTheChat() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001663", "13700001664");
        shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        AccountOrderDetail2Activity detail = Robolectric.buildActivity(AccountOrderDetail2Activity.class,
                firstRecord(R.id.id_tab_bottom_payed, 2)).setup().get();
        waitFor(() -> "上门保洁".equals(((TextView) detail.findViewById(R.id.detail_title)).getText().toString()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_chat).getVisibility());
        // A paid booking that is not yet received offers chat only. Confirm, complete and comment
        // all stay GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_confirm).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_complete).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_comment).getVisibility());
    }
}
