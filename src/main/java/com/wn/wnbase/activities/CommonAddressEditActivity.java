/*
 * Edits one common address passed in as the "address" extra, or fills in a new one when "isadd" is
 * true. Typing in the address field sends an AMap input-tips request for the text and the city
 * label. Results whose district contains the label's text fill the suggestion list. Picking a
 * suggestion opens ChooseAddressMapActivity; when that returns OK, the address is written to
 * CommonAddressStore, AppState reloads its addresses, and this activity finishes with RESULT_OK.
 * The city label opens a city picker for the country chosen in the spinner. The spinner is filled
 * from the country_array resource and starts on the account's country.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.wn.wnbase.activities.chooseAddress.ChooseAddressMapActivity;
import com.wn.wnbase.adapters.PlaceAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.List;

import merchant.common.CityLoader;
import merchant.common.InputChecker;
import merchant.storage.CommonAddressStore;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;
import merchant.session.CountryInfo;

/**
 * All pickers and results write into the same address object, which is only stored once a map
 * result comes back.
 */
public class CommonAddressEditActivity extends BaseActivity {

    protected InputChecker addressHelper;
    private EditText addressNameInput;
    private EditText addressInput;

    private TextView cityNameLabel;

    private String[] countryArray;
    private ArrayList<CountryInfo> countries;
    private CountryInfo selectedCountry;
    private ArrayAdapter<CountryInfo> countryAdapter;
    private Spinner countrySpinner;

    /**
     * Deserialized from the intent; the spinner, the city picker and map results all change it in
     * place before it is stored.
     */
    private AddressInfo address;
    private ListView addressListView;
    private TipAdapter tipAdapter;
    /**
     * Filtered suggestions shared by the input-tips callback, which refills it, and TipAdapter,
     * which draws it.
     */
    private List<Tip> tips = new ArrayList<Tip>();

    private boolean ignoreCountryChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_address_edit);
        setupActionBar();

        // Without an address extra there is nothing to edit, so the activity closes at once.
        if (getIntent() == null || !getIntent().hasExtra("address")) {
            finish();
            return ;
        }

        countries = new ArrayList<CountryInfo>();
        setTitle(getString(R.string.edit_address));

        if (this.getIntent().hasExtra("isadd") && getIntent().getBooleanExtra("isadd", false)) {
            setTitle("添加地址");
        }

        addressListView = (ListView)findViewById(R.id.addressList);
        tipAdapter = new TipAdapter();
        addressListView.setAdapter(tipAdapter);

        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(CommonAddressEditActivity.this, ChooseAddressMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("city_name", cityNameLabel.getText().toString().trim());
                // The chosen Tip is passed as a parcelable with the current city label text;
                // request code 1000 selects the save path in onActivityResult.
                bundle.putParcelable("address", tips.get(position));
                intent.putExtras(bundle);
                startActivityForResult(intent, 1000);
            }
        });

        address = (AddressInfo) getIntent().getSerializableExtra("address");
        addressHelper = new InputChecker(this);
        addressNameInput = (EditText)findViewById(R.id.address_name);
        addressInput = (EditText) findViewById(R.id.address_input);
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Every text change starts a new request with the trimmed text, limited to the
                    // city shown in the label.
                    String newText = s.toString().trim();
                    Inputtips inputTips = new Inputtips(CommonAddressEditActivity.this,
                            new Inputtips.InputtipsListener() {

                                @Override
                                public void onGetInputtips(List<Tip> list, int i) {
                                    // Only a result code of 0 with a non-null list replaces the
                                    // suggestions; any other response leaves the previous list on
                                    // screen.
                                    if (i == 0) {
                                        if (list != null) {
                                            // Keep only tips inside the chosen city.
                                            tips.clear();
                                            for (Tip poi : list) {
                                               // A simple substring test: with the label showing
                                               // "C", a tip is kept only if its district text
                                               // contains "C".
                                               if(poi.getDistrict().contains(cityNameLabel.getText().toString())){
                                                   tips.add(poi);
                                               }
                                            }
                                            tipAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                    inputTips.requestInputtips(newText, cityNameLabel.getText().toString());
                } catch (AMapException e) {
                    Log.e("AMapException", e.getErrorMessage());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The label must be found before the setText below, since setting the address text fires
        // onTextChanged, which reads the label.
        cityNameLabel = (TextView)findViewById(R.id.city_name_label);

        // An address whose ID is 1 keeps its name; the name field is disabled for it.
        if (address.getAddressID() == 1) {
            addressNameInput.setEnabled(false);
        }

        // Edit texts restore their own text on recreation, the city label does not. ignoreCountryChange
        // keeps the first spinner callback from clearing the city just loaded.
        if (savedInstanceState == null) {
            addressNameInput.setText(address.getAddressName());
            addressInput.setText(address.getAddress());
        }
        cityNameLabel.setText(address.getCityName());
        // Set after the label is filled so the spinner's first selection callback keeps that city.
        ignoreCountryChange = true;

        cityNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses selectedCountry, which setupCountrySpinner sets at the end of onCreate,
                // before the user can tap the label.
                String[] cities = CityLoader
                        .loadCityNames(CommonAddressEditActivity.this, selectedCountry.getCountryTwoLetterCode());
                Intent intent = new Intent(CommonAddressEditActivity.this, SelectionCityActivity.class);
                intent.putExtra("name_array", cities);
                if(!TextUtils.isEmpty(address.getCityName())) {
                    intent.putExtra("selected_city", address.getCityName());
                }
                // Request code 3001 returns the chosen name as "selected_name", which replaces the
                // city.
                startActivityForResult(intent, 3001);
            }
        });

        setupCountrySpinner(savedInstanceState);
    }

    /**
     * Builds one CountryInfo per resource entry and selects the account's country, or index 0 when
     * no entry's code matches.
     */
    private void setupCountrySpinner(Bundle savedInstanceState) {
        countrySpinner = (Spinner)findViewById(R.id.sp_country_area);

        String localCountryCode = AppState.getInstance().getAccountInfo().getCountry();

        int selIndex = 0;
        countryArray = getResources().getStringArray(R.array.country_array);

        // Entries are "name|phone prefix|two letter code".
        for (int i = 0; i < countryArray.length; ++i) {

            // For example, an entry "N|P|CC" gives name N, phone prefix P and code CC; each entry
            // must have at least three parts or indexing fails.
            String countryName = countryArray[i].split("\\|")[0];
            String countryPhonePrefixCode = countryArray[i].split("\\|")[1];
            String countryTwoLetterCode = countryArray[i].split("\\|")[2];

            // The match ignores case, and if several entries share the code the last one wins.
            if (localCountryCode.equalsIgnoreCase(countryTwoLetterCode)) {
                selIndex = i;
            }

            CountryInfo country = new CountryInfo(countryName, countryPhonePrefixCode, countryTwoLetterCode);
            countries.add(country);
        }

        selectedCountry = countries.get(selIndex);

        countryAdapter = new ArrayAdapter<CountryInfo>(this, R.layout.item_text_dropdown, countries);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String countryPrefixCode = countries.get(position).getCountryPhonePrefixCode();
                selectedCountry = countries.get(position);
                // The chosen code goes both to PlaceAutoCompleteAdapter's shared setting and to
                // the address being edited.
                PlaceAutoCompleteAdapter.setCountryCode(selectedCountry.getCountryTwoLetterCode());
                address.setCountry(selectedCountry.getCountryTwoLetterCode());


                // After the first callback the flag is false, so any later country change clears
                // the city, which may not belong to the new country.
                if (!ignoreCountryChange)
                    cityNameLabel.setText("");
                ignoreCountryChange = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // On recreation the spinner keeps its restored selection instead of being reset to the
        // account's country.
        if (savedInstanceState == null) {
            countrySpinner.setSelection(selIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result changes nothing.
        if (resultCode != RESULT_OK ) {
            return;
        }

        // The map result carries the address text and lat/lng as strings; the typed name and
        // selected country are copied in before the store is updated.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {

            address.setAddress(data.getStringExtra("address"));
            address.setLat("" + data.getStringExtra("lat"));
            address.setLng(""+data.getStringExtra("lng"));
            address.setAddressName(addressNameInput.getText().toString());
            address.setCountry(selectedCountry.getCountryTwoLetterCode());
            CommonAddressStore.getInstance().updateCommonAddress(address);
            double lat = data.getDoubleExtra("lat", 0D);
            double lng = data.getDoubleExtra("lng", 0D);
            Log.d("CommonAddressEdit", "lang " + lat + "lng" + lng);

            // AppState is reloaded so that CommonAddressActivity, which checks for RESULT_OK,
            // copies the updated addresses.
            AppState.getInstance().loadCommonAddress();
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (requestCode == 1001) {

            address.setAddress(data.getStringExtra("address"));
            address.setLat("" + data.getDoubleExtra("lat", 0.0D));
            address.setLng(""+data.getDoubleExtra("lng", 0.0D));
            address.setAddressName(addressNameInput.getText().toString());
            address.setCountry(selectedCountry.getCountryTwoLetterCode());
            CommonAddressStore.getInstance().updateCommonAddress(address);
            double lat = data.getDoubleExtra("lat", 0D);
            double lng = data.getDoubleExtra("lng", 0D);
            Log.d("CommonAddressEdit", "lang " + lat + "lng" + lng);

            AppState.getInstance().loadCommonAddress();
            setResult(RESULT_OK, new Intent());
            finish();


        } else if (requestCode == 3001) {
            // The city picker's answer only updates the address and label; nothing is stored until
            // a map result arrives.
            Bundle bd = data.getExtras();
            if (bd != null) {
                String cn = bd.getString("selected_name");
                address.setCityName(cn);
                cityNameLabel.setText(address.getCityName());
            }
        }
    }

    /**
     * Draws the filtered tips, showing each one's name and district; convertView is reused when
     * the list passes one in.
     */
    private class TipAdapter extends BaseAdapter {


        @Override
        public Object getItem(int i) {
            return getTip(i);
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        public Tip getTip(int i) {
            return tips.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CommonAddressEditActivity.this).inflate(R.layout.item_address, null);
            }
            final TextView name = (TextView)convertView.findViewById(R.id.address_name);
            name.setText(getTip(i).getName());

            final TextView adrress = (TextView)convertView.findViewById(R.id.address_district);
            adrress.setText(getTip(i).getDistrict());

            return convertView;
        }
    }
}
