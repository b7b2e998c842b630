package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.PayLogIn;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PayEndpoints;
import standin.Store;

/** 'My account' shows the service's coin and cash totals and leads to the coin bill. */
@RunWith(RobolectricTestRunner.class)
public class AccountHistoryActivityTest extends StandInSupport {

    @Test
    public void showsTheTotalsAndOpensTheCoinBill() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001521");
        PayEndpoints.wallet(account).gold = new BigDecimal("1200");
        PayEndpoints.wallet(account).cash = new BigDecimal("35.5");

        AccountHistoryActivity history = Robolectric.buildActivity(AccountHistoryActivity.class).setup().get();
        TextView coins = (TextView) history.findViewById(R.id.history_weibi);
        // The coin text is empty until the totals are loaded, so waiting on it waits for the load.
        waitFor(() -> coins.getText().length() > 0);

        assertEquals("1200", coins.getText().toString());
        // The cash total is shown as stored, "35.5", not padded to two decimals as the cash
        // history screen does.
        assertEquals("35.5", ((TextView) history.findViewById(R.id.history_cash)).getText().toString());
        history.findViewById(R.id.rlayout_toWeibi).performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(AccountPayHistoryAcitivty.class.getName(), next.getComponent().getClassName());
        // The account id travels as a String extra, hence the comparison with String.valueOf.
        assertEquals(String.valueOf(account.id), next.getStringExtra("account_id"));
    }
}
