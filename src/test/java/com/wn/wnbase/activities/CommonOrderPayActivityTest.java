/*
 * Pays orders on the order pay screen with coins and checks the service's trade and wallet after
 * the submit. PayLogIn signs in a merchant, and PayEndpoints.trade creates an order with cash and
 * coin totals. open builds the intent the pay screen reads: one trade number, a deadline and the
 * totals as plain strings. When the wallet covers the order, the screen finishes with RESULT_OK
 * and 300 coins are taken. When the wallet is short, a dialog appears whose second button starts a
 * deposit for the difference.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.PayLogIn;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PayEndpoints;
import standin.Store;

/** Paying an order with coins: the service takes the coins, or answers that they are short. */
@RunWith(RobolectricTestRunner.class)
public class CommonOrderPayActivityTest extends StandInSupport {

    /** Opened as the cart confirmation opens it for one trade. */
    private CommonOrderPayActivity open(PayEndpoints.Order trade) {
        // The deadline is in seconds: current millis / 1000 + 900, fifteen minutes ahead.
        // key_trade_no is an array, here holding one trade.
        Intent intent = new Intent().putExtra("key_pay_tag", 1).putExtra("key_trade_no", new String[] {trade.tradeNo})
                .putExtra("key_deadline", System.currentTimeMillis() / 1000 + 900)
                .putExtra("key_total_cash", trade.cash.toPlainString()).putExtra("key_total_gold", trade.gold.toPlainString());
        return Robolectric.buildActivity(CommonOrderPayActivity.class, intent).setup().get();
    }

    /**
     * Picks the coin option before submitting; callers wait for the outcome because the result
     * comes from the service.
     */
    private CommonOrderPayActivity payWithCoins(PayEndpoints.Order trade) {
        CommonOrderPayActivity pay = open(trade);
        ((RadioGroup) pay.findViewById(R.id.order_pay_type)).check(R.id.order_pay_type_coin);
        pay.findViewById(R.id.order_pay_submit).performClick();
        return pay;
    }

    @Test
    public void theOrderHasOneSubmitButton() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001513");
        CommonOrderPayActivity pay = open(PayEndpoints.trade(account, "300", "30"));

        // The submit button and tips are on screen while confirm_pay is hidden, so only one submit
        // control shows.
        assertOnScreen(pay.findViewById(R.id.order_pay_submit));
        assertOnScreen(pay.findViewById(R.id.tips));
        assertFalse(pay.findViewById(R.id.confirm_pay).isShown());
    }

    @Test
    public void coinsPayTheOrder() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001511");
        // 500 coins against this order leave 500 - 300 = 200.
        PayEndpoints.wallet(account).gold = new BigDecimal("500");
        PayEndpoints.Order trade = PayEndpoints.trade(account, "300", "30");

        CommonOrderPayActivity pay = payWithCoins(trade);
        // The screen finishes only after the service answers.
        waitFor(pay::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(trade.paid);
        assertEquals(new BigDecimal("200"), PayEndpoints.wallet(account).gold);

        // The coin bill shows the payment in coins.
        AccountPayHistoryAcitivty bill = Robolectric.buildActivity(AccountPayHistoryAcitivty.class,
                new Intent().putExtra("account_id", String.valueOf(account.id))).setup().get();
        // The coin history loads from the service; header and footer views are subtracted so only
        // entries are counted.
        ListView rows = ((PullToRefreshListView) bill.findViewById(R.id.coin_history_list_view)).getRefreshableView();
        waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
        // Builds the first entry's row straight from the adapter, past the headers.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // Amount and unit labels are joined, so the payment must show as -300.00 followed by its
        // unit.
        assertEquals("-300.00微币", ((TextView) row.findViewById(R.id.trade_money)).getText().toString()
                + ((TextView) row.findViewById(R.id.monetary_unit)).getText().toString());
    }

    @Test
    public void shortCoinsOfferADepositOfTheShortage() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001512");
        // 100 coins against the same order leave a shortage.
        PayEndpoints.wallet(account).gold = new BigDecimal("100");
        PayEndpoints.Order trade = PayEndpoints.trade(account, "300", "30");

        CommonOrderPayActivity pay = payWithCoins(trade);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("账户余额不足", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // button2 of the dialog starts the deposit screen.
        dialog.findViewById(R.id.button2).performClick();

        Intent deposit = shadowOf(pay).getNextStartedActivity();
        assertEquals(DepositActivity.class.getName(), deposit.getComponent().getClassName());
        // The shortage is 300 - 100 = 200, passed as an int extra.
        assertEquals(200, deposit.getIntExtra("shortageAmount", 0));
        // Nothing was taken: the trade stays unpaid and the wallet keeps 100.
        assertFalse(trade.paid);
        assertEquals(new BigDecimal("100"), PayEndpoints.wallet(account).gold);
    }
}
