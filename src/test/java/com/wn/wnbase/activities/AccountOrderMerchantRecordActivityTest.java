package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.OrderTestShop;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The merchant's order records in four tabs: a paid booking with its delivery address, handed on for delivery. */
@RunWith(RobolectricTestRunner.class)
public class AccountOrderMerchantRecordActivityTest extends StandInSupport {

    /**
     * Reads a row's text view. It throws ClassCastException if the id is not a TextView, and
     * NullPointerException if the row lacks the id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPaidOrderIsHandedOnForDelivery() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001651", "13700001652");
        shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);

        AccountOrderMerchantRecordActivity screen = Robolectric.buildActivity(AccountOrderMerchantRecordActivity.class).setup().get();
        screen.findViewById(R.id.id_tab_bottom_payed).performClick();
        // A count of 3 is taken as the single booking loaded; the booking is read at position 1
        // below.
        waitFor(() -> OrderTestShop.recordsPage(screen, 2) != null && OrderTestShop.recordsPage(screen, 2).getAdapter().getCount() == 3);
        ListView list = OrderTestShop.recordsPage(screen, 2);
        // The tab's page fills the screen above the tabs, once the pager has slid to it (Robolectric draws no frames).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewPager) screen.findViewById(R.id.id_viewpager)).computeScroll();
        // The list is checked only after the pager has settled; before that, its page may still
        // sit off to the side.
        assertOnScreen(list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("上门保洁", text(row, R.id.comm_name));
        // The expected text is built from the same string resource with the consignee filled in,
        // so it follows any change to the resource's wording.
        assertEquals(screen.getString(R.string.order_delivery_person_name, "张三"), text(row, R.id.tv_order_delivery_person_name));

        row.findViewById(R.id.findout_seckill_order_record_assist_function).performClick();
        // This is the intent the row's button started; getNextStartedActivity takes it off the
        // queue.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("张三", share.getStringExtra("delivery_consignee"));
        assertEquals(shop.buyer.phone, share.getStringExtra("delivery_phone"));
    }
}
