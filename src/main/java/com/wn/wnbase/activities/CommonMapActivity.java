/*
 * Shows an AMap map centred at zoom level 15 on the "lat"/"lng" extras, which default to
 * SearchParams.defaultLatLng when absent. It places a shop marker there and a second marker at
 * LocationHelper's current latitude and longitude. The activity's resume, pause and destroy calls
 * are passed on to the MapView.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.managers.LocationHelper;

import com.wn.merchant.R;
import merchant.config.SearchParams;

public class CommonMapActivity extends BaseActivity {

    private AMap aMap;
    private MapView mapView;
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_map);
        setTitle("地图");
        latitude = getIntent().getDoubleExtra("lat", SearchParams.defaultLatLng[0]);
        longitude = getIntent().getDoubleExtra("lng", SearchParams.defaultLatLng[1]);
        initMap(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView must get the activity's lifecycle calls; the map is created from initMap during
        // onCreate.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView)findViewById(R.id.amap);
        // The saved state goes to the MapView before getMap() is used.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        LatLng latLng = new LatLng(latitude, longitude);
        // Zoom 15 is used; the camera moves at once, with no animation.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        MarkerOptions markerGcoord = new MarkerOptions();
        markerGcoord.position(latLng);
        markerGcoord.draggable(false);
        // Both markers are fixed in place; only their positions and icons differ.
        markerGcoord.icon(BitmapDescriptorFactory.fromResource(R.drawable.shop));
        aMap.addMarker(markerGcoord);

        // Marker for the user's current location.
        double lat = LocationHelper.getInstance().getLatitude();
        double lng = LocationHelper.getInstance().getLongitude();

        MarkerOptions markerMycall = new MarkerOptions();
        markerMycall.position(new LatLng(lat, lng));
        markerMycall.draggable(false);
        markerMycall.icon(BitmapDescriptorFactory.fromResource(R.drawable.me_zh));
        aMap.addMarker(markerMycall);

    }
}
