/*
 * Drives the WeneberCashActivity withdrawal wizard through its steps: the amount, the card holder,
 * the bank chosen from the service's list, the city, the card number, and then the cash password.
 * Each test first funds the merchant's wallet through PayEndpoints with 5000 coins, because
 * withdraw asserts that balance. withdraw keeps its ActivityController in the opened field, so a
 * test can recreate the very activity that submitted. The tests then read the wallet and its bill
 * list to see what actually reached the service.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.PayLogIn;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PayEndpoints;
import standin.Store;

/** Withdrawing coins to a bank card: amount, card (bank list from the service), cash password, submit. */
@RunWith(RobolectricTestRunner.class)
public class WeneberCashActivityTest extends StandInSupport {

    /**
     * Setting the text fires the field's text watchers. The fee test relies on this, since typing
     * alone updates the fee.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Set by each withdraw call. The recreate test reads it to rebuild the activity that
     * submitted.
     */
    private ActivityController<WeneberCashActivity> opened;

    /** Walks the steps with 1000 coins to 招商银行 and submits with this password. */
    private WeneberCashActivity withdraw(String password) throws Exception {
        opened = Robolectric.buildActivity(WeneberCashActivity.class, new Intent()).setup();
        WeneberCashActivity cash = opened.get();
        // The balance text stays empty until the wallet reply arrives.
        waitFor(() -> ((TextView) cash.findViewById(R.id.balance)).getText().length() > 0);
        assertEquals("5000 微币", ((TextView) cash.findViewById(R.id.balance)).getText().toString());
        type(cash, R.id.withdrawals, "1000");
        cash.findViewById(R.id.btn_next).performClick();
        // The step change is posted to the main looper. Idling it runs the change before the next
        // step's views are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The empty card fields say what they take.
        for (int id : new int[] {R.id.ed_cash_user_name, R.id.ed_cash_card_city, R.id.ed_cash_card_no, R.id.ed_cash_bank_detail}) {
            assertOnScreen(cash.findViewById(id));
        }
        assertEquals("开户城市", ((EditText) cash.findViewById(R.id.ed_cash_card_city)).getHint().toString());
        type(cash, R.id.ed_cash_user_name, "王老板");
        cash.findViewById(R.id.ed_cash_bank_detail).performClick();
        ListView banks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bank_list);
        // The dialog's adapter fills from the service asynchronously. The item at position 3 is
        // the bank that the first test later finds in the bill's trade_desc.
        waitFor(() -> banks.getAdapter().getCount() == 4);
        banks.performItemClick(null, 3, 3);
        // Calling onActivityResult directly with request code 3001 and a selected_name fills the
        // city without starting the city picker.
        cash.onActivityResult(3001, Activity.RESULT_OK, new Intent().putExtra("selected_name", "上海"));
        type(cash, R.id.ed_cash_card_no, "6225880011112222");
        cash.findViewById(R.id.btn_cash_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        type(cash, R.id.ed_cash_password, password);
        cash.findViewById(R.id.btn_cash_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return cash;
    }

    @Test
    public void theWithdrawalReachesTheServiceAndIsSummed() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001551");
        PayEndpoints.wallet(account).gold = new BigDecimal("5000");

        WeneberCashActivity cash = withdraw("secret");
        TextView summary = (TextView) cash.findViewById(R.id.cash_summary);
        waitFor(() -> summary.getVisibility() == View.VISIBLE);

        // The 1000 coins plus the 1% fee make 1010, and 5000 − 1010 = 3990.0. Both the summary
        // text and the wallet must show that figure.
        assertTrue(summary.getText().toString(), summary.getText().toString().contains("目前账户余额为3990.0微币"));
        assertEquals(new BigDecimal("3990.0"), PayEndpoints.wallet(account).gold);
        // Index 0 of the bill list is taken as this withdrawal's bill.
        assertTrue(PayEndpoints.wallet(account).goldBills.get(0).getString("trade_desc").contains("招商银行"));
    }

    @Test
    public void turningTheScreenAfterSubmittingDoesNotWithdrawAgain() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001554");
        PayEndpoints.wallet(account).gold = new BigDecimal("5000");
        WeneberCashActivity cash = withdraw("secret");
        waitFor(() -> ((TextView) cash.findViewById(R.id.cash_summary)).getVisibility() == View.VISIBLE);

        // The activity that submitted is destroyed and rebuilt. The main looper is then polled for
        // two seconds, so any repeated submission has time to reach the service before the checks.
        opened.recreate();
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(new BigDecimal("3990.0"), PayEndpoints.wallet(account).gold);
        // A single bill and a single deduction mean the withdrawal was sent only once.
        assertEquals(1, PayEndpoints.wallet(account).goldBills.size());
    }

    @Test
    public void theFeeIsOnePercentOfTheCoins() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001553");
        PayEndpoints.wallet(account).gold = new BigDecimal("5000");
        WeneberCashActivity cash = Robolectric.buildActivity(WeneberCashActivity.class, new Intent()).setup().get();
        waitFor(() -> ((TextView) cash.findViewById(R.id.balance)).getText().length() > 0);

        type(cash, R.id.withdrawals, "1200");
        // 1% of 1200 is 12, shown with one decimal and the coin unit.
        assertEquals("12.0 微币", ((TextView) cash.findViewById(R.id.counter_fee)).getText().toString());
    }

    @Test
    public void aWrongCashPasswordIsShownAndNothingIsWithdrawn() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001552");
        PayEndpoints.wallet(account).gold = new BigDecimal("5000");

        withdraw("wrong");
        waitFor(() -> "提现密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // A balance still at 5000 shows that the rejected password deducted nothing.
        assertEquals(new BigDecimal("5000"), PayEndpoints.wallet(account).gold);
    }

    @Test
    public void theAmountStepIsShownAgainAfterARecreate() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001555");
        PayEndpoints.wallet(account).gold = new BigDecimal("5000");
        ActivityController<WeneberCashActivity> controller = Robolectric.buildActivity(WeneberCashActivity.class, new Intent()).setup();
        waitFor(() -> ((TextView) controller.get().findViewById(R.id.balance)).getText().length() > 0);

        // recreate returns the same controller with a new activity, whose balance must load again
        // from the service.
        WeneberCashActivity cash = controller.recreate().get();
        waitFor(() -> ((TextView) cash.findViewById(R.id.balance)).getText().length() > 0);
        assertEquals("5000 微币", ((TextView) cash.findViewById(R.id.balance)).getText().toString());
    }
}
