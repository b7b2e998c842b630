/*
 * Tests the tickets screen opened on the unused tab (default_index 0). One account publishes a
 * voucher through VoucherTestShop and another buys 2, and the first fragment's list then shows the
 * bought voucher. row and adapter are public static, so other tests can read rows through the
 * list's own adapter. Clicking a code starts TicketQrActivity, and clicking the info area starts
 * MyTicketDetailActivity for the same coupon.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.AccountTicketsRecordFragment;
import com.wn.wnbase.widgets.CdkView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import merchant.coupon2.Coupon;

/** My tickets as the push dialog opens them (default_index): the unused tab lists a bought voucher. */
@RunWith(RobolectricTestRunner.class)
public class AccountTicketsActivityTest extends StandInSupport {

    /** The page's row of the ticket at position, made by the list's own adapter. */
    public static View row(Fragment page, int position) {
        // A FrameLayout is passed as the parent so the adapter inflates the row against a real
        // parent view. Positions count tickets only, because adapter has already dropped any
        // header.
        return adapter(page).getView(position, null, new FrameLayout(page.getActivity()));
    }

    public static ListAdapter adapter(Fragment page) {
        ListView list = (ListView) ((PullToRefreshListView) page.getView().findViewById(R.id.ticket_listView)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        // When a ListView has header or footer views, it wraps its adapter in a
        // HeaderViewListAdapter. Unwrapping makes getCount and positions count tickets only, so
        // one bought voucher gives a count of 1.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    @Test
    public void theUnusedTabListsABoughtVoucherWithItsCodes() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001731");
        VoucherTestShop.buy(service, "13600001732", couponId, 2);
        AccountTicketsActivity tickets = Robolectric.buildActivity(AccountTicketsActivity.class,
                new Intent().putExtra("default_index", 0)).setup().get();
        final AccountTicketsRecordFragment unused = (AccountTicketsRecordFragment)
                tickets.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> unused.getView() != null && adapter(unused).getCount() == 1);
        View row = row(unused, 0);

        assertEquals("老王水果店", ((TextView) row.findViewById(R.id.merchant_name)).getText().toString());
        assertEquals("五十元代金券", ((TextView) row.findViewById(R.id.ticket_name)).getText().toString());
        assertEquals("x 2", ((TextView) row.findViewById(R.id.ticket_num)).getText().toString());
        LinearLayout codes = (LinearLayout) row.findViewById(R.id.ticket_container);
        // There is one code view for each bought voucher: buying 2 gives 2 children, matching the
        // "x 2" count.
        assertEquals(2, codes.getChildCount());

        codes.getChildAt(1).performClick();
        Intent qr = shadowOf(tickets).getNextStartedActivity();
        assertEquals(TicketQrActivity.class.getName(), qr.getComponent().getClassName());
        // The second code view (child 1) passes index 1, and coupon_biz_no[1] of the Coupon extra
        // is the code that view shows.
        assertEquals(1, qr.getIntExtra("index", -1));
        assertEquals(((Coupon) qr.getSerializableExtra("ticket")).getCoupon_biz_no()[1],
                ((CdkView) codes.getChildAt(1)).getText().toString());

        row.findViewById(R.id.ticket_info).performClick();
        Intent detail = shadowOf(tickets).getNextStartedActivity();
        assertEquals(MyTicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is started for the same coupon as the QR screen, identified by its
        // trade number.
        assertEquals(((Coupon) qr.getSerializableExtra("ticket")).getCoupon_trade_no(), detail.getStringExtra("coupon_trade_no"));
    }
}
