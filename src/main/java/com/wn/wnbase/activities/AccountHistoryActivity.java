/*
 * Shows the account's two totals and links to the detailed pay and cash history screens. Totals
 * are queried through CommonAccountManager on every resume, with this activity as a weakly
 * referenced HttpCallback. onStart shows a loading overlay, and onResult or onFailure clears it
 * and then fills the two totals or shows a toast.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;

import merchant.billing.AccountTotalsResponse;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.task.TaskController;

public class AccountHistoryActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private TextView weibiText;
    private RelativeLayout weibiContainer;
    private TextView cashText;
    private RelativeLayout cashContainer;

    private StateView stateView;
    private CommonAccountManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_account_history);
        setTitle("我的账户");

        initViews();
        requestManager = new CommonAccountManager(new TaskController());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Test mode always queries entity "0"; otherwise the entity id from AppState is turned
        // into a string by concatenation.
        String entity_id = WNBaseApplication.getInstance().isTestMode() ? "0" : AppState.getInstance().getEntity().getEntity_id() + "";
        requestManager.queryAccountDetail(entity_id, new WeakReference<HttpDataManager.HttpCallback>(AccountHistoryActivity.this));
    }

    private void initViews() {
        stateView = new StateView(this, ((RelativeLayout) findViewById(R.id.container)));
        weibiText = (TextView) findViewById(R.id.history_weibi);
        weibiContainer = (RelativeLayout) findViewById(R.id.rlayout_toWeibi);
        weibiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountHistoryActivity.this, AccountPayHistoryAcitivty.class);
                // The pay-history screen gets the current account id from AppState as the
                // "account_id" extra.
                intent.putExtra("account_id", AppState.getInstance().getAccountInfo().getAccountId());
                startActivity(intent);
            }
        });

        cashText = (TextView) findViewById(R.id.history_cash);
        cashContainer = (RelativeLayout) findViewById(R.id.rlayout_toCash);
        cashContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountHistoryActivity.this, AccountCashHistoryActivity.class));
            }
        });
    }

    @Override
    public void onStart(String requestType) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String requestType, Boolean isOk, String desc, Object value) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        if (!isOk) {
            // A null or empty server description falls back to a fixed failure message.
            showToast(TextUtils.isEmpty(desc) ? "获取账户信息失败" : desc);
        } else {
            // A successful value is cast to AccountTotalsResponse: the gold total fills the weibi
            // row and the balance total fills the cash row.
            AccountTotalsResponse data = (AccountTotalsResponse) value;
            weibiText.setText(data.account_gold_total);
            cashText.setText(data.account_balance_total);
        }
    }

    @Override
    public void onFailure(String text, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Unlike a rejected request, a transport failure shows a generic server-error text with
        // the numeric code.
        showToast(getString(R.string.server_error) + ", code:" + code);
    }
}
