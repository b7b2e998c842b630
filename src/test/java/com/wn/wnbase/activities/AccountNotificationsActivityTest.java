/*
 * Tests the older notifications screen, built from a bare Intent. Opening it clears the
 * new-notification flag, a completed grab task's row offers a collect button, and a shipped
 * booking's collect button leads through the order detail to the coin history. @Before stores the
 * completed grab notification for a shop owner. The last test makes the service refuse the list.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.activities.order.OrderTestShop;
import com.wn.wnbase.managers.NotificationStatus;
import com.wn.wnbase.managers.OrderManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NotificationEndpoints;
import standin.PayEndpoints;
import standin.Store;

/** The older paged notification list (nothing starts it: opened by its Intent) with the collect-money confirm. */
@RunWith(RobolectricTestRunner.class)
public class AccountNotificationsActivityTest extends StandInSupport {

    private Store.Account account;
    /**
     * Tests read this notification to see the status the service sets when the reward is
     * collected.
     */
    private JSONObject grab;

    @Before
    public void logIn() throws Exception {
        account = ShopSetupLogIn.account(service, "13800000142");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000142");
        grab = NotificationEndpoints.notify(account, new JSONObject().put("notifica_type", "grab")
                .put("notifica_business_type", "completed").put("notifica_biz_no", "H7").put("notifica_trade_no", "T7")
                .put("notifica_update_date", "1500000000").put("notifica_content", "帮忙搬家已完成，赏金20微币"));
    }

    private static ListView list(AccountNotificationsActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.list_notifications)).getRefreshableView();
    }

    @Test
    public void theMerchantCollectsTheRewardOfACompletedTask() throws Exception {
        // The flag is set first, so the check after opening shows that the screen itself cleared
        // it.
        NotificationStatus.getInstance().markNewNotification();
        AccountNotificationsActivity screen = Robolectric.buildActivity(AccountNotificationsActivity.class,
                new Intent()).setup().get();
        assertFalse(NotificationStatus.getInstance().hasNewNotification());

        ListView list = list(screen);
        // A count of 3 is the header, the grab notification and the footer.
        waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("帮忙搬家已完成，赏金20微币", ((TextView) row.findViewById(R.id.notification_content)).getText().toString());
        View button = row.findViewById(R.id.notification_action_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();

        // The success dialog titled "收款成功" replaces the confirm dialog once the service has
        // answered.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && "收款成功".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString()));
        // The service marks the notification "1", and the redrawn row hides its action button.
        assertEquals("1", grab.getString("notifica_status"));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.notification_action_button).getVisibility());
    }

    @Test
    public void aShippedBookingGivesTheShopANoticeWhoseConfirmCollectsItIntoTheWallet() throws Exception {
        OrderTestShop shop = OrderTestShop.open(service, "13800000143", "13800000144");
        String tradeNo = shop.paidBooking();
        ShopSetupLogIn.logIn(shop.owner.phone);
        // The owner ships the booking through OrderManager directly, without a screen, which gives
        // the owner a notice to collect.
        AppCall.run(l -> new OrderManager(new TaskController()).deliverOrder("B" + tradeNo.substring(1), l));

        AccountNotificationsActivity screen = Robolectric.buildActivity(AccountNotificationsActivity.class, new Intent()).setup().get();
        ListView list = list(screen);
        // Two notifications plus header and footer; the one in adapter position 2 carries the
        // collect button.
        waitFor(() -> list.getAdapter().getCount() == 4);
        TextView button = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.notification_action_button);
        assertEquals("确认收款", button.getText().toString());
        button.performClick();
        // In this list the collect button opens the order detail by its trade number instead of
        // collecting in place.
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(tradeNo, order.getStringExtra("trade_no"));

        AccountOrderDetailActivity detail = Robolectric.buildActivity(AccountOrderDetailActivity.class, order).setup().get();
        waitFor(() -> detail.findViewById(R.id.second_kill_item_detail_money_button).isShown());
        detail.findViewById(R.id.second_kill_item_detail_money_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> "收款成功".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString()));
        // The booking was paid with 500 coins, which the shop now holds, with their bill in the history.
        assertEquals("500", PayEndpoints.wallet(shop.owner).gold.toPlainString());
        // button2 of the success dialog leads on to the coin history screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        Intent history = shadowOf(detail).getNextStartedActivity();
        AccountPayHistoryAcitivty bills = Robolectric.buildActivity(AccountPayHistoryAcitivty.class, history).setup().get();
        TextView remain = (TextView) bills.findViewById(R.id.account_coin_remain);
        waitFor(() -> remain.getText().length() > 0);
        // The 500 coins are shown with two decimals in the history.
        assertEquals("500.00", remain.getText().toString());
        ListView rows = ((PullToRefreshListView) bills.findViewById(R.id.coin_history_list_view)).getRefreshableView();
        // The first bill row is the booking's payment, identified by its trade number.
        assertEquals(tradeNo, ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.trade_no)).getText().toString());
    }

    @Test
    public void theServicesRefusalOfTheListIsShown() throws Exception {
        service.store.newToken(account);

        Robolectric.buildActivity(AccountNotificationsActivity.class, new Intent()).setup();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The service's refusal message is shown to the user as a toast.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }
}
