/*
 * Shows an account's coin billing history in a pull-to-refresh list, with the current balance
 * above it, loading pages through CommonAccountManager.queryCoinRecord. A pull-down clears the
 * rows and asks from offset 0. The first load and each pull-up ask from the current row count, so
 * each successful response appends to coinHistoryList in the persisted state. The HttpCallback
 * methods drive the StateView: onStart marks it loading, which blocks new queries, and onResult or
 * onFailure resets it and ends the refresh animation. onStop cancels pending requests, and a
 * successful deposit clears and reloads the list.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.adapters.AccountDealHistoryAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import merchant.billing.AccountBillingResponse;
import merchant.billing.BillingEntry;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;

public class AccountPayHistoryAcitivty extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2{
    private PullToRefreshListView historyListView;
    protected StateView stateView;
    private TextView coinRemainText;
    private CommonAccountManager historyManager;
    private AccountDealHistoryAdapter historyAdapter;

    @Override//PullToRefreshListView
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // STATE_LOADING is set in onStart and cleared in onResult or onFailure. Checking it
        // keeps a second query from starting while one is in flight.
        if (stateView.getState() != StateView.ViewState.STATE_LOADING) {
            // In test mode the query goes out with entity ID 0; otherwise the ID comes from the
            // session entity.
            int entityID = 0;
            if(!WNBaseApplication.getInstance().isTestMode()) {
                entityID = AppState.getInstance().getEntity().getEntity_id();
            }
            // The rows are cleared before the offset-0 query so the response refills the list
            // instead of appending after stale rows, and the adapter is told at once so the old
            // rows disappear during the load.
            if(getViewState().coinHistoryList != null) {
                getViewState().coinHistoryList.clear();
                historyAdapter.notifyDataSetChanged();
            }
            historyManager.queryCoinRecord(0, String.valueOf(entityID), new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override//PullToRefreshListView
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadBillings();
    }

    /**
     * Persisted through BaseActivity so the account ID, balance and loaded rows are kept when the
     * activity is recreated.
     */
    protected static class AccountPayHistoryState extends BaseActivity.PersistenceState {
        protected AccountPayHistoryState() {
        }
        private String accountID;
        private String account_balance_total;
        private String account_freeze_balance_total;

        /**
         * The same list object is handed to the adapter, so code changes it in place and then
         * calls notifyDataSetChanged.
         */
        protected ArrayList <BillingEntry> coinHistoryList;
    }

    public AccountPayHistoryState getViewState() {
        return (AccountPayHistoryState) (getPersistence());
    }

    @Override
    protected PersistenceState createPersistence() {
        AccountPayHistoryState state = new AccountPayHistoryState();
        // Created empty so the adapter and Collections.addAll in onResult never get null.
        state.coinHistoryList = new ArrayList<BillingEntry>();
        return state;
    }

    private void initViews() {
        coinRemainText = (TextView) findViewById(R.id.account_coin_remain);
        historyListView = (PullToRefreshListView)findViewById(RES_ID_COIN_HISTORY_LIST_VIEW);
        // BOTH turns on both gestures, which reach onPullDownToRefresh and onPullUpToRefresh
        // through the listener set on the next line.
        historyListView.setMode(PullToRefreshBase.Mode.BOTH);
        historyListView.setOnRefreshListener(this);
        historyAdapter= new AccountDealHistoryAdapter(this, getViewState().coinHistoryList);
        historyListView.setAdapter(historyAdapter);
        TextView  depositButton = (TextView)findViewById(R.id.deposit_button);
        depositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountPayHistoryAcitivty.this, DepositActivity.class);
                // A RESULT_OK for this request code clears and reloads the history in
                // onActivityResult; the withdraw request code below has no case there, so it
                // triggers no reload.
                startActivityForResult(intent, REQUEST_CODE_DEPOSIT);
            }
        });
        TextView withdrawButton = (TextView)findViewById(R.id.withdraw_button);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountPayHistoryAcitivty.this, WeneberCashActivity.class);
                startActivityForResult(intent, REQUEST_CODE_WITHDRAW);
            }
        });
    }

    /**
     * Pages by offset: with 20 rows loaded the query asks from 20, with a null list from 0, and
     * each result page is appended in onResult.
     */
    private void loadBillings(){
        if (stateView.getState() != StateView.ViewState.STATE_LOADING) {//加载数据要判断当前页面的状态
            int entityID = 0;
            if(!WNBaseApplication.getInstance().isTestMode()) {
                entityID = AppState.getInstance().getEntity().getEntity_id();
            }
            if(getViewState().coinHistoryList == null) {
                historyManager.queryCoinRecord(0, String.valueOf(entityID), new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                historyManager.queryCoinRecord(getViewState().coinHistoryList.size(), String.valueOf(entityID), new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_account_coin_history);
        setupActionBar();
        setTitle("微币账单");
        initViews();
        // account_id is read only on a fresh start; after recreation it comes from the persisted
        // state. A missing extra finishes the activity and returns before the manager and
        // StateView exist.
        if (bundle == null) {
            Intent intent = getIntent();
            if (intent == null || !intent.hasExtra("account_id")) {
                finish();
                return;
            } else {
                getViewState().accountID = intent.getStringExtra("account_id");
            }
        }
        // The manager and StateView must exist before loadBillings, which reads the StateView and
        // sends the query through the manager.
        historyManager = new CommonAccountManager(this.getLifecycleTracker());
        stateView = new StateView(this, (LinearLayout)findViewById(R.id.root_view));
        // After recreation with a saved list, no request is sent and the restored rows are shown
        // as they are.
        if(bundle == null || getViewState().coinHistoryList == null) {
            loadBillings();
        }
    }

    @Override
    public void onStart(String tag) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, final Boolean ok, String msg, final Object result) {
        // Loading is cleared for every action before the action check, which unblocks the next
        // pull.
        stateView.setState(StateView.ViewState.STATE_NULL);

        if(action.equalsIgnoreCase("account_coin_record"))
        {
            historyListView.onRefreshComplete();          //结束下拉刷新或上拉加载的状态

            // A server message is preferred; the generic coin_detail_failure text is used only
            // when msg is null.
            if(!ok) {
                if(msg != null){
                    showToast(msg);
                }
                else
                {
                    showToast(getString(R.string.coin_detail_failure));
                }
            }
            else {
                AccountBillingResponse response = (AccountBillingResponse)(result);
                getViewState().account_balance_total = response.account_balance_total;
                // The balance string is reformatted to two decimals, for example "12.5" shows as
                // "12.50".
                coinRemainText.setText(formatBalance(getViewState().account_balance_total));

                // An empty or missing page leaves the list unchanged, so pulling up at the end
                // only ends the refresh.
                if(response.trade_billings != null && response.trade_billings.length > 0){
                    Collections.addAll(getViewState().coinHistoryList, response.trade_billings);
                    historyAdapter.notifyDataSetChanged();
                }


            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        if(action.equalsIgnoreCase("account_coin_record")){
            historyListView.onRefreshComplete();
        }
        // The toast carries the HTTP-level code, for example the server_error text followed by ",
        // code:500".
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    public void onStop() {
        // The null check covers the path where onCreate finished early before creating the
        // manager.
        if(historyManager != null){
            historyManager.cancelAll();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_DEPOSIT:
                    // Clearing first makes loadBillings ask from offset 0, so the history and
                    // balance come back fresh after the deposit.
                    getViewState().coinHistoryList.clear();
                    historyAdapter.notifyDataSetChanged();
                    loadBillings();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * "#0.00" keeps at least one integer digit and exactly two decimals, so "0.5" gives "0.50" and
     * "3" gives "3.00"; the value passes through double, and DecimalFormat rounds half-even by
     * default.
     */
    private String formatBalance(String value) {
        DecimalFormat df = new DecimalFormat("#0.00");
        BigDecimal number = new BigDecimal(value);
        double doubleNumber = number.doubleValue();
        return df.format(doubleNumber);
    }
    private static final int REQUEST_CODE_DEPOSIT = 4005;
    private static final int REQUEST_CODE_WITHDRAW = 4006;

    /**
     * Alias for the list view ID, used when initViews looks up the list.
     */
    private static final int RES_ID_COIN_HISTORY_LIST_VIEW = R.id.coin_history_list_view;
}
