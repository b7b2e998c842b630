/*
 * Edits a merchant entity's phone number, description, business hours and home-delivery settings
 * in a form. newInstance puts the entity into the arguments, and onCreate moves it into the
 * persistent state on first creation. bindViews then fills the views from that state and wires the
 * listeners. The delivery toggle writes its flag into the entity as soon as it changes, but the
 * text fields are copied back only when collectFormData is called. getEntityInfo hands out that
 * same entity object, so both kinds of change show through it.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.merchant.R;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.util.InputLimiter;
import com.wn.wnbase.util.StringUtils;

import merchant.catalog2.MerchantEntity2;

public class MerchantSetupShopDetailInfoFragment extends BaseFragment {

	private EditText phoneInput;
	private TextView introCountLabel;
	private TextWatcher introWatcher;
	private TextWatcher hoursWatcher;
	private EditText introInput;
	private TextView hoursCountLabel;
	private EditText hoursInput;
	private ActionBar actionBar;
	private ToggleButton doorToggle;
	private EditText deliveryChargeInput;
	private EditText freeDeliveryAmountInput;
	private LinearLayout homeDeliveryLayout;
	private EditText deliveryRangeInput;

	/**
	 * The entity travels as a Serializable under the "entityInfo" key, which onCreate reads back
	 * with the same key, so the two keys must stay in step.
	 */
	public static MerchantSetupShopDetailInfoFragment newInstance(
			MerchantEntity2 entityInfo) {
		MerchantSetupShopDetailInfoFragment f = new MerchantSetupShopDetailInfoFragment();

		Bundle args = new Bundle();
		args.putSerializable("entityInfo", entityInfo);
		f.setArguments(args);

		return f;
	}

	public ShopDetailInfoState getState() {
		return (ShopDetailInfoState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new ShopDetailInfoState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read only on first creation; after recreation the entity is expected to
		// come back through the persistent state. bindViews dereferences mEntityInfo, so the
		// fragment must be built through newInstance.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				Bundle args = getArguments();
				MerchantEntity2 entityInfo = (MerchantEntity2) args
						.getSerializable("entityInfo");
				getState().mEntityInfo = entityInfo;
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from stacking a second copy of the menu
		// items.
		menu.clear();
		getActivity().getMenuInflater().inflate(
				R.menu.merchant_register_business, menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_merchant_setup_shop_detail_info, container, false);
		bindViews(v);
		actionBar = activity.getSupportActionBar();
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		return v;
	}

	/**
	 * Each text field is filled only when its entity value is non-empty, so an empty value leaves
	 * whatever the layout provides.
	 */
	private void bindViews(View v) {
		phoneInput = (EditText) v.findViewById(R.id.phone_number_input);
		InputLimiter.setMaxLength(phoneInput, 20);
		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_phone_no())) {
			phoneInput.setText(getState().mEntityInfo.getEntity_phone_no());
		}

		introInput = (EditText) v.findViewById(R.id.business_intro_fill);
		introCountLabel = (TextView) v
				.findViewById(R.id.business_intro_fill_char_count);
		// The label is set once for the still-empty field. The watcher from setupIntroLimit must
		// be attached before setText, so that loading a saved description re-runs
		// updateIntroCount. With the steps swapped, a pre-filled field would still show 200.
		updateIntroCount();
		setupIntroLimit();
		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_desc())) {
			introInput.setText(getState().mEntityInfo.getEntity_desc());
		}

		hoursInput = (EditText) v.findViewById(R.id.business_hour_input);
		hoursCountLabel = (TextView) v
				.findViewById(R.id.business_hours_fill_char_count);
		updateHoursCount();
		setupHoursLimit();
		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_hours())) {
			hoursInput.setText(getState().mEntityInfo.getEntity_hours());
		}
		//送货上门
		doorToggle = (ToggleButton) v.findViewById(R.id.the_door_toggleButton);
		deliveryChargeInput = (EditText) v.findViewById(R.id.destribution_charge);
		deliveryRangeInput = (EditText) v.findViewById(R.id.distribution_range);
		freeDeliveryAmountInput = (EditText) v.findViewById(R.id.free_distribution_amount);
		homeDeliveryLayout = (LinearLayout) v.findViewById(R.id.home_delivery);
		// Only the value 1 turns the toggle on; 0 or any other value leaves it off and hides the
		// delivery section.
		doorToggle.setChecked(getState().mEntityInfo.getEntity_is_service() == 1 ? true : false);
		homeDeliveryLayout.setVisibility(doorToggle.isChecked() ? View.VISIBLE : View.GONE);
		deliveryChargeInput.setText(getState().mEntityInfo.getEntity_delivery_charge());
		freeDeliveryAmountInput.setText(getState().mEntityInfo.getEntity_delivery_charge_threshold());
		final String[] rangeOptions = this.getResources().getStringArray(
				R.array.action_findout_list);
		// An empty or null saved range falls back to the first entry of the range array, the same
		// default that collectFormData applies.
		if (TextUtils.isEmpty(getState().mEntityInfo.getEntity_delivery_range())){
			deliveryRangeInput.setText(rangeOptions[0]);
		}else{
			deliveryRangeInput.setText(getState().mEntityInfo.getEntity_delivery_range());
		}
		// The range is chosen from the dialog; each tap opens it again with the same options.
		deliveryRangeInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRangePicker("选择范围", rangeOptions, deliveryRangeInput);

			}
		});
		// The listener is attached after setChecked above, so restoring the saved flag does not
		// write back into the entity. Only later toggles set entity_is_service, to 1 or 0.
		doorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				homeDeliveryLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				getState().mEntityInfo.setEntity_is_service(isChecked ? 1 : 0);
			}
		});
		// Amount inputs: at most one decimal place, a leading "." becomes "0.", no leading zeros
		deliveryChargeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// With "1.23", the point is at index 1 and 4 - 1 - 1 = 2 exceeds 1, so the text
				// becomes subSequence(0, 3) = "1.2" and the cursor moves to its end.
				if(s.toString().contains(".")) {
					if(s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 2);
						deliveryChargeInput.setText(s);
						deliveryChargeInput.setSelection(s.length());
					}
				}
				// A lone "." becomes "0.", with the cursor placed after the point at index 2.
				if(s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					deliveryChargeInput.setText(s);
					deliveryChargeInput.setSelection(2);
				}

				// "05" is cut back to "0", while "0.5" passes. Each setText in this watcher
				// re-enters it with the corrected text, which then passes all three checks
				// unchanged.
				if(s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if(!s.toString().substring(1, 2).equals(".")) {
						deliveryChargeInput.setText(s.subSequence(0, 1));
						deliveryChargeInput.setSelection(1);
						return;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		freeDeliveryAmountInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// The delivery charge rules applied to the free-delivery threshold: "0.99" is cut
				// to "0.9", "." becomes "0." and "007" becomes "0".
				if(s.toString().contains(".")) {
					if(s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 2);
						freeDeliveryAmountInput.setText(s);
						freeDeliveryAmountInput.setSelection(s.length());
					}
				}
				if(s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					freeDeliveryAmountInput.setText(s);
					freeDeliveryAmountInput.setSelection(2);
				}

				if(s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if(!s.toString().substring(1, 2).equals(".")) {
						freeDeliveryAmountInput.setText(s.subSequence(0, 1));
						freeDeliveryAmountInput.setSelection(1);
						return;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Lists the options in a Holo light dialog and writes the tapped entry's text into target. The
	 * chosen index is kept in rangeFlag only when target's id is receive_time_flag; for any other
	 * target only the text changes.
	 */
	private void showRangePicker(String title, final String[] options,
								 final EditText target) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
				R.layout.rangedialog, options);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				target.setText(options[which]);
				if (target.getId() == R.id.receive_time_flag) {
					getState().rangeFlag = which;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * The length filter caps the hours text at 100 characters, and the watcher refreshes the
	 * remaining-count label on every change.
	 */
	private void setupHoursLimit() {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(100);
		hoursInput.setFilters(filters);
		hoursWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateHoursCount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		hoursInput.addTextChangedListener(hoursWatcher);
	}

	/**
	 * Shows the characters left out of 100: 30 typed characters give 70. The filter keeps the
	 * length at or below 100, so the count does not go negative.
	 */
	private void updateHoursCount() {
		int len = hoursInput.getText().length();
		hoursCountLabel.setText(getString(R.string.word_count_text,
				100 - len));
	}

	private void setupIntroLimit() {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(200);
		introInput.setFilters(filters);
		introWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateIntroCount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		introInput.addTextChangedListener(introWatcher);
	}

	/**
	 * The same count as the hours label, against a 200-character limit: 150 characters leave 50.
	 */
	private void updateIntroCount() {
		int len = introInput.getText().length();
		introCountLabel.setText(getString(R.string.word_count_text,
				200 - len));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Description, phone and hours are always overwritten, with "" when the field is empty. Charge
	 * and threshold are written only when non-empty, so clearing either field keeps the entity's
	 * earlier value. An empty range falls back to the first array entry. The method returns null,
	 * and the updated values are reachable through getEntityInfo.
	 */
	public String collectFormData() {
		if (!StringUtils.isEmpty(introInput.getText().toString())) {
			getState().mEntityInfo.setEntity_desc(introInput.getText()
					.toString());
		}else{
			getState().mEntityInfo.setEntity_desc("");
		}

		if (!StringUtils.isEmpty(phoneInput.getText().toString())) {
			getState().mEntityInfo.setEntity_phone_no(phoneInput.getText()
					.toString());
		}else{
			getState().mEntityInfo.setEntity_phone_no("");
		}

		if (!StringUtils.isEmpty(hoursInput.getText().toString())) {
			getState().mEntityInfo
					.setEntity_hours(hoursInput.getText().toString());
		}else{
			getState().mEntityInfo.setEntity_hours("");
		}


		if (!StringUtils.isEmpty(deliveryChargeInput.getText().toString())) {
			getState().mEntityInfo.setEntity_delivery_charge(deliveryChargeInput.getText().toString());
		}

		if (!StringUtils.isEmpty(freeDeliveryAmountInput.getText().toString())) {
			getState().mEntityInfo.setEntity_delivery_charge_threshold(freeDeliveryAmountInput.getText().toString());
		}

		if (!StringUtils.isEmpty(deliveryRangeInput.getText().toString())) {
			getState().mEntityInfo.setEntity_delivery_range(deliveryRangeInput.getText().toString());
		}else{
			final String[] rangeOptions = this.getResources().getStringArray(
					R.array.action_findout_list);

			getState().mEntityInfo.setEntity_delivery_range(rangeOptions[0]);
		}
		return null;
	}

	/**
	 * Holds the entity under edit and the index picked in the range dialog. getState's cast to
	 * this type holds because createPersistentState builds it.
	 */
	protected static class ShopDetailInfoState extends PersistentState {

		private MerchantEntity2 mEntityInfo;
		private int rangeFlag;

	}

	/**
	 * Returns the live entity object held in the state, so changes made later by the toggle or by
	 * collectFormData appear through it.
	 */
	public MerchantEntity2 getEntityInfo() {
		return getState().mEntityInfo;
	}
}
