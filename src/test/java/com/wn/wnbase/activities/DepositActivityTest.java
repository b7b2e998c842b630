/*
 * Drives a 100-coin top-up through the deposit screen's WeChat button and the WeChat result
 * screen, then checks the order and wallet the service records. Each test signs in a merchant
 * account, builds the deposit screen and calls depositWithWeChat, which waits until the order call
 * has set AppState's lastPayTradeID before opening the result screen. That id then keys
 * PayEndpoints.ORDERS. The WeChat answer comes from WXAPIFactory and is reset to the user-cancel
 * answer after every test, so a test that wants a paid result must set ERR_OK before the screen is
 * built.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.wxapi.WXPayEntryActivity;
import com.wn.wnbase.PayLogIn;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.math.BigDecimal;

import merchant.session.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PayEndpoints;
import standin.Store;

/** Topping up coins with WeChat Pay: the order is made by the service, WeChat answers, the provider notifies. */
@RunWith(RobolectricTestRunner.class)
public class DepositActivityTest extends StandInSupport {

    /**
     * Runs after every test so an ERR_OK set by the paid test does not carry over into the next
     * test, which expects the cancel answer without setting it.
     */
    @After
    public void weChatCancelsAgain() {
        WXAPIFactory.setPayAnswerForTests(BaseResp.ERR_USER_CANCEL);
    }

    /** Deposits 100 coins with WeChat and returns the WeChat result screen's dialog text. */
    private String depositWithWeChat(ActivityController<DepositActivity> deposit) throws Exception {
        // Cleared first so the wait below ends only once this deposit's order has been created; a
        // trade id left over from an earlier test would end the wait at once.
        AppState.getInstance().lastPayTradeID = null;
        deposit.get().findViewById(R.id.deposit_with_weixin).performClick();
        // Confirms, through its button2, the dialog that the WeChat button opens; only after that
        // is the order requested.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> AppState.getInstance().lastPayTradeID != null);
        // The deposit screen is paused while the result screen is in front and resumed after that
        // screen finishes, as when another activity comes to the front and then closes.
        deposit.pause();
        // Both tests build this screen from the same intent, so the result it shows follows the
        // answer set through WXAPIFactory and not anything in the intent.
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent().putExtra("_wxapi_command_type", 5)).setup().get();
        // The result dialog's text is read before the dialog is dismissed, and closing it through
        // button2 must also finish the entry screen.
        Dialog result = ShadowDialog.getLatestDialog();
        String text = ((TextView) result.findViewById(R.id.text)).getText().toString();
        result.findViewById(R.id.button2).performClick();
        assertTrue(wx.isFinishing());
        deposit.resume();
        return text;
    }

    @Test
    public void aCancelledWeChatPaymentLeavesTheDepositUnpaid() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001501");
        ActivityController<DepositActivity> deposit = Robolectric.buildActivity(DepositActivity.class).setup();

        // A cancelled payment still leaves the order the service created for 100 coins, unpaid,
        // while the deposit screen stays open and the wallet stays at zero.
        assertEquals("微信支付失败", depositWithWeChat(deposit));

        PayEndpoints.Order order = PayEndpoints.ORDERS.get(AppState.getInstance().lastPayTradeID);
        assertEquals(new BigDecimal("100"), order.gold);
        assertFalse(order.paid);
        assertFalse(deposit.get().isFinishing());
        assertEquals(BigDecimal.ZERO, PayEndpoints.wallet(account).gold);
    }

    @Test
    public void aPaidWeChatPaymentFinishesAndTheNotificationCreditsTheCoins() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001502");
        WXAPIFactory.setPayAnswerForTests(BaseResp.ERR_OK);
        ActivityController<DepositActivity> deposit = Robolectric.buildActivity(DepositActivity.class).setup();

        assertEquals("微信支付成功", depositWithWeChat(deposit));
        // On a successful payment the deposit screen finishes itself with result code 100; the
        // coins are checked only after the provider's notification below.
        assertTrue(deposit.get().isFinishing());
        assertEquals(100, shadowOf(deposit.get()).getResultCode());

        String tradeNo = AppState.getInstance().lastPayTradeID;
        // Posts the notification as the provider would, as a form body with the trade id and
        // result_code=SUCCESS; after it the order is paid and the wallet holds 100 coins.
        PayLogIn.notify(service, "apiv1/pay/wxpaynotify", "out_trade_no=" + tradeNo + "&result_code=SUCCESS");
        assertTrue(PayEndpoints.ORDERS.get(tradeNo).paid);
        assertEquals(new BigDecimal("100"), PayEndpoints.wallet(account).gold);

        // The coin bill shows the top-up as a charge: the yuan paid and by whom.
        AccountPayHistoryAcitivty bill = Robolectric.buildActivity(AccountPayHistoryAcitivty.class,
                new Intent().putExtra("account_id", String.valueOf(account.id))).setup().get();
        ListView rows = ((PullToRefreshListView) bill.findViewById(R.id.coin_history_list_view)).getRefreshableView();
        // The count excludes the header and footer views, and the wait lets the history load in
        // the background; exactly one row, the top-up, is expected.
        waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // The row joins the amount view and the unit view: the 100-coin top-up shows as +10.00 in
        // the money column, followed by the unit text.
        assertEquals("+10.00元", ((TextView) row.findViewById(R.id.trade_money)).getText().toString()
                + ((TextView) row.findViewById(R.id.monetary_unit)).getText().toString());
        assertEquals("微信支付", ((TextView) row.findViewById(R.id.recharge_type)).getText().toString());
    }
}
