/*
 * Submits a cash-withdrawal request built from the fragment arguments, then shows the outcome. On
 * first creation, onCreate calls requestCash, and buildRequest copies the amounts, balances, fee
 * and card details into CashCompletedState and into a CashRecord. CommonAccountManager sends that
 * record with this fragment as a weakly held callback. The request can start before onCreateView
 * runs, so each callback checks stateView for null. On a successful "submit_cash" result, onResult
 * shows the summary pane and writes a summary computed from the saved state; the button then opens
 * the payment history screen.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import merchant.billing.CashRecord;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;

public class WeneberCashCompletedFragment extends BaseFragment
		implements
			HttpDataManager.HttpCallback {

	private CommonAccountManager cashManager;
	private WeneberCashActivity cashActivity;
	protected StateView stateView;
	private Button submitButton;
	private LinearLayout summaryPane;
	private TextView summaryText;

	/**
	 * Keeps the request inputs as the strings read from the arguments. onResult reuses them after
	 * the response for the summary arithmetic, so the amount, balance and fee fields must hold
	 * numeric text for BigDecimal and Double parsing.
	 */
	protected static class CashCompletedState extends PersistentState {

		protected String rmb_balance, gold_balance, commission_value;
		protected String gold_amount;// 提现微币
		protected String rmb_amount;// 提现人民币
		protected String card_user;// 开户人
		protected String card_city;// 开户城市
		protected String card_bank;// 银行
		protected String card_bank_code;// 银行代码
		protected String card_number;// 银行卡号
		protected String password;// 二级密码

		protected int business_type;// 业务类型 1微币提现 2人民币提现
		protected int cash_status;// 提现状态，提交时为0
	}
	
	/**
	 * Must be called before the view is created: onCreateView passes this activity to StateView,
	 * onResult calls setFinished on it without a null check, and openPayHistory relies on it.
	 */
	public void setActivity(WeneberCashActivity activity) {
		this.cashActivity = activity;
	}

	public CashCompletedState getState() {
		return (CashCompletedState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new CashCompletedState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Submits only on first creation, when there is input to build from. The request goes out
		// from onCreate, before the view exists, so stateView may still be null at this point.
		if (savedInstanceState == null && getArguments() != null)
			requestCash();

	}

	/**
	 * 调用提现接口
	 */
	private void requestCash() {
		// Created lazily on the first request and kept, tied to the fragment's lifecycle helper.
		if (cashManager == null)
			cashManager = new CommonAccountManager(getLifecycleHelper());
		CashRecord cashRecord = buildRequest(getArguments());

		if (stateView != null
				&& stateView.getState() != StateView.ViewState.STATE_LOADING) {
			cashManager.submitCash(cashRecord,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		} else {
			cashManager.submitCash(cashRecord,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	private CashRecord buildRequest(Bundle argument) {

		getState().rmb_balance = argument.getString("key_balance_rmb");
		getState().gold_balance = argument.getString("key_balance_gold");
		getState().commission_value = argument.getString("key_commission_value");

		getState().gold_amount = argument.getString("key_weneber_cash_gold");
		getState().rmb_amount = argument.getString("key_weneber_cash_rmb");
		getState().card_user = argument.getString("key_card_user");
		getState().card_city = argument.getString("key_card_city");
		getState().card_number = argument.getString("key_card_no");
		getState().card_bank = argument.getString("key_card_bank_name");
		getState().card_bank_code = argument.getString("key_card_bank_code");

		// The "isCash" intent extra picks the business type: true gives 2 (RMB withdrawal), while
		// absent or false gives 1 (gold withdrawal). onResult later switches on this value to
		// choose the summary.
		boolean isCustom = getActivity().getIntent().getBooleanExtra("isCash",
				false);
		// 是否是人民币提现
		if (isCustom) {
			// 人民币
			getState().business_type = 2;
		} else {
			// 微币
			getState().business_type = 1;
		}
		getState().cash_status = 0;
		getState().password = argument.getString("key_password");

		CashRecord cashRecord = new CashRecord();
		cashRecord.setBusiness_type(String.valueOf(getState().business_type));
		cashRecord.setCard_bank(getState().card_bank);
		cashRecord.setCard_city(getState().card_city);
		cashRecord.setCard_number(getState().card_number);
		cashRecord.setCard_user(getState().card_user);
		cashRecord.setCash_status(String.valueOf(getState().cash_status));
		cashRecord.setCheck_password(getState().password);
		cashRecord.setGold_amount(getState().gold_amount);
		cashRecord.setRmb_amount(getState().rmb_amount);
		cashRecord.setCard_bank_code(getState().card_bank_code);
		// Test mode sends entity id "0"; otherwise the id comes from the AppState entity, which
		// must already be loaded.
		if (WNBaseApplication.getInstance().isTestMode()) {
			cashRecord.setEntity_id("0");
		} else {
			cashRecord.setEntity_id(String.valueOf(AppState.getInstance()
					.getEntity().getEntity_id()));
		}

		return cashRecord;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_wenebor_cash_completed,
				container, false);

		LinearLayout container_view = (LinearLayout) view
				.findViewById(R.id.content_view);
		// From here on a request in flight can show a loading state; before this line every
		// callback skips the indicator.
		stateView = new StateView(cashActivity, container_view);

		submitButton = (Button) view
				.findViewById(R.id.btn_cash_completed);

		summaryPane = (LinearLayout) view
				.findViewById(R.id.pane_cash_completed);
		// The summary pane and its text stay hidden until a submit succeeds.
		summaryPane.setVisibility(View.GONE);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPayHistory();
			}
		});

		summaryText = (TextView) view
				.findViewById(R.id.cash_summary);
		summaryText.setVisibility(View.GONE);
		return view;
	}

	/**
	 * 提现记录查询
	 */
	private void openPayHistory() {
		// Does nothing if setActivity was never called. Otherwise it opens the payment history and
		// finishes the cash activity.
		if (cashActivity != null) {
			Intent intent = new Intent(cashActivity, AccountPayHistoryAcitivty.class);
			startActivity(intent);
			cashActivity.finish();
		}
	}

	@Override
	public void onFailure(String tag, int code) {
		// A transport failure only clears the loading indicator; no message is shown.
		if(stateView != null)
			stateView.setState(StateView.ViewState.STATE_NULL);

	}

	@Override
	public void onResult(String tag, Boolean success, String msg, Object data) {
		// Ignores responses that arrive after the fragment is detached, since the code below
		// touches views, resources and the activity.
		if (!isAttached())
			return;
		if (stateView != null)
			stateView.setState(StateView.ViewState.STATE_NULL);

		// Responses under any other tag are ignored.
		if (tag.equalsIgnoreCase("submit_cash")) {
			if (success) {
				cashActivity.setFinished();
				summaryPane.setVisibility(View.VISIBLE);
				summaryText.setVisibility(View.VISIBLE);

				switch (getState().business_type) {
					case 1 : {// 微币提现
						// Gold converts to RMB at 10 gold per yuan, rounded half-up to two places:
						// 1234 gold gives 123.40, shown as 123.4.
						Double retRMB = new BigDecimal(getState().gold_amount)
								.divide(new BigDecimal(10), 2,
										BigDecimal.ROUND_HALF_UP)
								.doubleValue();// 提交人民币金额
						// Summed as doubles, so amount "1000" and fee "15" print as 1015.0.
						Double totalgold = Double.valueOf(getState().gold_amount)
								+ Double.valueOf(getState().commission_value);

						Double retGold = Double.valueOf(getState().gold_balance)
								- totalgold.doubleValue();
						// The shown balance comes from this BigDecimal path, which replaces the
						// double result above. Balance 2000, amount 1000 and fee 15 give 985,
						// scaled to 985.0.
						BigDecimal bigDecimal = new BigDecimal(getState().gold_balance)
								.subtract(new BigDecimal(getState().gold_amount))
								.subtract(new BigDecimal(getState().commission_value));
						bigDecimal = bigDecimal.setScale(1,BigDecimal.ROUND_UP);
						retGold = Double.parseDouble(bigDecimal.toString());
						
						String summary = "此次提现金额：" + getState().gold_amount + "微币，"
								+ "手续费：" + getState().commission_value + "微币，"
								+ "共" + totalgold + "微币" + "已申请提现，提现成功后" + "将转成人民币"
								+ retRMB + "元转入您的银行账号" + "，目前账户余额为" + retGold
								+ "微币。";

						summaryText.setText(summary);
						break;
					}
					case 2 : {// 人民币提现
						// Amount plus fee, rounded half-up to cents: 100 plus 1.5 gives 101.5.
						Double totalRMB = Double.valueOf(getState().rmb_amount)
								+ Double.valueOf(getState().commission_value);

						totalRMB = new BigDecimal(totalRMB).setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();

						Double retRMB = Double.valueOf(getState().rmb_balance)
								- totalRMB;

					    BigDecimal decimalRMB = new BigDecimal(retRMB);
						// A balance of 500 minus a total of 101.5 shows 398.5.
						decimalRMB = decimalRMB.setScale(2, BigDecimal.ROUND_HALF_UP);

						String summary = "此次提现金额：" + getState().rmb_amount
								+ "元，手续费：" + getState().commission_value + "元，"
								+ "共" + totalRMB + "元已申请提现，提现成功后将转入您的" + "银行账号"
								+ "，目前账户余额为" + +Double.parseDouble(decimalRMB.toString())
								+ "元。";

						summaryText.setText(summary);
						break;
					}
				}
			} else {
				// Prefers the server's message and falls back to the cash_submit_failure string
				// when there is none.
				if (msg != null) {
					showToast(msg);
				} else {
					showToast(getString(R.string.cash_submit_failure));
				}
			}
		}
	}

	@Override
	public void onStart(String tag) {
		// Skipped when detached, or when the request started from onCreate before the view
		// existed.
		if (isAttached() && stateView != null) {
			stateView.setState(StateView.ViewState.STATE_LOADING);
		}
	}

}
