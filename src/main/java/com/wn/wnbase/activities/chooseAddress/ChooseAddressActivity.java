/*
 * Lets the user pick an address by typing a keyword. Each edit requests AMap input tips for the
 * city shown in the city view, keeps only the tips whose district contains that city, and lists
 * them. The city view is filled from LocationHelper; if that leaves it blank, an asynchronous
 * reverse geocode of the current coordinates fills it instead. Tapping a tip opens
 * ChooseAddressMapActivity for a result, and an OK result from that screen is handed back
 * unchanged as this activity's own result. The tips list is shared by the adapter, the click
 * handler and the tip callback, and only the callback replaces its contents.
 */
package com.wn.wnbase.activities.chooseAddress;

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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.merchant.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressActivity extends BaseActivity {

    private ListView addressList;
    private AddressAdapter addressAdapter;

    private TextView currentAddressView;
    private TextView currentCityView;
    private EditText keywordInput;
    /**
     * Row positions index straight into this list. It is rewritten only in the tip callback, and
     * the adapter is notified right after each rewrite.
     */
    private List<Tip> tips = new ArrayList<Tip>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_address);
        setupActionBar();
        setTitle("选择地址");

        setupViews();
    }


    private void setupViews () {
        addressList = (ListView) findViewById(R.id.addressList);
        addressAdapter = new AddressAdapter();
        addressList.setAdapter(addressAdapter);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped tip travels as a Parcelable under "address", which the map screen
                // reads and geocodes. Request code 1000 is matched in onActivityResult.
                Intent intent = new Intent(ChooseAddressActivity.this, ChooseAddressMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("address", tips.get(position));
                intent.putExtras(bundle);
                startActivityForResult(intent, 1000);
            }
        });

        currentAddressView = (TextView) findViewById(R.id.current_address);
        currentAddressView.setText(LocationHelper.getInstance().getLocationName());


        currentCityView = (TextView) findViewById(R.id.current_city);

        // When not located, the city text is cleared so that the blank check below starts a
        // reverse geocode.
        if (!LocationHelper.getInstance().isLocated()) {
            currentCityView.setText("");
        }
        else {
            currentCityView.setText(LocationHelper.getInstance().getAddress());
        }
        // A blank city also makes the tip filter accept every tip that has a district, because any
        // string contains the empty string. Tip requests then go out with an empty city.
        if (currentCityView.getText() == null || currentCityView.getText().toString().trim().equals("")) {
            // This runs asynchronously, so the city view fills in only when the callback arrives.
            // Tips requested before then use the blank city.
            ReverseGeocoder reverseGeocoder = new ReverseGeocoder();
            reverseGeocoder.startReverseGeocode();
        }

        keywordInput = (EditText) findViewById(R.id.keyword);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Every change starts a new request with a new listener. Because each response
                    // clears the list first, whichever response arrives last decides what is
                    // shown.
                    String newText = s.toString().trim();
                    Inputtips.InputtipsListener inputtipsListener = new Inputtips.InputtipsListener() {
                        @Override
                        public void onGetInputtips(List<Tip> tipList, int rCode) {
                            if (rCode == 0 && tipList != null) {// 正确返回
                                tips.clear();
                                for (Tip t : tipList) {
                                    // The city is read when the response arrives, not when the
                                    // request was made. Tips with a null district are dropped. For
                                    // example, city text "X" keeps a tip whose district is "Y X Z"
                                    // and drops one whose district lacks "X".
                                    if (t.getDistrict() != null && t.getDistrict().contains(currentCityView.getText().toString())) {
                                        tips.add(t);
                                    }
                                }
                                addressAdapter.notifyDataSetChanged();
                            }
                        }
                    };
                    Inputtips inputTips = new Inputtips(ChooseAddressActivity.this, inputtipsListener);
                    inputTips.requestInputtips(newText, currentCityView.getText().toString());// 第一个参数表示提示关键字，第二个参数为城市
                }
                catch (AMapException e) {
                    Log.e("AMapException", e.getErrorMessage());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries data is passed on. A cancelled or empty return leaves
        // this screen open so another tip can be chosen.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The map screen's intent, with its "address", "lat" and "lng" extras, becomes
                    // this activity's result as it is.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    private class AddressAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getTip(position);
        }


        @Override
        public int getCount() {
            return tips.size();
        }


        public Tip getTip(int position) {
            return tips.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Item ids are positions, and these change whenever the tip list is refilled.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated once and then recycled. Both text views are rewritten on every
            // call, so a recycled row never shows the previous tip.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseAddressActivity.this).inflate(R.layout.item_address, null);
            }

            {
                TextView addressView = (TextView) convertView.findViewById(R.id.address_name);
                addressView.setText(getTip(position).getName());
            }

            {
                TextView districtView = (TextView) convertView.findViewById(R.id.address_district);
                districtView.setText(getTip(position).getDistrict());
            }

            return convertView;
        }
    }

    /**
     * Reverse geocodes the LocationHelper coordinates to fill the city view. Only the reverse
     * direction is used, so the forward-geocode callback does nothing.
     */
    private class ReverseGeocoder implements GeocodeSearch.OnGeocodeSearchListener {

        private GeocodeSearch geocodeSearch = null;

        public void startReverseGeocode() {
            geocodeSearch = new GeocodeSearch(ChooseAddressActivity.this);
            geocodeSearch.setOnGeocodeSearchListener(this);
            // Searches within a radius of 2000 around the current point, with the coordinates
            // given in the "autonavi" system.
            RegeocodeQuery query = new RegeocodeQuery(
                new LatLonPoint(LocationHelper.getInstance().getLatitude(), LocationHelper.getInstance().getLongitude()),
                2000, "autonavi");
            geocodeSearch.getFromLocationAsyn(query);
        }


        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

            // A formatted address must be present, even though only the city or province is taken
            // from the result.
            if (regeocodeResult != null && rCode == 0
                && regeocodeResult.getRegeocodeAddress() != null
                && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                String city = regeocodeResult.getRegeocodeAddress().getCity();
                // Falls back to the province when the city comes back empty, so the view is not
                // left blank. For example, a null or "" city shows the province name.
                if (TextUtils.isEmpty(city)) {
                    currentCityView.setText(regeocodeResult.getRegeocodeAddress().getProvince());
                }
                else {
                    currentCityView.setText(city.trim());
                }
            }
        }


        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

        }
    }
}
