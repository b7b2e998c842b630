/*
 * Shows the account's cash transaction history in a pull-to-refresh list, with the current balance
 * above it. Rows are fetched page by page through CommonAccountManager, with the current list size
 * sent as the offset, and the activity receives each response as the HttpCallback. The list lives
 * in the persistence state and is the same instance the adapter holds, so appending to it and
 * calling notifyDataSetChanged is all a refresh needs.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.wn.wnbase.adapters.AccountDealHistoryAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.Mode;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import merchant.billing.AccountBillingResponse;
import merchant.billing.BillingEntry;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.task.TaskController;

public class AccountCashHistoryActivity extends BaseActivity implements
		HttpCallback, OnRefreshListener2 {
	/**
	 * Balances are kept as the strings the server sent; accountID is the id sent with every query.
	 */
	protected static class CashHistoryState extends PersistenceState {
		private ArrayList<BillingEntry> cashHistoryList;
		private String account_balance_total;
		private String account_freeze_balance_total;
		private String accountID;
	}

	public CashHistoryState getState() {
		return (CashHistoryState) this.getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		CashHistoryState state = new CashHistoryState();
		state.cashHistoryList = new ArrayList<BillingEntry>();
		return state;
	}

	private PullToRefreshListView historyListView;
	private AccountDealHistoryAdapter historyAdapter;
	private TextView remainBalanceView;
	private CommonAccountManager historyManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_history_cash);

		this.setupActionBar();
		this.setTitle("");

		this.initViews();

		historyManager = new CommonAccountManager(new TaskController());
		// Test mode queries account "0" instead of the signed-in entity's id.
		if (WNBaseApplication.getInstance().isTestMode()) {
			getState().accountID = "0";
		} else {
			getState().accountID = ""
					+ AppState.getInstance().getEntity().getEntity_id();
		}

		loadHistory();
	}

	private void initViews() {
		historyListView = (PullToRefreshListView) findViewById(R.id.history_cashList);
		historyListView.setMode(Mode.BOTH);
		historyListView.setOnRefreshListener(this);

		historyAdapter = new AccountDealHistoryAdapter(this,
				getState().cashHistoryList);
		historyListView.setAdapter(historyAdapter);

		remainBalanceView = (TextView) findViewById(R.id.account_cash_remain);
	}

	private void loadHistory() {
		// The offset equals the rows already loaded: after 20 rows, for example, the next query
		// starts at 20.
		historyManager.queryCashRecord(getState().cashHistoryList.size(),
				getState().accountID, new WeakReference<HttpCallback>(this));
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Clearing first makes the next offset zero, so pull-down reloads from the start.
		getState().cashHistoryList.clear();
		historyAdapter.notifyDataSetChanged();

		loadHistory();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pull-up keeps the rows and asks for the ones that follow them.
		loadHistory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didConsume = true;

		if (item.getItemId() == R.id.action_cash) {
			Intent newIntent = new Intent(this, WeneberCashActivity.class);
			newIntent.putExtra("isCash", true);
			startActivityForResult(newIntent, 4008);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			// Unconsumed items return false so that other handlers may take them.
			didConsume = false;
		}

		return didConsume;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cash, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart(String tag) {
	}

	@Override
	public void onResult(String tag, Boolean success, String message,
			Object data) {
		// The refresh indicator is stopped on every outcome, success or not.
		historyListView.onRefreshComplete();
		if (!success) {
			// A null or empty message shows an empty toast.
			showToast((TextUtils.isEmpty(message)) ? "" : message);
		} else {
			AccountBillingResponse response = (AccountBillingResponse) data;
			getState().account_balance_total = response.account_balance_total;
			getState().account_freeze_balance_total = response.account_freeze_balance_total;

			// The balance string goes through BigDecimal to a double and is shown with two
			// decimals: "12.5" shows as "12.50", and "0" as "0.00".
			DecimalFormat decimalFormat = new DecimalFormat("#0.00");
			double total = new BigDecimal(getState().account_balance_total)
					.doubleValue();
			remainBalanceView.setText(decimalFormat.format(total));

			// Empty or missing billings leave the list as it is, so paging simply ends without
			// clearing rows.
			if (response.trade_billings != null
					&& response.trade_billings.length > 0) {
				Collections.addAll(getState().cashHistoryList,
						response.trade_billings);
				historyAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onFailure(String tag, int code) {
		// Failures only stop the indicator; no message is shown.
		historyListView.onRefreshComplete();
	}
}
