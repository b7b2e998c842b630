package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.OrderTestShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The customer's own orders in three tabs: the paid booking waits for the service to be confirmed. */
@RunWith(RobolectricTestRunner.class)
public class AccountOrderCustomerRecordActivityTest extends StandInSupport {

    @Test
    public void thePaidBookingIsAmongThePaidOrders() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001671", "13700001672");
        shop.paidBooking();

        AccountOrderCustomerRecordActivity screen = Robolectric.buildActivity(AccountOrderCustomerRecordActivity.class).setup().get();
        screen.findViewById(R.id.id_tab_bottom_payed).performClick();
        // The condition needs both a page for order type 2 and an adapter count of 3. The test
        // takes that count as the one booking loaded and reads the booking at position 1.
        waitFor(() -> OrderTestShop.recordsPage(screen, 2) != null && OrderTestShop.recordsPage(screen, 2).getAdapter().getCount() == 3);
        ListView list = OrderTestShop.recordsPage(screen, 2);
        View row = list.getAdapter().getView(1, null, list);

        assertEquals("上门保洁", ((TextView) row.findViewById(R.id.comm_name)).getText().toString());
        assertEquals("服务完成", ((TextView) row.findViewById(R.id.findout_seckill_order_record_assist_function)).getText().toString());
    }

    @Test
    public void afterTheScreenWasRecreatedThePaidTabStillListsTheBooking() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001673", "13700001674");
        shop.paidBooking();

        // Turned while open, as a rotation does.
        AccountOrderCustomerRecordActivity screen = Robolectric.buildActivity(AccountOrderCustomerRecordActivity.class)
                .setup().recreate().get();
        // The screen is clicked only after setup and recreate have both run, so the tab click
        // reaches the recreated activity.
        screen.findViewById(R.id.id_tab_bottom_payed).performClick();
        waitFor(() -> OrderTestShop.recordsPage(screen, 2) != null && OrderTestShop.recordsPage(screen, 2).getAdapter().getCount() == 3);
        // The paid tab, order type 2, is pager position 1, so after recreation the click still
        // moves the pager there.
        assertEquals(1, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.id_viewpager)).getCurrentItem());
    }
}
