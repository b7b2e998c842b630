/*
 * Checks the comments a service product shows to the merchant, and who may comment at all. A
 * buyer's comment, made through OrderManager.createComment, must be listed before an older comment
 * that was put straight into OrderEndpoints. A comment on a product that was never bought is
 * refused with an error text.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.OrderEndpoints;

/** A booked service's comments (opened from the order detail's product row) as the merchant sees them: newest first. */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest extends StandInSupport {

    /**
     * Reads the text of a row's TextView found by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theBuyersCommentShowsBeforeAnOlderOne() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001681", "13700001682");
        shop.receivedBooking();
        // Another customer's earlier comment on the same service.
        OrderEndpoints.of(service.store).productComments.add(new JSONObject().put("kind", "booking").put("account_id", shop.owner.id + 99)
                .put("product_comment_id", 900).put("product_id", 77).put("comment_star", 3.0).put("comment_content", "还可以")
                .put("comment_user_name", "李四").put("comment_useful_count", "0").put("comment_create_date", 1500000000L));
        // The buyer rates the product from the order detail's comment dialog.
        Object reply = AppCall.run(l -> new OrderManager(new TaskController()).createComment("77", "booking-service", 5f, "打扫得很干净", l));
        assertEquals(true, ((merchant.json.JsonParser.ApiResponse) reply).isSuccess());
        // Logs in as the shop owner, so the screen shows the comments as the merchant sees them.
        ShopSetupLogIn.logIn(shop.owner.phone);

        Intent intent = new Intent().putExtra("entity_id", shop.shop.getInt("entity_id")).putExtra("product_id", "77").putExtra("comment_type", 1);
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.comments_list)).getRefreshableView();
        // Four adapter items for two comments, with the comments themselves at positions 1 and 2.
        waitFor(() -> list.getAdapter().getCount() == 4);

        // Position 1 holds the new comment and position 2 the older one, which is the newest-first
        // order.
        assertEquals("打扫得很干净", text(list.getAdapter().getView(1, null, list), R.id.item_content));
        assertEquals("李四", text(list.getAdapter().getView(2, null, list), R.id.item_customer));
    }

    @Test
    public void aProductNeverBoughtCannotBeCommented() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001683", "13700001684");
        shop.paidBooking();

        Object reply = AppCall.run(l -> new OrderManager(new TaskController()).createComment("78", "booking-service", 5f, "很好", l));
        // The reply is the error string itself, not an ApiResponse.
        assertEquals("订单不存在", reply);
    }
}
