package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.PayLogIn;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.math.BigDecimal;

import merchant.billing.BillingEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PayEndpoints;
import standin.Store;

/** The coin bill lists the service's coin bills with the coin balance. */
@RunWith(RobolectricTestRunner.class)
public class AccountPayHistoryAcitivtyTest extends StandInSupport {

    @Test
    public void listsTheCoinBills() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001531");
        PayEndpoints.Wallet wallet = PayEndpoints.wallet(account);
        wallet.gold = new BigDecimal("150");
        wallet.goldBills.add(PayEndpoints.bill("D1", "charge", "+20", "充值", "支付宝"));
        wallet.goldBills.add(PayEndpoints.bill("T2", "payment", "-50", "订单付款", "gold"));

        Intent intent = new Intent().putExtra("account_id", String.valueOf(account.id));
        AccountPayHistoryAcitivty bill = Robolectric.buildActivity(AccountPayHistoryAcitivty.class, intent).setup().get();
        TextView remain = (TextView) bill.findViewById(R.id.account_coin_remain);
        // Once the balance text is set, the bills are expected to have loaded too.
        waitFor(() -> remain.getText().length() > 0);

        // The balance of 150 is shown with two decimals, as "150.00".
        assertEquals("150.00", remain.getText().toString());
        PullToRefreshListView list = (PullToRefreshListView) bill.findViewById(R.id.coin_history_list_view);
        // The adapter also counts the header and footer views, so those are subtracted, leaving
        // only the 2 bills.
        assertEquals(2, list.getRefreshableView().getAdapter().getCount() - list.getRefreshableView().getHeaderViewsCount()
                - list.getRefreshableView().getFooterViewsCount());
    }

    @Test
    public void aChargeRowKeepsNoPaymentTypeOfTheBillItReuses() throws Exception {
        Store.Account account = PayLogIn.merchant(service, "13700001532");
        PayEndpoints.Wallet wallet = PayEndpoints.wallet(account);
        wallet.goldBills.add(PayEndpoints.bill("D3", "charge", "+20", "充值", "支付宝"));
        wallet.goldBills.add(PayEndpoints.bill("T4", "payment", "-50", "订单付款", "gold"));

        Intent intent = new Intent().putExtra("account_id", String.valueOf(account.id));
        AccountPayHistoryAcitivty bill = Robolectric.buildActivity(AccountPayHistoryAcitivty.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) bill.findViewById(R.id.coin_history_list_view)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        waitFor(() -> adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        // -1 marks a position not yet found. Only BillingEntry items are looked at, so header and
        // footer positions are skipped, and any bill that is not a charge is taken as the payment.
        int charge = -1, payment = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof BillingEntry) {
                if ("charge".equals(((BillingEntry) adapter.getItem(i)).getTrade_type())) charge = i; else payment = i;
            }
        }

        // The payment bill's row is reused for the charge bill, as the list recycles rows.
        View row = adapter.getView(payment, null, null);
        // Passing the payment row as the convert view binds the charge bill into that same view,
        // as a ListView does when it reuses a scrolled-off row.
        adapter.getView(charge, row, null);

        boolean shown = true;
        // Walks from the pay type view up to the row, without checking the row itself. shown ends
        // false if any view on that chain is not VISIBLE, so hiding either the field or one of its
        // parents passes.
        for (View v = row.findViewById(R.id.trade_payType); v != row; v = (View) v.getParent()) {
            shown &= v.getVisibility() == View.VISIBLE;
        }
        assertFalse(shown);
    }
}
