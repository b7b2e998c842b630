/*
 * Lets a merchant edit a shop profile on a MerchantEntity2 kept in the fragment's persistent
 * ViewState: name, category, phone, description, hours, city, address and home-delivery terms.
 * onCreate takes the entity from the arguments and loads the category tree. onCreateView fills and
 * wires the widgets from that entity. Pickers for category, city and map location are started
 * through the host activity with request codes 4000, 3001 and 1001, and their results come back
 * through onActivityResult. The done menu item runs saveInput, which copies widget text into the
 * entity and then either passes the entity to the attached OnSaveListener or shows an alert with
 * the returned message.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.MerchantSetupShopCategoryActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.InputLimiter;
import com.wn.wnbase.util.StringUtils;

import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.catalog2.Category;
import merchant.catalog2.MerchantEntity2;
import merchant.common.CityLoader;
import merchant.common.EntityCategoryLoader;
import com.wn.merchant.R;
import merchant.session.AppState;

/**
 * The hosting activity must implement OnSaveListener, and onAttach enforces this by throwing a
 * ClassCastException.
 */
public class MerchantShopInfoEditFragment extends BaseFragment {
	
	/**
	 * Set in onAttach and cleared in onDetach, so onSave can only be delivered while the fragment
	 * is attached.
	 */
	private OnSaveListener listener;
	private EditText businessHourInput;
	private EditText businessIntroInput;
    private TextWatcher introTextWatcher;
    private TextWatcher hoursTextWatcher;
	/**
	 * Shows how many of the 200 description characters remain, as computed by updateIntroCount.
	 */
	private TextView businessIntroCharCount;
    /**
     * Shows how many of the 100 business-hours characters remain, as computed by updateHoursCount.
     */
    private TextView businessHoursCharCount;
	private EditText businessNameInput;
	private EditText phoneNumberInput;
	private TextView sectionTitle;//店铺详情
	private TextView sectionTitleEntityName;//店铺名称
	private TextView categoryTitle;//店铺分类
	private TextView addressTitle;//店铺地址
    /**
     * Displays the subcategory name resolved by getCategoryName, or nothing when the code is not
     * found.
     */
    private TextView categoryIdLabel;
    private RelativeLayout categoryPanel;

    private ToggleButton doorToggle;
    /**
     * Visible only while doorToggle is checked, which tracks the entity's service flag being 1.
     */
    private LinearLayout homeDeliveryPanel;


    private EditText deliveryChargeInput;
    private EditText distributionRangeInput;
    private EditText freeDistributionAmountInput;
	// 添加地址输入框和地址选择按钮
	private EditText addressInput;
	private Button chooseAddressButton;//地址选择按钮


    private TextView cityView;
    /**
     * Category tree loaded once in onCreate; getCategoryName searches the subcategories of its
     * top-level entries.
     */
    private ArrayList<Category> categories;

    /**
     * Stores the entity as a serializable argument under the entityInfo key, which onCreate reads
     * on first creation.
     */
    public static MerchantShopInfoEditFragment newInstance(MerchantEntity2 mEntityInfo) {
		MerchantShopInfoEditFragment frag = new MerchantShopInfoEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("entityInfo", mEntityInfo);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Implemented by the host activity; it receives the edited entity only after saveInput reports
	 * no error.
	 */
	public interface OnSaveListener {
		public void onSave(MerchantEntity2 mEntityInfo);
	}

	/**
	 * Holds the edited entity in the base fragment's persistent state, which onCreate relies on
	 * instead of the arguments once the fragment is restored.
	 */
	protected static class ViewState extends PersistentState {
		private MerchantEntity2 mEntityInfo;
        /**
         * Index of the option chosen in showRangeDialog, written only when the dialog's input has
         * id receive_time_flag.
         */
        private int rangeFlag;
	}

	/**
	 * Casts the base class's persistent state, which createPersistentState builds as a ViewState.
	 */
	public ViewState getState() {
		return (ViewState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new ViewState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Arguments are read only on first creation; after a restore the entity comes from the
		// persistent state, which keeps unsaved edits.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getState().mEntityInfo = (MerchantEntity2) getArguments()
						.getSerializable("entityInfo");
			}
		}

        // The category code is rounded down to its hundred before loading, so 305 becomes 300 and
        // the list is built from the top-level group that contains the current category. Without
        // an entity, code 0 with false is loaded instead.
        if(getState().mEntityInfo != null) {
            categories = EntityCategoryLoader.loadEntityCategories(
                    (getState().mEntityInfo.getEntity_category() / 100) * 100, true);
        } else {
            categories = EntityCategoryLoader.loadEntityCategories(0, false);
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_done, menu);
	}

    /**
     * Linear scan of each subcategory under every top-level category that has children. Top-level
     * codes are never matched themselves, and an unknown id yields an empty label.
     */
    private String getCategoryName(int id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).hasChild()) {
                Category category = categories.get(i);
                for (int j = 0; j < category.getSubcategories().length; j++) {
                    Category subcategory = category.getSubcategories()[j];
                    if (subcategory.getCode() == id) {
                        return subcategory.getName();
                    }
                }
            }
        }
        return "";
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		// saveInput writes the widget values into the entity first, then the delivery panel is
		// re-synced to the entity's service flag. The listener gets the entity only if no error
		// text came back. On an error the entity keeps the fields written before the failing
		// check.
		if (item.getItemId() == R.id.action_done) {
			String errorMsg = saveInput();
            if (getState().mEntityInfo.getEntity_is_service() == 1) {
                homeDeliveryPanel.setVisibility(View.VISIBLE);
            } else {
                homeDeliveryPanel.setVisibility(View.GONE);
            }

			if (StringUtils.isEmpty(errorMsg)) {
				listener.onSave(getState().mEntityInfo);
			} else {
				activity.showAlert(getString(R.string.error), errorMsg);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_merchant_shop_info_edit, container, false);

		bindViews(view);
		initCityView(view, savedInstanceState);
		return view;
	}

	/**
	 * Fills each widget from the state entity and attaches listeners; getState().mEntityInfo is
	 * used throughout, so the entity must be present before the view is created.
	 */
	private void bindViews(View view) {


		sectionTitleEntityName = (TextView)view.findViewById(R.id.section_title_entity_name);
		// When the category of the app-wide AppState entity is below 200, shop-specific wording is
		// set for the name title here and for the category, section and address titles below;
		// otherwise the layout text stays.
		if(AppState.getInstance().getEntity().getEntity_category()<200){
			sectionTitleEntityName.setText("店铺名称");
		}
		categoryTitle = (TextView)view.findViewById(R.id.category_title);
		if(AppState.getInstance().getEntity().getEntity_category()<200){
			categoryTitle.setText("店铺分类");
		}
		sectionTitle = (TextView)view.findViewById(R.id.section_title);
		if(AppState.getInstance().getEntity().getEntity_category()<200){
			sectionTitle.setText("店铺详情");
		}
		
		businessNameInput = (EditText) view.findViewById(R.id.business_name_input);
		if(!StringUtils.isEmpty(getState().mEntityInfo.getEntity_name()))
			businessNameInput.setText(getState().mEntityInfo.getEntity_name());

        categoryPanel = (RelativeLayout) view.findViewById(R.id.category_panel);
        // Opens the category picker seeded with the current code; the result returns under request
        // code 4000 through the host activity.
        categoryPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MerchantSetupShopCategoryActivity.class);
                intent.putExtra("category_id", getState().mEntityInfo.getEntity_category());
                getActivity().startActivityForResult(intent, 4000);
            }
        });

		categoryIdLabel = (TextView) view.findViewById(R.id.category_id_label);
		  categoryIdLabel.setText(getCategoryName(getState().mEntityInfo.getEntity_category()));
		phoneNumberInput = (EditText) view.findViewById(R.id.phone_number_input);
		// Phone number is capped at 20 characters.
		InputLimiter.setMaxLength(phoneNumberInput, 20);

		if(!StringUtils.isEmpty(getState().mEntityInfo.getEntity_phone_no()))
			phoneNumberInput.setText(getState().mEntityInfo.getEntity_phone_no());
	
		
		addressTitle = (TextView)view.findViewById(R.id.section_title_address);
		if(AppState.getInstance().getEntity().getEntity_category()<200){
			addressTitle.setText("店铺地址");
		}
		
		businessIntroInput = (EditText) view
				.findViewById(R.id.business_intro_fill);
		businessIntroCharCount = (TextView) view
				.findViewById(R.id.business_intro_fill_char_count);
		// The counter is set before the watcher is attached, and the watcher is attached before
		// the stored description is inserted, so setText refreshes the count to match the loaded
		// text.
		updateIntroCount();
		setupIntroInput();
		
		if(!StringUtils.isEmpty(getState().mEntityInfo.getEntity_desc()))
			businessIntroInput.setText(getState().mEntityInfo.getEntity_desc());
		
		businessHourInput = (EditText) view
				.findViewById(R.id.business_hour_input);
        businessHoursCharCount = (TextView) view
                .findViewById(R.id.business_hours_fill_char_count);
		updateHoursCount();
        setupHoursInput();
		if(!StringUtils.isEmpty(getState().mEntityInfo.getEntity_hours()))
			businessHourInput.setText(getState().mEntityInfo.getEntity_hours());

		
		addressInput = (EditText) view.findViewById(R.id.address_input);
		chooseAddressButton = (Button) view
				.findViewById(R.id.btn_choose_addr);
		// The address field and map picker are used only for fixed-location shops (flag above 0).
		// Other shops have both hidden, and saveInput clears their address and coordinates.
		if(getState().mEntityInfo.isEntity_is_fixed()>0){
			addressInput.setText(getState().mEntityInfo.getEntity_address());

            setupAddressPicker();

		}else{
			//系统默认下面两个是隐藏的,用户选择实体店之后不隐藏
			addressInput.setVisibility(View.GONE);
			chooseAddressButton.setVisibility(View.GONE);
		}

        doorToggle = (ToggleButton) view.findViewById(R.id.the_door_toggleButton);
        deliveryChargeInput = (EditText) view.findViewById(R.id.destribution_charge);
        distributionRangeInput = (EditText) view.findViewById(R.id.distribution_range);
        freeDistributionAmountInput = (EditText) view.findViewById(R.id.free_distribution_amount);

        homeDeliveryPanel = (LinearLayout) view.findViewById(R.id.home_delivery);
        // The toggle mirrors the entity's service flag of 1, and the panel visibility follows the
        // toggle.
        doorToggle.setChecked(getState().mEntityInfo.getEntity_is_service() == 1);
        homeDeliveryPanel.setVisibility(doorToggle.isChecked() ? View.VISIBLE : View.GONE);
        // Charge and free-delivery threshold are shown as the entity's stored text; the watchers
        // below constrain what the user may type afterwards.
        deliveryChargeInput.setText(getState().mEntityInfo.getEntity_delivery_charge());
        freeDistributionAmountInput.setText(getState().mEntityInfo.getEntity_delivery_charge_threshold());

        // When the entity has no delivery range, the first entry of the action_findout_list array
        // is shown as the default.
        final String[] rangeOptions = getResources().getStringArray(R.array.action_findout_list);
        if(TextUtils.isEmpty(getState().mEntityInfo.getEntity_delivery_range())) {
            distributionRangeInput.setText(rangeOptions[0]);
        } else {
            distributionRangeInput.setText(getState().mEntityInfo.getEntity_delivery_range());
        }
        distributionRangeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRangeDialog("选择范围", rangeOptions, distributionRangeInput);
            }
        });
        // Writes the service flag straight into the entity, so saveInput's delivery branch follows
        // the toggle without reading it.
        doorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                homeDeliveryPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                getState().mEntityInfo.setEntity_is_service(isChecked ? 1 : 0);
            }
        });

        // Constrains the delivery charge to a decimal with at most one fractional digit. Calling
        // setText from here re-enters this watcher with the corrected text.
        deliveryChargeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().contains(".") ){
                    // Digits beyond one after the point are dropped. For 12.345 the point is at 2
                    // and 6-1-2 = 3 > 1, so the text becomes subSequence(0, 4) = 12.3 with the
                    // cursor at the end.
                    if(s.length()-1-s.toString().indexOf(".")>1){
                        s = s.toString().subSequence(0, s.toString().indexOf(".")+2);
                        deliveryChargeInput.setText(s);
                        deliveryChargeInput.setSelection(s.length());
                    }
                }
                // A lone point becomes 0. with the cursor after it.
                if(s.toString().trim().substring(0).equals(".")){
                    s = "0" + s;
                    deliveryChargeInput.setText(s);
                    deliveryChargeInput.setSelection(2);
                }

                // A leading zero may only be followed by a point: 05 is cut back to 0, while 0.5
                // is kept.
                if(s.toString().startsWith("0")&&s.toString().trim().length()>1){
                    if(!s.toString().substring(1, 2).equals(".")){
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

        // Same rules as the delivery-charge watcher, applied to the free-delivery threshold.
        freeDistributionAmountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().contains(".") ){
                    if(s.length()-1-s.toString().indexOf(".")>1){
                        s = s.toString().subSequence(0, s.toString().indexOf(".")+2);
                        freeDistributionAmountInput.setText(s);
                        freeDistributionAmountInput.setSelection(s.length());
                    }
                }
                if(s.toString().trim().substring(0).equals(".")){
                    s = "0" + s;
                    freeDistributionAmountInput.setText(s);
                    freeDistributionAmountInput.setSelection(2);
                }

                if(s.toString().startsWith("0")&&s.toString().trim().length()>1){
                    if(!s.toString().substring(1, 2).equals(".")){
                        freeDistributionAmountInput.setText(s.subSequence(0, 1));
                        freeDistributionAmountInput.setSelection(1);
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
     * Shows the options as a list in a Holo light dialog; picking one writes its text into the
     * given input.
     */
    private void showRangeDialog(String title, final String[] options, final EditText input) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.rangedialog, options);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                input.setText(options[which]);
                if(input.getId()==R.id.receive_time_flag)
                    getState().rangeFlag=which;

            }
        });
        builder.create().show();
    }

    /**
     * The 100-character LengthFilter keeps the count from updateHoursCount between 0 and 100.
     * setFilters replaces any filters already set on the field.
     */
    private void setupHoursInput() {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(100);
        businessHourInput.setFilters(FilterArray);
        hoursTextWatcher = new TextWatcher() {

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
        businessHourInput.addTextChangedListener(hoursTextWatcher);
    }

    /**
     * Remaining is 100 minus the current length, so 37 typed characters show 63, formatted through
     * the word_count_text string.
     */
    private void updateHoursCount() {
        int remainingWords = 100
                - businessHourInput.getText().length();
        businessHoursCharCount.setText(getString(R.string.word_count_text,
                remainingWords));
    }

	/**
	 * Same pattern as setupHoursInput, with a 200-character cap.
	 */
	private void setupIntroInput() {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(200);
		businessIntroInput.setFilters(FilterArray);
		introTextWatcher = new TextWatcher() {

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
		businessIntroInput.addTextChangedListener(introTextWatcher);
	}

	// City view
	private void initCityView(View view, Bundle savedInstanceState) {
		

		cityView = (TextView) view
				.findViewById(R.id.auto_complete_city);

		// The city text is set only on first creation; after a restore the widget's text is left
		// to the view system. An entity without a city takes the account's city code, which is
		// also written back to the entity.
		if (savedInstanceState == null) {
			AccountInfo acct = AppState.getInstance().getAccountInfo();

            String entityCity = getState().mEntityInfo.getEntity_city();
            if(!TextUtils.isEmpty(entityCity)) {
                cityView.setText(entityCity);
            } else {
                cityView.setText(acct.getCityCode());
                getState().mEntityInfo.setEntity_city(acct.getCityCode());
            }
		}

        // Loads city names for the account's country, falling back to us when the country is
        // empty. It then opens the city picker with the current city preselected, and the result
        // returns under request code 3001.
        cityView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String countryCode = "us";
                AccountInfo mInfo = AppState.getInstance().getAccountInfo();
                if(!StringUtils.isEmpty(mInfo.getCountry())){
                    countryCode = mInfo.getCountry();
                }

                String[] cityList = CityLoader.loadCityNames(getActivity(), countryCode);
                /**
                 * Send the array with each city name to SelectionCityActivity
                 */

                Intent in = new Intent(getActivity(), SelectionCityActivity.class);
                in.putExtra("name_array", cityList);
                if(!TextUtils.isEmpty(cityView.getText().toString())) {
                    in.putExtra("selected_city", cityView.getText().toString());
                }
                getActivity().startActivityForResult(in, 3001);
            }
        });

	}	
	

	/**
	 * Remaining is 200 minus the description length, so 150 characters show 50.
	 */
	private void updateIntroCount() {
		int remainingWords = 200
				- businessIntroInput.getText().length();
		businessIntroCharCount.setText(getString(R.string.word_count_text,
				remainingWords));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host activity does not implement OnSaveListener, since the done
		// action calls the listener without a null check.
		try {
			listener = (OnSaveListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}
	
	/**
	 * Returns null when every value was accepted, or the message of the first failed check. An
	 * empty name stops before anything is written. A missing address for a fixed shop returns
	 * after name, description, phone and hours are already stored.
	 */
	public String saveInput() {
		
		String errorMsg = null;
		
		if(StringUtils.isEmpty(businessNameInput.getText().toString())){
			errorMsg = getString(R.string.error_fill_entity_name);
		}else{
			getState().mEntityInfo.setEntity_name(businessNameInput.getText().toString());

			// Empty optional fields are stored as empty strings rather than keeping the entity's
			// earlier values.
			if(!StringUtils.isEmpty(businessIntroInput.getText().toString())){
				getState().mEntityInfo.setEntity_desc(businessIntroInput.getText().toString());					
			}else{
				getState().mEntityInfo.setEntity_desc("");
			}
			
			
			if(!StringUtils.isEmpty(phoneNumberInput.getText().toString())){
				getState().mEntityInfo.setEntity_phone_no(phoneNumberInput.getText().toString());					
			}else{
				getState().mEntityInfo.setEntity_phone_no("");
			}

			if(!StringUtils.isEmpty(businessHourInput.getText().toString())){
				getState().mEntityInfo.setEntity_hours(businessHourInput.getText().toString());					
			}else{
				getState().mEntityInfo.setEntity_hours("");
			}
			
			if(getState().mEntityInfo.isEntity_is_fixed()>0){
				if(StringUtils.isEmpty(addressInput.getText().toString())){
					return getString(R.string.more_detail_address);
				}else{
					getState().mEntityInfo.setEntity_address(addressInput.getText().toString());					
				}				
			}else{
				// Non-fixed shops lose any address and get coordinates 0, 0.
				getState().mEntityInfo.setEntity_address("");
				getState().mEntityInfo.setLat(0);
				getState().mEntityInfo.setLng(0);
			}

            // Delivery fields are copied only when the service flag is 1; an empty field leaves
            // the entity's stored value in place.
            if(getState().mEntityInfo.getEntity_is_service()==1){
                doorToggle.isChecked();
                homeDeliveryPanel.setVisibility(View.VISIBLE);

                if(!StringUtils.isEmpty(deliveryChargeInput.getText().toString())){
                    getState().mEntityInfo.setEntity_delivery_charge(deliveryChargeInput.getText().toString());
                }else{
                    getState().mEntityInfo.setEntity_delivery_charge(getState().mEntityInfo.getEntity_delivery_charge());
                }
                if(!StringUtils.isEmpty(distributionRangeInput.getText().toString())){
                    getState().mEntityInfo.setEntity_delivery_range(distributionRangeInput.getText().toString());
                }else{
                    getState().mEntityInfo.setEntity_delivery_range(getState().mEntityInfo.getEntity_delivery_range());
                }
                if(!StringUtils.isEmpty(freeDistributionAmountInput.getText().toString())){
                    getState().mEntityInfo.setEntity_delivery_charge_threshold(freeDistributionAmountInput.getText().toString());
                }else{
                    getState().mEntityInfo.setEntity_delivery_charge_threshold(getState().mEntityInfo.getEntity_delivery_charge_threshold());

                }

		}else{
            homeDeliveryPanel.setVisibility(View.GONE);
        }

        }

		
		return errorMsg;
	}

	/**
	 * Before opening the map, the shown city is copied into an entity that has none. The click
	 * requires a city, and then requires either typed address text or a non-zero position from
	 * LocationHelper.
	 */
	private void setupAddressPicker() {
		chooseAddressButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String address = addressInput.getText().toString();
				String curCity = cityView.getText().toString();
		
					if(StringUtils.isEmpty(getState().mEntityInfo.getEntity_city()) && !StringUtils.isEmpty(curCity)) {
						getState().mEntityInfo.setEntity_city(curCity);
					}
					
				if(StringUtils.isEmpty(curCity)) {
					activity.showAlert(getString(R.string.error), getString(R.string.error_choose_city));
				}else {
					if(StringUtils.isEmpty(address) && LocationHelper.getInstance().getLatitude() == 0 &&
							LocationHelper.getInstance().getLongitude() == 0) {
						activity.showAlert(getString(R.string.error), getString(R.string.error_fill_address));
					}else {
						openLocationMap(); 
					}
				}					
			}
		});
	}
	

	
	/**
	 * Builds the map picker request with country and city always, then the typed address when
	 * present, or otherwise LocationHelper's latitude and longitude. The picked location returns
	 * under request code 1001.
	 */
	private void openLocationMap() {
		String address = addressInput.getText().toString();
		String city = cityView.getText().toString();
		Intent locationIntent = new Intent(activity, CustomLocationMapActivity.class);
		
		locationIntent.putExtra("picking_location", true);
		locationIntent.putExtra("mark", true);
		
		locationIntent.putExtra("country", getState().mEntityInfo.getEntity_country());
		
		if(!StringUtils.isEmpty(city)) {
			locationIntent.putExtra("city", city);				
		}else {
			locationIntent.putExtra("city", getState().mEntityInfo.getEntity_city());				
		}
		
		
		if(!StringUtils.isEmpty(address)) {
			locationIntent.putExtra("address", address);
		}else {
			locationIntent.putExtra("lat", LocationHelper.getInstance().getLatitude());
			locationIntent.putExtra("lng", LocationHelper.getInstance().getLongitude());				
		}
		
		getActivity().startActivityForResult(locationIntent, 1001);
		
	}	

	/**
	 * Handles results for 1001 (map), 3001 (city) and 4000 (category), and ignores any result that
	 * is not RESULT_OK. The pickers were started by the host activity, so results reach this
	 * method only if that activity passes them on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // Missing lat or lng extras default to 0.
                getState().mEntityInfo.setEntity_address(data.getStringExtra("address"));
                getState().mEntityInfo.setLat(data.getDoubleExtra("lat", 0));
                getState().mEntityInfo.setLng(data.getDoubleExtra("lng", 0));

                addressInput.setText(getState().mEntityInfo.getEntity_address());

            }else if(requestCode == 3001) {
                Log.d("xxxx", "Constants.REQUEST_CODE_SELECT_CITY");
                Bundle extras=data.getExtras();
                if (extras != null) {
                    String selectedCity = extras.getString("selected_name");
                    // A city is applied only if it differs, compared without case. The address is
                    // then cleared because it belonged to the old city.
                    if (!cityView.getText().toString().equalsIgnoreCase(selectedCity)) {
                        cityView.setText(selectedCity);
                        Log.d("xxxx", "Constants.REQUEST_CODE_SELECT_CITY " + selectedCity);
                        getState().mEntityInfo.setEntity_city(selectedCity);
                        getState().mEntityInfo.setEntity_address("");
                        addressInput.setText("");

                    }
                }
            }else if(requestCode == 4000) {
                // A result without category_id falls back to 100.
                int categoryId = data.getIntExtra("category_id", 100);
                getState().mEntityInfo.setEntity_category(categoryId);
                categoryIdLabel.setText(getCategoryName(getState().mEntityInfo.getEntity_category()));
            }
        }
	}
	

}
