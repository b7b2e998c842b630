/*
 * Shows a map with the user's own position and a list of other positions, all read from the
 * starting intent, as markers. onCreate reads the extras, gets the map from the MapView and calls
 * refreshMarkers once. The remaining lifecycle methods pass each activity callback on to the
 * MapView. The invoke_source extra decides where the camera starts: on the user's marker for 1, or
 * on the other marker when the source is 2 and exactly one other marker was passed.
 */
package com.wn.wnbase.activities.paihuo;

import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;
import merchant.applicant.ApplicantLocationView;
import com.wn.merchant.R;

import java.util.List;

public class HelpMapActivity extends BaseActivity {

    private int invokeSource;
    private WNMarker myMarker;
    private List<WNMarker> otherMarkers;

    private MapView mapView;
    private AMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_map);
        setupActionBar();
        setTitle("地图");
        // A missing extra falls back to 1, which centres the camera on the user's own marker at
        // zoom 15.
        invokeSource = getIntent().getIntExtra("invoke_source", 1);
        myMarker = getIntent().getParcelableExtra("key_me");
        otherMarkers = getIntent().getParcelableArrayListExtra("key_other");

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);//创建地图
        map = mapView.getMap();

        refreshMarkers();
    }

    private void refreshMarkers(){
        // Clearing first means a repeated call redraws the markers instead of stacking duplicates
        // on the map.
        map.clear();

        //设置我的位置标记
        LatLng pMarker = this.myMarker.getPosition();
        MarkerOptions wmarker = new MarkerOptions();
        wmarker.position(pMarker);
        wmarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
        map.addMarker(wmarker);

        if (invokeSource == 1) {
            //地图视角移动到我的位置上
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pMarker, 15f));
        }

        //设置其他标记
        for (WNMarker wnMarker : otherMarkers) {
            LatLng ll = wnMarker.getPosition();
            MarkerOptions other = new MarkerOptions();
            other.position(ll);
            // Each other marker's icon is a bitmap drawn by an ApplicantLocationView built with
            // that marker's title, so the title shows on the map itself.
            other.icon(BitmapDescriptorFactory.fromBitmap(new ApplicantLocationView(this, wnMarker.getTitle()).getApplicantBitmap()));
            map.addMarker(other);

            // With source 2 and two or more other markers, no camera move happens and the map
            // keeps its initial view.
            if (invokeSource == 2 && otherMarkers.size() == 1) {
                //地图视角移动到报名者的位置上
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15f));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
