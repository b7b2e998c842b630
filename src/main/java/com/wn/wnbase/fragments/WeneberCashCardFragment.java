/*
 * Collects bank card details: account holder, bank, city and card number. onCreate requests the
 * bank list, and onResult appends the returned banks to the persistent state, where the bank
 * picker dialog reads them. The host activity, set through setActivity, handles city selection,
 * and setCity fills the city field. Pressing next validates the four fields, stores them with the
 * selected bank code in state and as activity arguments, and switches the activity to step 3.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.wn.merchant.R;
import merchant.session.Bank;
import merchant.session.BankListResponse;

public class WeneberCashCardFragment extends BaseFragment implements HttpDataManager.HttpCallback {
	private EditText userNameEdit;
	private EditText cityEdit;
	private EditText bankDetailEdit;
	private EditText cardNoEdit;
	private Button nextButton;
	/**
	 * Host activity. It must be set before the city field gains focus or is clicked, because both
	 * of those listeners call it directly.
	 */
	private WeneberCashActivity cashActivity;
	
	public void setActivity(WeneberCashActivity cashActivity) {
		this.cashActivity = cashActivity;
	}
	
	/**
	 * Keeps the entered values, the chosen bank code and the loaded banks in the base class's
	 * persistent state.
	 */
	protected static class CashCardState extends PersistentState {
		protected String userName;
		protected String city;
		protected String bankName;
		protected String bankCode;
		protected String cardNo;
		
		protected List<Bank> bankList;
	}
	
	public CashCardState getState() {
		return (CashCardState) getPersistentState();
	}
	
	@Override
	protected PersistentState createPersistentState() {
		CashCardState state = new CashCardState();
		// The list starts non-null so onResult can append to it directly.
		state.bankList = new ArrayList<>();
		return state;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The callback is passed as a weak reference, and the manager is created with this
		// fragment's lifecycle helper.
		new CommonAccountManager(getLifecycleHelper()).queryBankList(new WeakReference<HttpDataManager.HttpCallback>(this));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wenebor_cash_card, container, false);
		userNameEdit = (EditText) view.findViewById(R.id.ed_cash_user_name);
		cityEdit = (EditText) view.findViewById(R.id.ed_cash_card_city);
		cardNoEdit = (EditText) view.findViewById(R.id.ed_cash_card_no);
		bankDetailEdit = (EditText) view.findViewById(R.id.ed_cash_bank_detail);
		nextButton = (Button) view.findViewById(R.id.btn_cash_next);
		
		userNameEdit.requestFocus();
		focusInput(userNameEdit);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					saveCardInfo();
				}
			}
		});
		// The city is not typed into this field. Gaining focus or being clicked both call the host
		// activity's city selection.
		cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cashActivity.openCitySelection();
				}
			}
		});
		cityEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cashActivity.openCitySelection();
			}
		});
		bankDetailEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBankListDialog();
			}
		});
		return view;
	}
	
	private boolean validateInput() {
		int errorStringResId = -1;
		boolean validated = false;
		// do-while(false) acts as a breakable block. Checks run in the order name, bank, card
		// number, city, and the first empty field sets its message and stops the checks. For
		// example, a filled name with a blank bank shows invalid_bank_name and returns false. Text
		// made only of whitespace counts as empty.
		do {
			if (userNameEdit.getText() == null
					|| userNameEdit.getText().toString().trim().equals("")) {
				errorStringResId = R.string.invalid_card_user;
				break;
			}
			if (bankDetailEdit.getText() == null
					||bankDetailEdit.getText().toString().trim().equals("")) {
				errorStringResId = R.string.invalid_bank_name;
				break;
			}
			if (cardNoEdit.getText() == null
					||cardNoEdit.getText().toString().trim().equals("")) {
				errorStringResId = R.string.invalid_rule_card;
				break;
			}
			if (cityEdit.getText() == null
					|| cityEdit.getText().toString().trim().equals("")) {
				errorStringResId = R.string.invalid_city_name;
				break;
			}
			validated = true;
		} while (false);
		
		if (errorStringResId != -1) {
			showToastWithDuration(getString(errorStringResId), Toast.LENGTH_SHORT);
		}
		return validated;
	}
	
	private void saveCardInfo() {
		// bankName is taken from the visible text. bankCode is set only by a dialog selection and
		// stays null if no bank was picked.
		getState().userName = readText(userNameEdit);
		getState().city = readText(cityEdit);
		getState().cardNo = readText(cardNoEdit);
		getState().bankName = readText(bankDetailEdit);
		
		// Without a host activity the values are saved to state only, and the step does not
		// advance.
		if (cashActivity != null) {
			cashActivity.putArgument("key_card_user", getState().userName);
			cashActivity.putArgument("key_card_city", getState().city);
			cashActivity.putArgument("key_card_no", getState().cardNo);
			cashActivity.putArgument("key_card_bank_name", getState().bankName);
			cashActivity.putArgument("key_card_bank_code", getState().bankCode);
			cashActivity.showStep(3);
		}
	}
	
	/**
	 * Fills the city field, then moves focus to the card number field.
	 */
	public void setCity(String city) {
		cityEdit.setText(city);
		cardNoEdit.requestFocus();
		focusInput(cardNoEdit);
	}
	
	private String readText(EditText editor) {
		return editor.getText().toString().trim();
	}

	@Override
	public void onStart(String action) {
	}
	
	@Override
	public void onResult(String action, Boolean success, String message,
			Object result) {
		// Only the bank list response is handled, and its action name is compared without regard
		// to case. On failure the server message is shown, or a fixed fallback text when that
		// message is empty. On success the banks are appended, so a null or empty array leaves the
		// list unchanged.
		if (action.equalsIgnoreCase("query_bank_list")) {
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "获取银行列表失败" : message);
			} else {
				BankListResponse response = (BankListResponse) result;
				if (response.banks != null && response.banks.length > 0) {
					Collections.addAll(getState().bankList, response.banks);
				}
			}
		}
	}

	@Override
	public void onFailure(String action, int code) {
	}
	
	private void showBankListDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.window_bank_list, null);
		ListView bankListView = (ListView) view.findViewById(R.id.bank_list);
		bankListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// A null list is treated as empty, so the dialog then shows no rows.
				return getState().bankList == null ? 0 : getState().bankList.size();
			}
			@Override
			public Object getItem(int position) {
				return getBank(position);
			}
			public Bank getBank(int position) {
				return getState().bankList.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows reuse convertView when one is given, and only the name label is set again
				// for each position.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_bank, null);
				}
				TextView bankName = (TextView) convertView.findViewById(R.id.bankName);
				bankName.setText(getBank(position).getName());
				return convertView;
			}
		});
		bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bank bank = getState().bankList.get(position);
				// A selection stores both the code and the name in state and shows the name in the
				// field, then closes the dialog.
				getState().bankCode = bank.getCode();
				getState().bankName = bank.getName();
				bankDetailEdit.setText(bank.getName());
				dialog.dismiss();
			}
		});
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog size is a fraction of the screen. On a 1080×1920 display it is 864 wide and
        // 1440 tall. Integer math multiplies first, so 1080*4/5 gives 864 instead of 1080*0.
        lp.width = metrics.widthPixels * 4 / 5;
        lp.height = metrics.heightPixels * 3 / 4;
        window.setAttributes(lp);
        dialog.show();
	}
}
