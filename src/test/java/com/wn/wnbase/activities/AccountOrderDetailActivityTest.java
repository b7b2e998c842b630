package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.OrderTestShop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.OrderEndpoints;
import standin.PayEndpoints;

/** A pre-ordered product's detail (opened from the merchant's order records): the order from the service, and calling the consignee. */
@RunWith(RobolectricTestRunner.class)
public class AccountOrderDetailActivityTest extends StandInSupport {

    @Test
    public void theMerchantSeesThePaidOrderAndCallsTheBuyer() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13700001691", "13700001692");
        // A paid pre-order of 3 boxes of apples, in the shape a product purchase makes.
        JSONObject order = OrderEndpoints.purchase(service.store, shop.buyer, shop.shop, new JSONObject().put("product_id", "88")
                .put("product_name", "苹果礼盒").put("product_price", "30").put("product_is_home_service", 1), 3, "pre-product");
        PayEndpoints.ORDERS.get(order.getString("trade_no")).paid = true;
        ShopSetupLogIn.logIn(shop.owner.phone);
        Intent intent = AccountOrderDetail2ActivityTest.firstRecord(R.id.id_tab_bottom_payed, 2);

        AccountOrderDetailActivity detail = Robolectric.buildActivity(AccountOrderDetailActivity.class, intent).setup().get();
        waitFor(() -> "苹果礼盒".equals(((TextView) detail.findViewById(R.id.second_kill_trading_item_name)).getText().toString()));
        assertEquals(order.getString("trade_biz_no"), ((TextView) detail.findViewById(R.id.second_kill_trading_code)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.phone).getVisibility());
        // Confirming receipt is offered only for orders of type 3, not for this paid one.
        assertEquals(View.GONE, detail.findViewById(R.id.second_kill_item_detail_confirm_collect).getVisibility());
        // Cancel and the amount belong to the merchant pane (opened from a notification); comment is not offered here.
        assertFalse(detail.findViewById(R.id.second_kill_item_detail_cancel_button).isShown());
        assertFalse(detail.findViewById(R.id.second_kill_item_detail_money_button).isShown());
        assertFalse(detail.findViewById(R.id.second_kill_item_detail_comment_button).isShown());

        detail.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals("tel:" + shop.buyer.phone, dial.getData().toString());
    }
}
