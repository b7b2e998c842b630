/*
 * Lets the user enter a withdrawal amount, in RMB or gold depending on the "isCash" intent extra,
 * and checks it before moving to the next step. onCreateView builds the views and queries the
 * account balance. onResult stores the balances and fee rate in MoneyState and calls
 * setupWithdrawal, which shows either a zero-balance notice or the balance, the maximum amount and
 * a live fee preview. A text watcher keeps currentWithdrawals and commission_charge_value in step
 * with the input, and calcCommission supplies both the maximum and the preview fee. The next
 * button enforces the maximum and a minimum and converts at 10 gold per yuan, and saveAndReturn
 * hands the values to the activity for step 2.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AccountBalance;
import merchant.session.AppState;
import merchant.task.TaskController;

public class WeneberCashMoneyFragment extends BaseFragment
		implements
			HttpDataManager.HttpCallback {

	protected StateView stateView;

	private WeneberCashActivity cashActivity;

	private LinearLayout withdrawalsLayout, balanceLayout;
	private TextView balanceView, feeTipsView, counterFeeView, descriptionView,
			noGoldView;
	private TextView amountLabel, commissionLabel;
	private EditText amountInput;// 提现金额
	private Button nextButton;
	/**
	 * Set in onCreate to true exactly when the application is in test mode. It selects the
	 * customer tips, icon, flat fees and minimums instead of the merchant ones.
	 */
	private boolean isCustomer;
	/**
	 * Comes from the "isCash" intent extra: true means the amount is RMB, false means gold.
	 */
	private boolean isRmb;
	private ImageView appTypeIcon;

	public WeneberCashMoneyFragment() {
	}

	/**
	 * Balances keep the server's strings. maxWithdrawals is set once per balance result, while
	 * currentWithdrawals and commission_charge_value follow each edit of the amount field.
	 */
	protected static class MoneyState extends PersistentState {
		protected String balanceWeibi;
		protected String balanceRmb;
		protected double commission_charge_rate;// 佣金费率
		protected BigDecimal commission_charge_value;// 费率计算后的值
		protected BigDecimal maxWithdrawals;// 最大提款金额
		protected BigDecimal currentWithdrawals;// 当前提款金额

		protected double weneberMoney;// 微币提现人民币
		protected String weneberGold;// 微币提现微币
	}

	public MoneyState getState() {
		return (MoneyState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new MoneyState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isCustomer = WNBaseApplication.getInstance().isTestMode();
		isRmb = getActivity().getIntent().getBooleanExtra("isCash", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_wenebor_cash, container, false);

		balanceLayout = (LinearLayout) view
				.findViewById(R.id.layout_balance);
		withdrawalsLayout = (LinearLayout) view
				.findViewById(R.id.layout_withdrawals);

		RelativeLayout container_view = (RelativeLayout) view
				.findViewById(R.id.container);
		stateView = new StateView(getActivity(), container_view);
		stateView.setState(StateView.ViewState.STATE_NULL);
		balanceView = (TextView) view.findViewById(R.id.balance);
		feeTipsView = (TextView) view
				.findViewById(R.id.fee_tips);
		noGoldView = (TextView) view.findViewById(R.id.tv_NoGold);

		amountLabel = (TextView) view
				.findViewById(R.id.cash_amount);
		commissionLabel = (TextView) view
				.findViewById(R.id.cash_commissionfee);
		amountInput = (EditText) view
				.findViewById(R.id.withdrawals);
		counterFeeView = (TextView) view
				.findViewById(R.id.counter_fee);
		nextButton = (Button) view.findViewById(R.id.btn_next);
		descriptionView = (TextView) view
				.findViewById(R.id.present_description);

		appTypeIcon = (ImageView) view.findViewById(R.id.app_type);
		appTypeIcon.setImageResource(isCustomer
				? R.drawable.logo_yonghu
				: R.drawable.logo_shangjia);
		// In test mode entity id 0 is queried; otherwise the entity from AppState is used. The
		// reply reaches onResult under the tag "account_query_balance".
		CommonAccountManager accountManager = new CommonAccountManager(
				new TaskController());

		if (WNBaseApplication.getInstance().isTestMode()) {
			accountManager.queryBalance(0,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		} else {
			accountManager.queryBalance(AppState.getInstance()
					.getEntity().getEntity_id(),
					new WeakReference<HttpDataManager.HttpCallback>(this));

		}

		return view;
	}

	@Override
	public void onFailure(String tag, int code) {
		// Clears the loading state and shows the server_error string with the numeric code
		// appended.
		stateView.setState(StateView.ViewState.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:"
				+ code);
	}

	@Override
	public void onResult(String tag, Boolean success, String msg, Object data) {
		stateView.setState(StateView.ViewState.STATE_NULL);
		if (tag.equals("account_query_balance")) {
			// A failed balance query shows a toast and then closes the whole activity, using a
			// default message when the server sends none.
			if (!success) {
				String tips = TextUtils.isEmpty(msg) ? "获取账户余额失败" : msg;
				showToast(tips);
				getActivity().finish();
			} else {
				AccountBalance account_balance = (AccountBalance) data;
				getState().balanceWeibi = account_balance.account_gold_total;
				getState().balanceRmb = account_balance.account_balance_total;
				getState().commission_charge_rate = account_balance.commission_charge_rate;
				setupWithdrawal();
			}
		}
	}

	@Override
	public void onStart(String tag) {
		stateView.setState(StateView.ViewState.STATE_LOADING);
	}

	private void setupWithdrawal() {
		// 获取费率
		String rate = (getState().commission_charge_rate * 100 + "%");

		// Four tip strings, chosen by customer or merchant and by RMB or gold, each formatted with
		// the rate.
		String hint;
		if (isCustomer) {
			if (isRmb) {
				hint = getString(
						R.string.customer_rmb_withdrawal_tips,
						rate);
			} else {
				hint = getString(
						R.string.customer_weibi_withdrawal_tips,
						rate);
			}
		} else {
			if (isRmb) {
				hint = getString(
						R.string.merchant_rmb_withdrawal_tips,
						rate);
			} else {
				hint = getString(
						R.string.merchant_weibi_withdrawal_tips,
						rate);
			}
		}

		if (isRmb) {
			amountLabel.setText(getString(
					R.string.cash_amount,
					"(人民币)"));
			commissionLabel.setText(getString(
					R.string.cash_commissionfee,
					"(人民币)"));
		} else {
			amountLabel.setText(getString(
					R.string.cash_amount,
					"(微币)"));
			commissionLabel.setText(getString(
					R.string.cash_commissionfee,
					"(微币)"));
		}

		descriptionView.setText(hint);

		// A balance counts as empty only when its trimmed text is exactly "0"; then a notice
		// replaces the amount input and the next button. A balance such as "0.00" takes the last
		// branch and ends with a maximum of 0.
		if (!isRmb && getState().balanceWeibi.trim().equals("0")) {
			// 微币
			balanceLayout.setVisibility(View.GONE);
			withdrawalsLayout.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			noGoldView.setVisibility(View.VISIBLE);
			noGoldView.setText(Html
					.fromHtml("您当前的微币余额为"
							+ "<font color=\"#ff0000\">0</font>"
							+ "，无法提现！" + "<br>" + "您可以到" + "\""
							+ "<font color=\"#0000ff\">我要赚钱</font>" + "\""
							+ "的版块赚点外快哦！"));
		} else if (isRmb && getState().balanceRmb.trim().equals("0")) {
			// 人民币
			balanceLayout.setVisibility(View.GONE);
			withdrawalsLayout.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			noGoldView.setVisibility(View.VISIBLE);
			noGoldView.setText(Html
					.fromHtml("您当前的人民币余额为"
							+ "<font color=\"#ff0000\">0</font>"
							+ "，无法提现！" + "<br>" + "您可以到" + "\""
							+ "<font color=\"#0000ff\">我要赚钱</font>" + "\""
							+ "的版块赚点外快哦！"));
		} else {
			descriptionView.setVisibility(View.GONE);
			appTypeIcon.setVisibility(View.GONE);
			noGoldView.setVisibility(View.GONE);
			String curBalance = isRmb ? (getState().balanceRmb + " 元") : (getState().balanceWeibi + " 微币");
			balanceView.setText(curBalance);

			// The fee is taken on the whole balance and subtracted from it. A merchant gold
			// balance of 5000 at rate 0.01 gives a fee of 50.0 and a maximum of 4950.0. An RMB
			// customer balance of 50 pays the flat 1.5 and gets 48.5.
			BigDecimal curCommission = calcCommission(
					isRmb ? getState().balanceRmb : getState().balanceWeibi);

			StringBuilder max = new StringBuilder("当前可提现的最大金额为");
			if (isRmb) {
				getState().maxWithdrawals = new BigDecimal(
						getState().balanceRmb).subtract(curCommission);
			} else {
				getState().maxWithdrawals = new BigDecimal(
						getState().balanceWeibi).subtract(curCommission);
			}
			// A balance smaller than its own fee, such as 1 yuan against 1.5, would give a
			// negative maximum, so it is clamped to 0.
			if (getState().maxWithdrawals.compareTo(new BigDecimal(0)) == -1) {
				getState().maxWithdrawals = new BigDecimal(0);
			}
			// Starts at 0 so the next button has a value to compare even before anything is typed.
			getState().currentWithdrawals = new BigDecimal(0);

			max.append(isRmb
					? getState().maxWithdrawals.doubleValue() + "元"
					: getState().maxWithdrawals.doubleValue() + "微币");

			feeTipsView.setText(hint);

			amountInput.setHint(max.toString());
			amountInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// 最多保留一位小数，首位不能为0
					if (s.toString().contains(".")) {
						// More than one digit after the point is cut to one, so "12.34" becomes
						// "12.3". The setText call fires this watcher again with the shortened
						// text.
						if (s.length() - 1 - s.toString().indexOf(".") > 1) {
							s = s.toString().subSequence(0,
									s.toString().indexOf(".") + 2);
							amountInput.setText(s);
							amountInput.setSelection(s.length());
						}
					}
					// A lone "." becomes "0.", with the cursor placed after it.
					if (s.toString().trim().substring(0).equals(".")) {
						s = "0" + s;
						amountInput.setText(s);
						amountInput.setSelection(2);
					} else if (s.toString().startsWith("0")
							&& s.toString().trim().length() > 1) {
						// A leading zero not followed by a point is cut back to "0", so "05"
						// becomes "0".
						if (!s.toString().substring(1, 2).equals(".")) {
							amountInput.setText(s.subSequence(0, 1));
							amountInput.setSelection(1);
							return;
						}

					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					// Each non-empty edit recomputes the fee on the typed amount, rounded half-up
					// to two places, and stores both values. An RMB merchant typing 200 at rate
					// 0.01 sees "2.0 元".
					if (!TextUtils.isEmpty(s)) {

						// Text starting with "." is rewritten to "0." instead of being priced, and
						// the watcher then runs again on the new text.
						if (s.toString().startsWith(".")) {
							amountInput.setText("0.");
							amountInput.setSelection(2);
						} else {
							BigDecimal money = calcCommission(s.toString())
									.setScale(2, BigDecimal.ROUND_HALF_UP);

							String fee = isRmb ? (money.doubleValue() + " 元") : (money.doubleValue() + " 微币");

							counterFeeView.setText(fee);

							getState().commission_charge_value = money;// 费率计算后的值
							getState().currentWithdrawals = new BigDecimal(
									s.toString());
						}
					} else {
						// Clearing the input resets both the amount and the fee to 0.
						String fee = isRmb ? ("0元") : ("0微币");
						counterFeeView.setText(fee);
						getState().currentWithdrawals = new BigDecimal(0);
						getState().commission_charge_value = new BigDecimal(0);
					}
				}
			});
			counterFeeView.setText(isRmb ? "0人民币" : "0微币");
		}

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 限制提现额度
				if (getState().currentWithdrawals
						.compareTo(getState().maxWithdrawals) == 1) {
					showToast("余额不足,无法提现");
					return;
				} else {
					// Minimums are 10 yuan or 100 gold for customers, and 100 yuan or 1000 gold
					// for merchants. An amount equal to the minimum passes.
					if (isCustomer) {
						int customer_start_money = 100;
						if (getState().currentWithdrawals.compareTo(new BigDecimal(isRmb
								? 10
								: customer_start_money)) == -1) {
							showToast("提现金额不少于" + (isRmb ? "10元" : "100微币"));
							return;
						}
					} else {
						int merchat_start_money = 1000;
						if (getState().currentWithdrawals.compareTo(new BigDecimal(isRmb
								? 100
								: merchat_start_money)) == -1) {
							showToast("提现金额不少于" + (isRmb ? "100元" : "1000微币"));
							return;
						}
					}
				}

				// RMB is multiplied by 10.0 to get gold, so 150 yuan gives "1500.0". Gold is
				// divided by 10 to get RMB, so 1000 gold gives 100.0.
				if (isRmb) {
					getState().weneberMoney = getState().currentWithdrawals
							.doubleValue();
					BigDecimal goldPerYuan = new BigDecimal(10);
					goldPerYuan = goldPerYuan.setScale(1, BigDecimal.ROUND_UP);

					getState().weneberGold = getState().currentWithdrawals
							.multiply(goldPerYuan).toString();

				} else {
					getState().weneberMoney = getState().currentWithdrawals
							.divide(new BigDecimal(10)).doubleValue();
					getState().weneberGold = getState().currentWithdrawals
							.toString();
				}
				saveAndReturn();

			}
		});

	}

	/**
	 * 计算手续费
	 */
	private BigDecimal calcCommission(String money) {

		BigDecimal curCommission;
		// Null or blank text costs no fee.
		if (money == null || money.trim().equals("")) {
			curCommission = new BigDecimal(0);
		} else {
			BigDecimal total_amount = new BigDecimal(money);
			if (isRmb) {
				// From 100 RMB up, the fee is amount times rate, left unrounded here; below that
				// it is a flat 1.5 (customer) or 1 (merchant).
				if (total_amount.doubleValue() >= 100)
					curCommission = total_amount
							.multiply(BigDecimal.valueOf(getState().commission_charge_rate));
				else {
					// new BigDecimal(1.5) is exact, because 1.5 has an exact binary form.
					curCommission = isCustomer
							? new BigDecimal(1.5)
							: new BigDecimal(1);
				}

			} else {
				// From 1000 gold up, the fee is rounded up to one decimal, so 1234 at
				// 0.01 gives 12.34, which becomes 12.4. Below that it is a flat 15 or 10.
				if (total_amount.doubleValue() >= 1000)
					curCommission = total_amount
							.multiply(BigDecimal.valueOf(getState().commission_charge_rate))
							.setScale(1, BigDecimal.ROUND_UP);
				else {
					curCommission = isCustomer
							? new BigDecimal(15)
							: new BigDecimal(10);
				}
			}

		}
		return curCommission;

	}

	/**
	 * Must be set, or saveAndReturn does nothing.
	 */
	public void setActivity(WeneberCashActivity activity) {
		this.cashActivity = activity;
	}

	/**
	 * Passes the values as strings under the keys that buildRequest in
	 * WeneberCashCompletedFragment reads, then asks the activity to show step 2. The commission
	 * sent is the one computed at the last edit of the amount field.
	 */
	private void saveAndReturn() {
		if (cashActivity != null) {
			cashActivity.putArgument("key_weneber_cash_rmb",
					getState().weneberMoney + "");
			cashActivity.putArgument("key_weneber_cash_gold",
					getState().weneberGold + "");
			cashActivity.putArgument("key_balance_rmb", getState().balanceRmb + "");
			cashActivity.putArgument("key_balance_gold",
					getState().balanceWeibi + "");
			cashActivity.putArgument("key_commission_value",
					getState().commission_charge_value + "");
			cashActivity.showStep(2);
		}
	}

}
