/*
 * Shows a map for choosing one point and turns that point into a text address. A tip passed in
 * under "address" is forward geocoded. Its first hit moves the camera, becomes the selected
 * coordinates and gets a marker, and is then reverse geocoded to a formatted address shown in the
 * address view. A map tap goes straight to the marker and reverse-geocode steps. One GeocodeSearch
 * serves both directions with this activity as its listener, and the confirm menu item returns the
 * selected address and coordinates to the caller.
 */
package com.wn.wnbase.activities.chooseAddress;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Tip;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.LatLngConverter;
import com.wn.merchant.R;

public class ChooseAddressMapActivity extends BaseActivity
    implements AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {

    private MapView mapView;
    private AMap aMap;
    private GeocodeSearch geocodeSearch;

    private TextView addressView;
    /**
     * Starts as the tip's name and is replaced by the formatted address after each successful
     * reverse geocode. It stays null if there was no tip and no lookup has succeeded.
     */
    private String selectedAddress;
    /**
     * These stay 0.0 until a geocode hit or a map tap sets them, and in that case confirm returns
     * the zeros.
     */
    private double selectedLatitude;
    private double selectedLongitude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        setupActionBar();
        setTitle("选择地址");

        mapView = (MapView) findViewById(R.id.amap);
        // The MapView must receive onCreate with the saved state before getMap is used. The
        // lifecycle overrides at the end forward the remaining calls.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapClickListener(this);

        addressView = (TextView) findViewById(R.id.address);

        final LatLng locationLatLng = new LatLng(LocationHelper.getInstance().getLatitude(), LocationHelper.getInstance().getLongitude());
        // Opens on the current location at zoom 17, before any tip has been geocoded.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 17));

        geocodeSearch = new GeocodeSearch(ChooseAddressMapActivity.this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        if (getIntent().hasExtra("address")) {
            Tip address = getIntent().getParcelableExtra("address");
            selectedAddress = address.getName();
            if (address.getDistrict() != null) {
                // Prefixing the district narrows the name search; for example, district "D" and
                // name "N" query "DN". The tip's adcode is passed as the city.
                GeocodeQuery query = new GeocodeQuery(address.getDistrict() + address.getName(), address.getAdcode());
                geocodeSearch.getFromLocationNameAsyn(query);
            }
            else {
                GeocodeQuery query = new GeocodeQuery(address.getName(), address.getAdcode());
                geocodeSearch.getFromLocationNameAsyn(query);
            }
        }
    }


    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

        if (rCode == 0 &&
            regeocodeResult != null &&
            regeocodeResult.getRegeocodeAddress() != null &&
            regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {

            // Replaces the tip name, so confirm returns the geocoder's fuller address whenever one
            // is found.
            selectedAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();

            addressView.setVisibility(View.VISIBLE);
            addressView.setText(selectedAddress);
        }
        else {
            // On failure the earlier selectedAddress and any coordinates are kept, so confirm
            // still returns them.
            showToast("无法获取目标位置");
        }
    }


    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

        if (i == 0 && geocodeResult != null &&
            geocodeResult.getGeocodeAddressList() != null &&
            geocodeResult.getGeocodeAddressList().size() > 0) {

            // Only the first match is used, even when the geocoder returns several.
            GeocodeAddress geocodeAddress = geocodeResult.getGeocodeAddressList().get(0);
            if (geocodeAddress.getLatLonPoint() != null) {

                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLngConverter.toLatLng(geocodeAddress.getLatLonPoint()), 17));


                selectedLatitude = geocodeAddress.getLatLonPoint().getLatitude();
                selectedLongitude = geocodeAddress.getLatLonPoint().getLongitude();
                LatLng latLng = new LatLng(selectedLatitude, selectedLongitude);

                // Clearing the map first keeps a single marker, for the current choice only.
                aMap.clear();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
                aMap.addMarker(markerOptions);

                // The point is reverse geocoded within a radius of 200 to get a readable address
                // for it. The answer arrives in onRegeocodeSearched.
                RegeocodeQuery query = new RegeocodeQuery(LatLngConverter.toLatLonPoint(latLng), 200, "autonavi");

                geocodeSearch.getFromLocationAsyn(query);
            }
            else {
                showToast("无法获取目标的地理位置");
                addressView.setVisibility(View.GONE);
            }
        }
        else {
            showToast("无法显示目标位置");
            addressView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onMapClick(LatLng latLng) {

        // A tap overrides any geocoded point straight away. The address text changes only when the
        // reverse geocode answers.
        selectedLatitude = latLng.latitude;
        selectedLongitude = latLng.longitude;

        aMap.clear();
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
        aMap.addMarker(markerOptions);

        RegeocodeQuery query = new RegeocodeQuery(LatLngConverter.toLatLonPoint(latLng), 200, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        if (item.getItemId() == R.id.action_confirm) {
            Intent intent = new Intent();
            intent.putExtra("address", selectedAddress);
            // Coordinates go back as strings made by concatenation, so 31.5 becomes "31.5", and
            // the caller must parse them.
            intent.putExtra("lat", "" + selectedLatitude);
            intent.putExtra("lng", "" + selectedLongitude);

            setResult(RESULT_OK, intent);
            finish();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is given each lifecycle call so that it resumes, pauses, saves and frees its
        // map state together with the activity.
        mapView.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


}
