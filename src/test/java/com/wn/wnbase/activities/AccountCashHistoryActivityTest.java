package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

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

import standin.PayEndpoints;
import standin.Store;

/** The cash history lists the service's cash bills with the remaining cash. */
@RunWith(RobolectricTestRunner.class)
public class AccountCashHistoryActivityTest extends StandInSupport {

    @Test
    public void listsTheCashBills() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001541");
        // The wallet is filled before the activity is built, so the screen's first load already
        // returns this balance and bill.
        PayEndpoints.Wallet wallet = PayEndpoints.wallet(account);
        wallet.cash = new BigDecimal("88.5");
        wallet.cashBills.add(PayEndpoints.bill("C1", "cash", "-101", "提现到招商银行", "bank"));

        AccountCashHistoryActivity cash = Robolectric.buildActivity(AccountCashHistoryActivity.class).setup().get();
        TextView remain = (TextView) cash.findViewById(R.id.account_cash_remain);
        // The balance text stays empty until the loaded answer is applied, so a non-empty text
        // marks the load as done.
        waitFor(() -> remain.getText().length() > 0);

        // The stored 88.5 is shown with two decimal places, as "88.50".
        assertEquals("88.50", remain.getText().toString());
        PullToRefreshListView list = (PullToRefreshListView) cash.findViewById(R.id.history_cashList);
        // The adapter count includes the pull-to-refresh header and footer views; taking them away
        // leaves the bill rows, here exactly the one bill C1.
        assertEquals(1, list.getRefreshableView().getAdapter().getCount() - list.getRefreshableView().getHeaderViewsCount()
                - list.getRefreshableView().getFooterViewsCount());
    }
}
