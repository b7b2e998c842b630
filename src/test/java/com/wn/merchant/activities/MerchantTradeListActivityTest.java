package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.OrderEndpoints;
import standin.Store;

/** The merchant's trades (TradeListActivity's behaviour): the trades the shop registered, from the service, with the customer's picture. */
@RunWith(RobolectricTestRunner.class)
public class MerchantTradeListActivityTest extends StandInSupport {

    @Test
    public void theShopsRegisteredTradesAreListed() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13700001621");
        JSONObject shop = ShopSetupLogIn.shop(service, owner, "老王水果店", 101);
        Store.Account customer = ShopSetupLogIn.account(service, "13700001622");
        customer.userName = "张三";
        ShopSetupLogIn.logIn(owner.phone);
        // The trade is registered while the owner is logged in, with the amount and commodity that
        // the row is later expected to show.
        AppCall.run(l -> new TradeManager(new TaskController()).registerTrade(shop.optInt("entity_id"), customer.id, "36", "苹果", "3", l));
        // The avatar is put on the stored trade after registering, so the list's response carries
        // a picture URL that the test serves.
        OrderEndpoints.of(service.store).trades.get(0).put("account_avatar", servedPicture("avatar/zhang.jpg"));

        MerchantTradeListActivity screen = Robolectric.buildActivity(MerchantTradeListActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.trade_list)).getRefreshableView();
        // Three adapter rows are expected for the single trade, with the trade row at position 1.
        waitFor(() -> list.getAdapter().getCount() == 3);

        View row = list.getAdapter().getView(1, null, list);
        assertEquals("张三", ((TextView) row.findViewById(R.id.trade_part_name)).getText().toString());
        assertEquals("苹果", ((TextView) row.findViewById(R.id.trade_commodity)).getText().toString());
        // The amount shows as the trade_amount label with the value appended directly.
        assertEquals(screen.getString(R.string.trade_amount) + "36", ((TextView) row.findViewById(R.id.trade_amount)).getText().toString());
        // The avatar image view inside the list must hold the served picture.
        assertLoadedPicture(list, R.id.avatar_image);
    }
}
