/*
 * Runs TicketCommentsActivity against the service provided by StandInSupport. A voucher is created
 * and bought, and the buyer posts a comment on the bought ticket through TicketManager. The
 * activity, opened with coupon_id and entity_id, must then list exactly that one comment. The list
 * sits inside a pull-to-refresh widget whose adapter can be wrapped for headers, so the helper
 * unwraps it before rows are counted or read.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.TicketManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import merchant.coupon2.Coupon;
import merchant.coupon2.CouponComment;
import merchant.task.TaskController;

/** A voucher's comments as its detail opens them (coupon_id, entity_id as text). */
@RunWith(RobolectricTestRunner.class)
public class TicketCommentsActivityTest extends StandInSupport {

    /**
     * Returns the adapter that holds the data rows. ListView wraps its adapter in
     * HeaderViewListAdapter once headers or footers are added, and the wrapper's count includes
     * them, so counting the wrapper would be off by those rows.
     */
    static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void listsTheCustomersComment() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001771");
        VoucherTestShop.buy(service, "13600001772", couponId, 1);
        Coupon ticket = VoucherTestShop.ticket(0);
        // The buyer is the account logged in last, so the comment is posted as the customer. The
        // class check shows the call got a comment response and not some other answer.
        Object made = AppCall.run(l -> new TicketManager(new TaskController()).createComment(ticket.getCoupon_id(), "4.0", "很实惠", l));
        assertEquals(merchant.response3.CouponCommentResponse.class, made.getClass());

        // entity_id is sent as text, built by concatenating the ticket's entity id onto an empty
        // string.
        Intent open = new Intent().putExtra("coupon_id", couponId).putExtra("entity_id", "" + ticket.getCoupon_entity_id());
        TicketCommentsActivity comments = Robolectric.buildActivity(TicketCommentsActivity.class, open).setup().get();
        final ListView list = (ListView) ((PullToRefreshListView) comments.findViewById(R.id.comments_list)).getRefreshableView();
        // The comments load asynchronously, so the test waits until the unwrapped adapter holds
        // exactly one row.
        waitFor(() -> adapter(list).getCount() == 1);
        assertEquals("很实惠", ((CouponComment) adapter(list).getItem(0)).getComment_content());
    }
}
