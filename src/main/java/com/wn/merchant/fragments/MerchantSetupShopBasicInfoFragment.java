/*
 * First step of shop setup: edits the name, city, mobile-or-fixed flag and address of a
 * MerchantEntity2 kept in the fragment's persistent state. The entity arrives as the "entityInfo"
 * argument, the views are filled from it, and user choices are written back into it as they
 * happen. City and map location are picked in other activities started from the host activity with
 * request codes 3001 and 1001, whose results onActivityResult applies. The host calls
 * validateAndCollect to check and copy the typed fields, then reads the edited object through
 * getEntityInfo.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.merchant.R;
import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.StringUtils;

import merchant.account.AccountInfo;
import merchant.catalog2.MerchantEntity2;
import merchant.common.CityLoader;
import merchant.session.AppState;

public class MerchantSetupShopBasicInfoFragment extends BaseFragment {

    /**
     * Holds the entity being edited so it outlives view recreation; the edits made in this
     * fragment are written to this one object.
     */
    protected static class BasicInfoState extends PersistentState {
        private MerchantEntity2 mEntityInfo;
    }

    public BasicInfoState getState() {
        return (BasicInfoState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new BasicInfoState();
    }

    private android.support.v7.app.ActionBar actionBar;

    private ViewGroup detailAddressContainer;

    private EditText nameInput;

    private TextView cityText;

    private ToggleButton mobileShopSwitch;

    private EditText addressInput;

    private ImageView chooseAddressButton;

    /**
     * Passes the entity as a Serializable argument; onCreate reads it only on first creation.
     */
    public static MerchantSetupShopBasicInfoFragment newInstance(MerchantEntity2 entityInfo) {
        MerchantSetupShopBasicInfoFragment fragment = new MerchantSetupShopBasicInfoFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("entityInfo", entityInfo);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the arguments are not read again, so the entity in the state is not
        // replaced by the argument copy.
        if (savedInstanceState == null && getArguments() != null) {
            getState().mEntityInfo = (MerchantEntity2) getArguments().getSerializable("entityInfo");
        }

        setHasOptionsMenu(true);
        actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps only this step's items in the shared options menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.merchant_register_business, menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_merchant_setup_shop_basic_info, container, false);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    private void initViews(View view, Bundle b) {
        // Runs before the other lookups; on first creation it reads and may fill the entity city,
        // so mEntityInfo must be non-null whenever there is no saved state.
        initCityField(view, b);

        mobileShopSwitch = (ToggleButton) view.findViewById(R.id.mobile_shop_switch);
        detailAddressContainer = (ViewGroup) view.findViewById(R.id.detail_address);
        nameInput = (EditText) view.findViewById(R.id.name_input);
        addressInput = (EditText) view.findViewById(R.id.address_input);
        chooseAddressButton = (ImageView) view.findViewById(R.id.btn_choose_addr);

        if (getState().mEntityInfo != null) {
            // Sets the container and writes the flag back before the switch listener is bound, so
            // the setChecked call below does not run updateFixedState a second time.
            updateFixedState(getState().mEntityInfo.isEntity_is_fixed());
            // Checked means mobile: fixed 0 checks the switch, while 1 or a negative value leaves
            // it unchecked.
            mobileShopSwitch.setChecked(getState().mEntityInfo.isEntity_is_fixed() == 0);

            nameInput.setText(getState().mEntityInfo.getEntity_name());
            addressInput.setText(getState().mEntityInfo.getEntity_address());

            // The address field follows the flag apart from its container: for 0 both are hidden,
            // for 1 both are shown, and for a negative value the container stays visible while the
            // field is hidden.
            if (getState().mEntityInfo.isEntity_is_fixed() > 0) {
                addressInput.setVisibility(View.VISIBLE);
            } else {
                addressInput.setVisibility(View.INVISIBLE);
            }
        }

        bindFixedSwitch();
        bindAddressClick();
    }

    private void bindAddressClick() {
        chooseAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressInput.getText().toString();
                String city = cityText.getText().toString();

                // Copies the shown city into the entity only when the entity has none, so the
                // picker and later checks see a city.
                if (StringUtils.isEmpty(getState().mEntityInfo.getEntity_city()) && !StringUtils.isEmpty(city)) {
                    getState().mEntityInfo.setEntity_city(city);
                }
                // Needs a city, and needs either a typed address or a known device position, which
                // counts as unknown only when latitude and longitude are both 0; e.g. an empty
                // address with lat 0 and lng 0 alerts, while an empty address with lat 31.2 opens
                // the picker.
                if (StringUtils.isEmpty(city)) {
                    activity.showAlert(getString(R.string.error), getString(R.string.error_choose_city));
                } else if (StringUtils.isEmpty(address) && LocationHelper.getInstance().getLatitude() == 0 && LocationHelper.getInstance().getLongitude() == 0) {
                    activity.showAlert(getString(R.string.error), getString(R.string.error_fill_address));
                } else {
                    openLocationPicker();
                }
            }
        });
    }

    /**
     * Starts the map in picking mode, located by the typed address when there is one, else by the
     * current coordinates; the city extra prefers the shown text over the entity's city.
     */
    private void openLocationPicker() {
        String addr = addressInput.getText().toString();
        String city = cityText.getText().toString();
        Intent intent = new Intent(activity, CustomLocationMapActivity.class);
        intent.putExtra("picking_location", true);
        intent.putExtra("mark", true);
        intent.putExtra("country", getState().mEntityInfo.getEntity_country());
        if (!StringUtils.isEmpty(city)) {
            intent.putExtra("city", city);
        } else {
            intent.putExtra("city", getState().mEntityInfo.getEntity_city());
        }
        if (!StringUtils.isEmpty(addr)) {
            intent.putExtra("address", addr);
        } else {
            intent.putExtra("lat", LocationHelper.getInstance().getLatitude());
            intent.putExtra("lng", LocationHelper.getInstance().getLongitude());
        }

        // Started from the host activity, so the result reaches the activity first; this
        // fragment's onActivityResult handles code 1001 only if the activity passes it on.
        getActivity().startActivityForResult(intent, 1001);
    }

    private void initCityField(View view, Bundle b) {
        cityText = (TextView) view.findViewById(R.id.auto_complete_city);

        // Only on first creation is the city chosen: the entity city first, then the account city
        // code unless empty or the literal "null", then the default_city string; the last two
        // choices are also stored in the entity.
        if (b == null) {
            AccountInfo accountInfo = AppState.getInstance().getAccountInfo();

            String entityCity = getState().mEntityInfo.getEntity_city();
            if (!TextUtils.isEmpty(entityCity)) {
                cityText.setText(entityCity);
            } else if (!TextUtils.isEmpty(accountInfo.getCityCode()) && !"null".equals(accountInfo.getCityCode())) {
                cityText.setText(accountInfo.getCityCode());
                getState().mEntityInfo.setEntity_city(accountInfo.getCityCode());
            } else {
                cityText.setText(getString(R.string.default_city));
                getState().mEntityInfo.setEntity_city(getString(R.string.default_city));
            }
        }
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                // Country code defaults to "us"; an account country of "+86" maps to "cn", and any
                // other non-empty value goes to CityLoader as is.
                String country = "us";
                if (!StringUtils.isEmpty(accountInfo.getCountry())) {
                    if (accountInfo.getCountry().equals("+86")) {
                        country = "cn";
                    } else {
                        country = accountInfo.getCountry();
                    }
                }

                String[] citynames = CityLoader.loadCityNames(getActivity(), country);

                Intent i = new Intent(getActivity(), SelectionCityActivity.class);
                // The list shows that country's city names and, when the field is not empty, marks
                // the current city; the pick returns under code 3001, again through the host
                // activity.
                i.putExtra("name_array", citynames);
                if (!TextUtils.isEmpty(cityText.getText().toString())) {
                    i.putExtra("selected_city", cityText.getText().toString());
                }
                getActivity().startActivityForResult(i, 3001);

            }
        });
    }

    private void bindFixedSwitch() {
        mobileShopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked switch means a mobile shop, i.e. not at a fixed address
                updateFixedState(isChecked ? 0 : 1);
            }
        });
    }

    /**
     * Any value other than 0 counts as fixed and reveals both the address container and field,
     * while 0 hides only the container; the value is stored in the entity as given.
     */
    private void updateFixedState(int fixedState) {
        if (fixedState == 0) {
            detailAddressContainer.setVisibility(View.INVISIBLE);
        } else {
            detailAddressContainer.setVisibility(View.VISIBLE);
            addressInput.setVisibility(View.VISIBLE);
        }
        getState().mEntityInfo.setEntity_is_fixed(fixedState);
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
     * Returns null when the typed fields are valid, otherwise the message to show. Checks the
     * name, then a city from the text or failing that the entity, then an address only for a fixed
     * shop, copying each value into the entity as it passes, so a later failure leaves earlier
     * fields already stored. A mobile shop's address is cleared to an empty string.
     */
    public String validateAndCollect() {
        String error = null;

        String name = nameInput.getText().toString();

        if (StringUtils.isEmpty(name)) {
            error = getString(R.string.error_fill_entity_name);
        } else {
            getState().mEntityInfo.setEntity_name(name);
            if (!StringUtils.isEmpty(cityText.getText().toString()) || !StringUtils.isEmpty(getState().mEntityInfo.getEntity_city())) {
                if (!StringUtils.isEmpty(cityText.getText().toString())) {
                    getState().mEntityInfo.setEntity_city(cityText.getText().toString());
                }
                if (getState().mEntityInfo.isEntity_is_fixed() > 0) {
                    String address = addressInput.getText().toString();
                    if (!StringUtils.isEmpty(address)) {
                        getState().mEntityInfo.setEntity_address(address);
                    } else {
                        return getString(R.string.error_fill_address);
                    }
                } else {
                    getState().mEntityInfo.setEntity_address("");
                }
            } else {
                error = getString(R.string.error_choose_city);
            }
        }
        return error;

    }

    /**
     * Returns the state's own object with all edits applied, not a copy.
     */
    public MerchantEntity2 getEntityInfo() {
        return getState().mEntityInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // Missing coordinates read as 0; the address from the picker is stored and also
                // shown in the field.
                getState().mEntityInfo.setEntity_address(data.getStringExtra("address"));
                getState().mEntityInfo.setLat(data.getDoubleExtra("lat", 0d));
                getState().mEntityInfo.setLng(data.getDoubleExtra("lng", 0d));

                addressInput.setText(getState().mEntityInfo.getEntity_address());
            } else if (requestCode == 3001) {
                // The picked city arrives as "selected_name" and replaces both the shown text and
                // the entity city.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String cityName = bundle.getString("selected_name");
                    cityText.setText(cityName);
                    getState().mEntityInfo.setEntity_city(cityName);
                }
            }
        }
    }

}
