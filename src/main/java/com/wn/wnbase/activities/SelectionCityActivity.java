/*
 * Lets the user pick a city from names passed in the launching Intent, with a pinyin letter
 * sidebar, a text filter and a shortcut for the current GPS city, and returns the choice as the
 * selected_name result. The chosen city and the GPS city live in a CityState persistence object so
 * they survive recreation. initViews takes the GPS city from LocationHelper or, if that is empty,
 * starts a reverse geocode whose callback fills mGPSCityName and calls showGpsCity. Names become
 * SortModel items with a section letter, are sorted by NameComparator and shown through
 * CityAdapter, which the filter and selections update. The done menu item calls submitCity, which
 * finishes only once a city is chosen.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.widgets.sortlistview.CityAdapter;
import com.wn.wnbase.widgets.sortlistview.ClearEditText;
import com.wn.wnbase.widgets.sortlistview.NameComparator;
import com.wn.wnbase.widgets.sortlistview.PinyinHelper;
import com.wn.wnbase.widgets.sortlistview.SideBar;
import com.wn.wnbase.widgets.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merchant.common.StateView;
import com.wn.merchant.R;

public class SelectionCityActivity extends BaseActivity implements GeocodeSearch.OnGeocodeSearchListener {

    private AsyncTask currentTask;

    /**
     * Filled from the name_array extra; when absent it stays null and the list is empty.
     */
    private String[] cityNames;

    private List<SortModel> cityItems;

    private CityAdapter cityAdapter;

    private ClearEditText filterEdit;

    private PinyinHelper characterParser;

    private NameComparator pinyinComparator;

    private SideBar sideBar;

    private TextView dialogText;

    private TextView gpsCityLabel;

    private ImageView gpsSelectedIcon;

    private ListView cityListView;

    private StateView stateView;

    private GeocodeSearch geocodeSearch = null;

    /**
     * The cast holds because createPersistence supplies a CityState.
     */
    public CityState getState() {
        return (CityState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new CityState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.sortlv_page_selection);

        if (getIntent() != null && getIntent().hasExtra("name_array")) {
            cityNames = getIntent().getStringArrayExtra("name_array");

        }

        // Checking savedInstanceState keeps a restored selection from being overwritten by the
        // Intent's initial selected_city on recreation.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("selected_city")) {
            getState().mCityName = getIntent().getStringExtra("selected_city");
        }

        setTitle(getString(R.string.choose_city));
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {

        stateView = new StateView(this, (ViewGroup) findViewById(R.id.container_view));
        characterParser = PinyinHelper.getInstance();
        pinyinComparator = new NameComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        gpsSelectedIcon = (ImageView) findViewById(R.id.gps_city_selected);
        gpsCityLabel = (TextView) findViewById(R.id.gps_city_label);
        // The GPS city is resolved until it is known. After recreation, a persisted mGPSCityName
        // is shown directly.
        if (getState().mGPSCityName == null) {
            String gpsCity = LocationHelper.getInstance().getCityName();

            if (TextUtils.isEmpty(gpsCity)) {
                stateView.setState(StateView.ViewState.STATE_LOADING);

                gpsCityLabel.setText(getString(R.string.getting_current_location));
                geocodeSearch = new GeocodeSearch(this);
                geocodeSearch.setOnGeocodeSearchListener(this);
                // Reverse geocodes LocationHelper's latitude and longitude within a 200 radius
                // using AMAP coordinates; the answer arrives in onRegeocodeSearched.
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(LocationHelper.getInstance().getLatitude(),
                        LocationHelper.getInstance().getLongitude()), 200, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(query);

            } else {
                getState().mGPSCityName = gpsCity;
                showGpsCity();
            }
        } else {
            showGpsCity();
        }

        // The GPS tick is shown only when the chosen city equals the known GPS city.
        gpsSelectedIcon.setVisibility(View.GONE);
        if (getState().mCityName != null && getState().mGPSCityName != null
                && getState().mCityName.equals(getState().mGPSCityName)) {
            gpsSelectedIcon.setVisibility(View.VISIBLE);
        }

        gpsCityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the GPS city is still unknown; otherwise the GPS city
                // becomes the selection and is highlighted in the list too.
                if (TextUtils.isEmpty(getState().mGPSCityName)) {
                    return;
                }
                getState().mCityName = getState().mGPSCityName;
                gpsSelectedIcon.setVisibility(View.VISIBLE);
                cityAdapter.setSelectedCity(getState().mCityName);
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = cityAdapter.getPositionForSection(s.charAt(0));
                // A result of -1 means no city has that section letter, so the list stays where it
                // is.
                if (position != -1) {
                    cityListView.setSelection(position);
                }
            }
        });

        cityListView = (ListView) findViewById(R.id.country_lvcountry);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCity(((SortModel) cityAdapter.getItem(position)).getName());
            }
        });

        // The adapter starts with the sorted full list and the current selection for highlighting.
        cityItems = buildCityList(cityNames);
        Collections.sort(cityItems, pinyinComparator);
        cityAdapter = new CityAdapter(this, cityItems, getState().mCityName);
        cityListView.setAdapter(cityAdapter);

        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCities(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void selectCity(String name) {
        // Picking from the list always hides the GPS tick, even when the name equals the GPS city.
        Log.d("SelectionCityActivity", "name " + name);
        getState().mCityName = name;
        gpsSelectedIcon.setVisibility(View.GONE);
        cityAdapter.setSelectedCity(getState().mCityName);
    }

    private void submitCity() {
        // With no city chosen a toast is shown and the activity stays open.
        if (TextUtils.isEmpty(getState().mCityName)) {
            showToast(getString(R.string.please_select_city));
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            intent.putExtra("selected_name", getState().mCityName);
            finish();
        }
    }

    /**
     * 为ListView填充数据
     */
    private List<SortModel> buildCityList(String[] names) {
        List<SortModel> list = new ArrayList<SortModel>();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                SortModel sortModel = new SortModel();
                sortModel.setName(names[i]);
                // 汉字转换成拼音
                String pinyin = characterParser.getPinyin(names[i]);
                // The section letter is the uppercased first pinyin character, so the pinyin must
                // be non-empty; A to Z become the section and anything else, such as a digit,
                // becomes "#".
                String sortString = pinyin.substring(0, 1).toUpperCase();

                if (sortString.matches("[A-Z]")) {
                    sortModel.setSortLetters(sortString.toUpperCase());
                } else {
                    sortModel.setSortLetters("#");
                }

                list.add(sortModel);
            }
        }

        return list;
    }

    private void filterCities(String name) {

        List<SortModel> filterList = new ArrayList<SortModel>();

        // An empty query reuses cityItems itself rather than a copy; otherwise a city matches when
        // its name contains the query or its pinyin starts with it, both compared
        // case-sensitively.
        if (TextUtils.isEmpty(name)) {
            filterList = cityItems;
        } else {
            filterList.clear();
            for (SortModel sortModel : cityItems) {
                String cityName = sortModel.getName();
                if (cityName.indexOf(name.toString()) != -1 || characterParser.getPinyin(cityName).startsWith(name.toString())) {
                    filterList.add(sortModel);
                }
            }
        }

        // The filtered list is resorted and handed to the adapter with the current selection so
        // the highlight survives filtering.
        Collections.sort(filterList, pinyinComparator);
        cityAdapter.updateListView(filterList, getState().mCityName);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the done item from being added again each time the menu is
        // prepared.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            submitCity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    private void showGpsCity() {
        Log.d("SelectionCityActivity", "setupGpsCity");
        // Shows the GPS city as its name followed by " (GPS)", then re-evaluates the tick against
        // the current selection.
        gpsCityLabel.setText(getState().mGPSCityName + " (GPS)");
        gpsSelectedIcon.setVisibility(View.GONE);
        if (getState().mCityName != null && getState().mGPSCityName != null
                && getState().mCityName.equals(getState().mGPSCityName)) {
            gpsSelectedIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        gpsCityLabel.setText(getString(R.string.cannot_get_address_from_geo));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Only rCode 0 with a formatted address and a city name counts as success.
        if (result != null && rCode == 0 && result.getRegeocodeAddress() != null
                && result.getRegeocodeAddress().getFormatAddress() != null
                && !TextUtils.isEmpty(result.getRegeocodeAddress().getCity())) {
            getState().mGPSCityName = result.getRegeocodeAddress().getCity();
            showGpsCity();
        } else {
            gpsCityLabel.setText(getString(R.string.cannot_get_address_from_geo));
        }
    }

    /**
     * mCityName is the user's current choice and mGPSCityName the resolved GPS city, null until
     * known.
     */
    protected static class CityState extends PersistenceState {
        private String mCityName;
        private String mGPSCityName;
    }
}
