/*
 * Edits the session shop's details: name, category, phone, description, hours, keywords and city,
 * plus address and map location for fixed shops. The entity arrives through newInstance as a
 * serialized argument and lives in ShopEditState; bindViews copies its fields into the inputs.
 * Category, city and location are chosen in other activities, started from the host with request
 * codes 4000, 3001 and 1001, and onActivityResult writes their results into the entity and the
 * views. On Done, validateAndSave copies the inputs back and returns either an error message,
 * shown in an alert, or success, which hands the entity to the host's ShopInfoListener.updateShop.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.activities.MerchantSetupShopCategoryActivity;
import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.UserLocationManager;
import com.wn.wnbase.util.EditTextUtil;
import com.wn.wnbase.util.StringUtil;
import com.wn.wnbase.widgets.BubbleEditText;

import java.util.ArrayList;

import merchant.data.AccountInfo;
import merchant.helpers.CategoryRepository;
import merchant.helpers.CityRepository;
import merchant.model.ShopCategory;
import merchant.model.ShopEntity;
import merchant.session.SessionManager;

public class MerchantShopInfoEditFragment extends BaseFragment {
    /**
     * The host must implement this interface, because onAttach throws otherwise.
     */
    public interface ShopInfoListener {
        void updateShop(ShopEntity info);
    }

    private EditText nameInput;
    private TextView cityView;
    private EditText introInput;
    private TextView introCountView;
    private TextView hoursCountView;
    private EditText addressInput;
    private EditText phoneInput;
    private EditText hoursInput;
    private BubbleEditText keywordsInput;
    private Button chooseAddressButton;

    private RelativeLayout categoryPanel;
    private TextView categoryLabel;
    /**
     * Category tree from CategoryRepository, loaded in onCreate and searched by getCategoryName.
     */
    private ArrayList<ShopCategory> categories;

    private ShopInfoListener listener;

    /**
     * The entity under edit: bindViews reads from it, while validateAndSave, onActivityResult and
     * the city views write into it.
     */
    protected static class ShopEditState extends FragmentState {
        private ShopEntity mEntityInfo;
    }

    private TextWatcher introWatcher;
    private TextWatcher hoursWatcher;

    public ShopEditState getEditState() {
        return (ShopEditState) getState();
    }

    @Override
    protected FragmentState createState() {
        return new ShopEditState();
    }

    public static MerchantShopInfoEditFragment newInstance(ShopEntity entity) {
        MerchantShopInfoEditFragment fragment = new MerchantShopInfoEditFragment();
        Bundle args = new Bundle();
        // The entity is stored under "entityInfo", the key onCreate reads back into the edit
        // state.
        args.putSerializable("entityInfo", entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Only a fresh creation reads the argument. On recreation it is not read again, so it
        // cannot replace the entity that getState() supplies.
        if (savedInstanceState == null && getArguments() != null) {
            getEditState().mEntityInfo = (ShopEntity) getArguments().getSerializable("entityInfo");
        }

        // get the categories
        categories = CategoryRepository.getCategories();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_done, menu);
    }

    /**
     * Searches only the subcategories of top categories that have children and returns the first
     * matching name. A code found nowhere, or only as a top-level code, gives "" and so an empty
     * label.
     */
    private String getCategoryName(int categoryCode) {
        for (int i = 0; i < categories.size(); i++) {
            ShopCategory topCategory = categories.get(i);
            if (topCategory.hasChild()) {
                for (int k = 0; k < topCategory.getSubcategories().length; k++) {
                    ShopCategory subCategory = topCategory.getSubcategories()[k];
                    if (subCategory.getCode() == categoryCode) {
                        return subCategory.getName();
                    }
                }
            }
        }
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_done) {
            // validateAndSave returns null on success and a message otherwise; only the message
            // case shows an alert.
            String errorMessage = validateAndSave();
            if (StringUtil.isEmpty(errorMessage)) {
                // listener is set here because onAttach rejects any host without ShopInfoListener.
                listener.updateShop(getEditState().mEntityInfo);
            } else {
                baseActivity.showAlertDialog(getString(R.string.error), errorMessage);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_merchant_shop_info_edit, container, false);
        bindViews(v);
        bindCityViews(v, savedInstanceState);
        return v;
    }

    private void bindViews(View v) {
        nameInput = (EditText) v.findViewById(R.id.business_name_input);
        // Each input is filled only when the stored value is non-empty; otherwise the layout's
        // empty field is left as it is.
        if (!StringUtil.isEmpty(getEditState().mEntityInfo.getEntity_name())) {
            nameInput.setText(getEditState().mEntityInfo.getEntity_name());
        }

        categoryPanel = (RelativeLayout) v.findViewById(R.id.category_panel);
        categoryPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MerchantSetupShopCategoryActivity.class);
                // Passing the current category as "category_id" puts the category screen into edit
                // mode. That screen returns the chosen code under the same key, which is handled
                // here as request 4000.
                intent.putExtra("category_id", getEditState().mEntityInfo.getEntity_category());
                getActivity().startActivityForResult(intent, 4000);
            }
        });
        categoryLabel = (TextView) v.findViewById(R.id.category_id_label);
        categoryLabel.setText(getCategoryName(getEditState().mEntityInfo.getEntity_category()));

        phoneInput = (EditText) v.findViewById(R.id.phone_number_input);
        // Phone numbers are capped at 20 characters.
        EditTextUtil.setMaxLength(phoneInput, 20);
        if (!StringUtil.isEmpty(getEditState().mEntityInfo.getEntity_phone_no())) {
            phoneInput.setText(getEditState().mEntityInfo.getEntity_phone_no());
        }

        introInput = (EditText) v.findViewById(R.id.business_intro_fill);
        introCountView = (TextView) v.findViewById(R.id.business_intro_fill_char_count);
        // The counter and the filter are set up before the stored text, so setText passes through
        // the 200-character filter and fires the watcher. Example: a stored 50-character
        // description shows 150 remaining, and a longer one is cut to 200 and shows 0.
        updateIntroCount();
        setupIntroFilter();
        if (!StringUtil.isEmpty(getEditState().mEntityInfo.getEntity_desc())) {
            introInput.setText(getEditState().mEntityInfo.getEntity_desc());
        }

        hoursInput = (EditText) v.findViewById(R.id.business_hour_input);
        hoursCountView = (TextView) v.findViewById(R.id.business_hours_fill_char_count);
        // Same order as for the description: hours are limited to 100 characters, and the counter
        // refreshes when the stored hours are set.
        updateHoursCount();
        setupHoursFilter();

        if (!StringUtil.isEmpty(getEditState().mEntityInfo.getEntity_hours())) {
            hoursInput.setText(getEditState().mEntityInfo.getEntity_hours());
        }

        keywordsInput = (BubbleEditText) v.findViewById(R.id.keywords_input);
        if (!StringUtil.isEmpty(getEditState().mEntityInfo.getEntity_tags())) {
            keywordsInput.setText(getEditState().mEntityInfo.getEntity_tags());
            // Called after setText so the stored tags appear as bubbles.
            keywordsInput.updateBubbles();
        }

        addressInput = (EditText) v.findViewById(R.id.address_input);
        chooseAddressButton = (Button) v.findViewById(R.id.btn_choose_addr);

        // Address entry and the map picker exist only for fixed shops. For other shops both are
        // hidden, and validateAndSave clears the address and coordinates.
        if (getEditState().mEntityInfo.isEntity_is_fixed() > 0) {
            addressInput.setText(getEditState().mEntityInfo.getEntity_address());
            setupAddressPicker();
        } else {
            addressInput.setVisibility(View.GONE);
            chooseAddressButton.setVisibility(View.GONE);
        }
    }

    private void setupHoursFilter() {
        InputFilter[] hoursFilters = new InputFilter[1];
        hoursFilters[0] = new InputFilter.LengthFilter(100);
        hoursInput.setFilters(hoursFilters);

        hoursWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only onTextChanged does work; it runs for typing and for setText alike.
                updateHoursCount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        hoursInput.addTextChangedListener(hoursWatcher);
    }

    private void updateHoursCount() {
        int charCount = hoursInput.getText().length();
        // Shows the characters left of 100; for example, 30 typed leaves 70.
        hoursCountView.setText(getString(R.string.word_count_text, 100 - charCount));
    }

    private void setupIntroFilter() {
        InputFilter[] introFilters = new InputFilter[1];
        introFilters[0] = new InputFilter.LengthFilter(200);
        introInput.setFilters(introFilters);

        introWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateIntroCount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        introInput.addTextChangedListener(introWatcher);
    }

    private void bindCityViews(View v, Bundle savedInstanceState) {
        cityView = (TextView) v.findViewById(R.id.auto_complete_city);
        // Only a fresh view creation fills the city from the entity or the account.
        if (savedInstanceState == null) {
            AccountInfo account = SessionManager.getInstance().getAccountInfo();
            String entityCity = getEditState().mEntityInfo.getEntity_city();

            if (!TextUtils.isEmpty(entityCity)) {
                cityView.setText(entityCity);
            } else {
                // When the entity has no city, the account's city code is shown and also written
                // to the entity, so the saved shop carries a city.
                cityView.setText(account.getCityCode());
                getEditState().mEntityInfo.setEntity_city(account.getCityCode());
            }
        }

        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountInfo account = SessionManager.getInstance().getAccountInfo();
                // The country falls back to "us" when the account has none; it decides which city
                // names are offered.
                String country = "us"; // default country code
                if (!StringUtil.isEmpty(account.getCountry())) {
                    country = account.getCountry();
                }

                String[] values = CityRepository.getCityNames(getActivity(), country);

                Intent pickCity = new Intent(getActivity(), SelectionCityActivity.class);
                pickCity.putExtra("name_array", values);
                // The current city is passed only when one is set, so the picker can preselect it.
                if (!TextUtils.isEmpty(cityView.getText().toString())) {
                    pickCity.putExtra("selected_city", cityView.getText().toString());
                }
                // The result returns to the host under request code 3001.
                getActivity().startActivityForResult(pickCity, 3001);
            }
        });
    }

    private void updateIntroCount() {
        int charCount = introInput.getText().length();
        // Shows the characters left of 200; for example, 180 typed leaves 20.
        introCountView.setText(getString(R.string.word_count_text, 200 - charCount));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ShopInfoListener) activity;
        } catch (ClassCastException e) {
            // Rethrowing makes a host without ShopInfoListener fail when the fragment attaches,
            // not later when Done is pressed.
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
     * Copies the inputs into the entity field by field and stops at the first failure. It returns
     * null on success or the message to show. Because fields are written as it goes, a missing
     * address leaves the name, description, phone, hours and tags already updated.
     */
    public String validateAndSave() {
        String shopName = nameInput.getText().toString();
        // The name is the only field that is always required; optional fields are stored as ""
        // when blank.
        if (StringUtil.isEmpty(shopName)) {
            return getString(R.string.error_fill_entity_name);
        }else{
            getEditState().mEntityInfo.setEntity_name(shopName);
        }

        if (!StringUtil.isEmpty(introInput.getText().toString())) {
            getEditState().mEntityInfo.setEntity_desc(introInput.getText().toString());
        } else {
            getEditState().mEntityInfo.setEntity_desc("");
        }

        if (!StringUtil.isEmpty(phoneInput.getText().toString())) {
            getEditState().mEntityInfo.setEntity_phone_no(phoneInput.getText().toString());
        } else {
            getEditState().mEntityInfo.setEntity_phone_no("");
        }

        if (!StringUtil.isEmpty(hoursInput.getText().toString())) {
            getEditState().mEntityInfo.setEntity_hours(hoursInput.getText().toString());
        } else {
            getEditState().mEntityInfo.setEntity_hours("");
        }

        if(!StringUtil.isEmpty(keywordsInput.getText().toString())){
            getEditState().mEntityInfo.setEntity_tags(keywordsInput.getText().toString());
        }else{
            getEditState().mEntityInfo.setEntity_tags("");
        }

        // A fixed shop must have an address. Any other shop has its address cleared and its lat
        // and lng reset to 0.
        if (getEditState().mEntityInfo.isEntity_is_fixed() > 0) {
            String address = addressInput.getText().toString();
            if (StringUtil.isEmpty(address)) {
                return getString(R.string.more_detail_address);
            } else {
                getEditState().mEntityInfo.setEntity_address(addressInput.getText().toString());
            }

        } else {
            getEditState().mEntityInfo.setEntity_address("");
            getEditState().mEntityInfo.setLat(0);
            getEditState().mEntityInfo.setLng(0);
        }

        return null;
    }

    private void setupAddressPicker() {
        chooseAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = addressInput.getText().toString();
                String startCity = cityView.getText().toString();

                // An entity without a city takes the one shown, so the picker and later saves use
                // the same city.
                if(StringUtil.isEmpty(getEditState().mEntityInfo.getEntity_city()) && !StringUtil.isEmpty(startCity)){
                    getEditState().mEntityInfo.setEntity_city(startCity);
                }

                // A city is required. With no address typed, the device position must not be
                // exactly 0,0, because both coordinates at zero count as no known position.
                if (StringUtil.isEmpty(startCity)) {
                    baseActivity.showAlertDialog(getString(R.string.error), getString(R.string.error_choose_city));
                } else if (StringUtil.isEmpty(address) && UserLocationManager.getInstance().getLatitude() == 0
                        && UserLocationManager.getInstance().getLongitude() == 0) {
                    baseActivity.showAlertDialog(getString(R.string.error),
                            getString(R.string.error_fill_address));
                } else {
                    openLocationPicker();
                }
            }
        });
    }

    private void openLocationPicker() {
        String address = addressInput.getText().toString();
        String city = cityView.getText().toString();
        Intent i = new Intent(baseActivity, CustomLocationMapActivity.class);
        i.putExtra("picking_location", true);
        i.putExtra("mark", true);
        i.putExtra("country", getEditState().mEntityInfo.getEntity_country());
        if (!StringUtil.isEmpty(city)) {
            i.putExtra("city", city);
        } else {
            i.putExtra("city", getEditState().mEntityInfo.getEntity_city());
        }
        // The address takes priority over coordinates: when text is entered only "address" is
        // sent; otherwise the device's current latitude and longitude are sent.
        if(!StringUtil.isEmpty(address)){
            i.putExtra("address", address);
        }else {
            i.putExtra("lat", UserLocationManager.getInstance().getLatitude());
            i.putExtra("lng", UserLocationManager.getInstance().getLongitude());
        }

        // The result returns to the host under request code 1001.
        getActivity().startActivityForResult(i, 1001);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         // A cancelled picker changes nothing.
         if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                getEditState().mEntityInfo.setEntity_address(data.getStringExtra("address"));
                // Missing coordinates read as 0.
                getEditState().mEntityInfo.setLat(data.getDoubleExtra("lat",0));
                getEditState().mEntityInfo.setLng(data.getDoubleExtra("lng",0));

                addressInput.setText(getEditState().mEntityInfo.getEntity_address());
            }else if(requestCode == 3001){
                Log.d("xxxx", "Constants.REQUEST_CODE_SELECT_CITY");
                Bundle extra = data.getExtras();

                String city = extra.getString("selected_name");
                // A different city, compared ignoring case, replaces both the shown and the stored
                // city and clears the address, since that address was chosen for the old city.
                if (extra != null && !cityView.getText().toString().equalsIgnoreCase(city)) {
                    cityView.setText(city);

                    Log.d("xxxx", "Constants.REQUEST_CODE_SELECT_CITY " + city);
                    // update the entity city
                    getEditState().mEntityInfo.setEntity_city(city);

                    // reset the address
                    getEditState().mEntityInfo.setEntity_address("");
                    addressInput.setText("");
                }
            }else if(requestCode == 4000){
                 // A missing extra falls back to code 100. The label is recomputed and is empty if
                 // the code is not a known subcategory.
                 int category_id = data.getIntExtra("category_id", 100);

                 getEditState().mEntityInfo.setEntity_category(category_id);
                 categoryLabel.setText(getCategoryName(getEditState().mEntityInfo.getEntity_category()));
             }
        }
    }

}
