/*
 * Shows a location on an AMap 2D map inside a fragment and, depending on flags in the shared state
 * from getState(), lets the user pick a point by tapping, marks the device's current position, and
 * draws a keyed set of extra markers with info windows. Forward geocoding (city and address to a
 * point) and reverse geocoding (point to address and city) share one GeocodeSearch, whose async
 * callbacks write mLat, mLng, mAddress and mCity back into the state, place the picked marker and
 * call buildResultBundle. The root view is inflated once and reused, and setupMap must run before
 * onActivityCreated, onResume or any geocoding call, because those use the map, address view,
 * state view and geocodeSearch it creates. Current-position updates arrive through an event-bus
 * subscription that is registered and unregistered under the same mShowCurrentPosition flag.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.activities.CommonMapActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.FontUtil;
import com.wn.wnbase.util.LatLngConverter;
import com.wn.wnbase.util.StringUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import com.squareup.otto.Subscribe;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;
import merchant.event.Tagged;
import merchant.map.LocationInfo;
import merchant.common.StateView;

public class CustomLocationGaodeMapFragment extends CustomLocationFragment implements AMap.InfoWindowAdapter,
        AMap.OnMarkerClickListener, GeocodeSearch.OnGeocodeSearchListener {
    // When set, tapping a read-only map does not open CommonMapActivity.
    public static boolean skipMapClickIntent;

    /**
     * Receives the forwarded lifecycle calls; onDestroy sets it to null, and onSaveInstanceState
     * checks for null before using it.
     */
    private MapView mapView = null;

    private AMap aMap = null;

    /**
     * Read once from the map in setupMap; whenever map_target is 1, the camera is moved a second
     * time at this zoom, overriding zoomScale.
     */
    private float maxZoom;

    private float minZoom;

    private LinearLayout mapPanel;

    private TextView headerLabel;

    private StateView stateController;

    /**
     * The point last chosen by a tap, by moveMarker or from stored coordinates;
     * onRegeocodeSearched places the picked marker here again when the address arrives.
     */
    private LatLng selectedLatLng;

    /**
     * At most one current-position marker and at most one picked marker exist at a time: each is
     * removed before its replacement is added.
     */
    private Marker currentLocationMarker;

    private Marker pickedMarker;

    /**
     * Keyed by LocationInfo.id and kept in step with the keys of getState().mOtherLocations by
     * addLocation and removeLocation.
     */
    private TreeMap<String, Marker> otherMarkers;

    private GeocodeSearch geocodeSearch = null;

    /**
     * Kept across view recreation, so the map is set up only once per fragment instance.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any view exists, so the marker bookkeeping is ready when
        // onActivityCreated calls onMapReady.
        this.otherMarkers = new TreeMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view may still be attached to its previous container; a view can have only one
        // parent, so it is detached before being returned again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.page_map_gaode_location, container, false);
            setupMap(this.rootView, savedInstanceState);
        } else if (this.rootView.getParent() != null) {
            ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
        }
        // Uses the same flag as onDestroyView, so every registration on the bus is paired with an
        // unregistration.
        if (getState().mShowCurrentPosition)
            WNBaseApplication.getGlobalConfig().register(this);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        if (getState().mShowCurrentPosition)
            WNBaseApplication.getGlobalConfig().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mapView != null)
            this.mapView.onSaveInstanceState(outState);
    }

    private void setupMap(View view, Bundle savedInstanceState) {
        this.mapPanel = ((LinearLayout) view.findViewById(R.id.map_panel));
        this.mapView = (MapView) view.findViewById(R.id.gaode_map_view);
        // The MapView gets its saved state here, before getMap is called, so the map can restore
        // its camera and settings.
        this.mapView.onCreate(savedInstanceState);
        this.aMap = this.mapView.getMap();
        this.maxZoom = this.aMap.getMaxZoomLevel();
        this.minZoom = this.aMap.getMinZoomLevel();
        // The fragment itself supplies the info windows and handles marker clicks for this map.
        this.aMap.setInfoWindowAdapter(this);
        this.aMap.setOnMarkerClickListener(this);
        this.headerLabel = ((TextView) view.findViewById(R.id.map_header_label));
        this.addressView = ((TextView) view.findViewById(R.id.address_label));
        this.addressView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        if (getState().mShowHeader) {
            this.headerLabel.setVisibility(View.VISIBLE);
            this.addressView.setVisibility(View.VISIBLE);
            // The header text changes only when mapUse is exactly "common_address"; in every other
            // case the layout's default header text stays.
            if ((!StringUtils.isEmpty(this.mapUse)) && ("common_address".equals(this.mapUse)))
                this.headerLabel.setText(getString(R.string.map_choose_common_address));
        } else {
            this.headerLabel.setVisibility(View.GONE);
            this.addressView.setVisibility(View.GONE);
        }
        // Overlays a loading state on mapPanel; each geocode request sets STATE_LOADING and each
        // callback resets it to STATE_NULL.
        this.stateController = new StateView(getActivity(), this.mapPanel);
        this.geocodeSearch = new GeocodeSearch(getActivity());
        this.geocodeSearch.setOnGeocodeSearchListener(this);
        // In picking mode, a tap saves the coordinates in the state, moves the picked marker there
        // and starts a reverse lookup whose address arrives in onRegeocodeSearched.
        if (getState().mPickingLocation) {
            this.aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    CustomLocationGaodeMapFragment.this.getState().mLat = latLng.latitude;
                    CustomLocationGaodeMapFragment.this.getState().mLng = latLng.longitude;
                    Log.d("CustomLocationBaiduMapFragment", "lang " + CustomLocationGaodeMapFragment.this.getState().mLat + "lng" + CustomLocationGaodeMapFragment.this.getState().mLng);
                    CustomLocationGaodeMapFragment.this.selectedLatLng = latLng;
                    CustomLocationGaodeMapFragment.this.placeMarker(LatLngConverter.toLatLonPoint(latLng));
                    CustomLocationGaodeMapFragment.this.reverseGeocode(latLng);
                }
            });
        } else {
            AMapOptions aMapOptions = new AMapOptions();
            aMapOptions.compassEnabled(false);
            aMapOptions.scrollGesturesEnabled(false);
            aMapOptions.zoomGesturesEnabled(false);
            aMapOptions.zoomControlsEnabled(false);
            aMapOptions.scaleControlsEnabled(false);
            // In read-only mode, every gesture and control is turned off through the map's own
            // UiSettings.
            this.aMap.getUiSettings().setCompassEnabled(false);
            this.aMap.getUiSettings().setScrollGesturesEnabled(false);
            this.aMap.getUiSettings().setZoomGesturesEnabled(false);
            this.aMap.getUiSettings().setZoomControlsEnabled(false);
            this.aMap.getUiSettings().setScaleControlsEnabled(false);
            if (!skipMapClickIntent)
                this.aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng latLng) {
                        Intent intent = new Intent(CustomLocationGaodeMapFragment.this.getActivity(),
                                CommonMapActivity.class);
                        // The intent carries the stored state coordinates, not the point that was
                        // tapped.
                        intent.putExtra("lat", CustomLocationGaodeMapFragment.this.getState().mLat);
                        intent.putExtra("lng", CustomLocationGaodeMapFragment.this.getState().mLng);
                        CustomLocationGaodeMapFragment.this.startActivity(intent);
                    }
                });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears everything drawn on the map, and the markers are then redrawn from the state.
        this.aMap.clear();
        this.addressView.setText(getState().mAddress);
        // If the address or the city is empty, the stored coordinates are used only when both are
        // nonzero; for example mLat 31.2 with mLng 0 shows nothing. When both address and city are
        // present, the point is found by forward geocoding instead.
        if ((StringUtils.isEmpty(getState().mAddress)) || (StringUtils.isEmpty(getState().mCity))) {
            if ((getState().mLat != 0.0D) && (getState().mLng != 0.0D)) {
                this.selectedLatLng = new LatLng(getState().mLat, getState().mLng);
                showLocation(getState().mLat, getState().mLng);
                searchAddressAt(getState().mLat, getState().mLng);
            }
        } else {
            geocodeAddress(getState().mCity, getState().mAddress);
        }
        // Redraws the extra markers kept in mOtherLocations.
        onMapReady();
    }

    @Override
    protected void geocodeAddress(String city, String address) {
        // Null inputs become empty strings, so the isEmpty check below decides the query without a
        // separate null case.
        if (city == null)
            city = "";
        if (address == null)
            address = "";
        Log.d("CustomLocationBaiduMapFragment", "getLocationFromCityAndAddress " + city + " " + address);
        GeocodeQuery query;
        // With no address, the city is searched as its own place name; for example city "X" with a
        // null address builds GeocodeQuery("X", "X").
        if (TextUtils.isEmpty(address)) {
            query = new GeocodeQuery(city, city);
            this.geocodeSearch.getFromLocationNameAsyn(query);
            this.stateController.setState(StateView.ViewState.STATE_LOADING);
        } else {
            query = new GeocodeQuery(address, city);
            this.geocodeSearch.getFromLocationNameAsyn(query);
            this.stateController.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    private void searchAddressAt(double lat, double lng) {
        reverseGeocode(new LatLng(lat, lng));
    }

    private void reverseGeocode(LatLng latLng) {
        // Searches within a radius of 200 around the point; the result is delivered to
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude,
                latLng.longitude), 200.0F, "autonavi");
        this.geocodeSearch.getFromLocationAsyn(query);
        this.stateController.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The MapView needs the fragment's pause and resume forwarded to it.
        this.mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
        // The current-position marker is redrawn on every resume, so a location that changed while
        // paused is picked up.
        if (getState().mShowCurrentPosition) {
            showCurrentLocation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because it is set to null after destruction, and onSaveInstanceState relies on
        // that null.
        if (this.mapView != null) {
            this.mapView.onDestroy();
            this.mapView = null;
        }
        Log.d("CustomLocationBaiduMapFragment", "On Destroy");
    }

    @Override
    protected void showLocation(double lat, double lng) {
        // Only draws the marker; nothing here looks up the address.
        placeMarker(new LatLonPoint(lat, lng));
    }

    /**
     * Replaces the picked marker. The camera moves to the point at zoomScale unless the camera is
     * kept on the current location, and map_target 1 moves it again at maxZoom, so the later move
     * decides the final zoom. The icon is mMarkDrawableID when it is positive and the default
     * place icon otherwise.
     */
    private void placeMarker(LatLonPoint point) {
        if (this.pickedMarker != null)
            this.pickedMarker.remove();
        this.pickedMarker = null;
        if (!getState().mFocusOnCurrentLocation)
            this.aMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(LatLngConverter.toLatLng(point), this.zoomScale));
        if (getState().map_target == 1) {
            this.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngConverter.toLatLng(point),
                    this.maxZoom));
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(LatLngConverter.toLatLng(point));
        markerOptions.draggable(getState().mMarkMode);
        if (getState().mMarkDrawableID > 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(getState().mMarkDrawableID));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_place));
        }
        markerOptions.visible(true);
        markerOptions.anchor(0.5f, 0.5f);
        this.pickedMarker = this.aMap.addMarker(markerOptions);
    }

    @Override
    public void moveCamera(double lat, double lng) {
        // Same two-step camera move as placeMarker, but it always applies zoomScale first,
        // whatever mFocusOnCurrentLocation says.
        this.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLngConverter.toLatLng(new LatLonPoint(lat, lng)), this.zoomScale));
        if (getState().map_target == 1) {
            this.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLngConverter.toLatLng(new LatLonPoint(lat, lng)), this.maxZoom));
        }
    }

    @Override
    public void markCurrentLocation() {
        showCurrentLocation();
    }

    /**
     * Runs only when a current location exists and the map has been created. It prefers the
     * address stored in AppState over the LocationHelper fix, and it moves the camera only when
     * mFocusOnCurrentLocation is set or map_target is 1.
     */
    private void showCurrentLocation() {
        if ((hasCurrentLocation()) && (this.aMap != null)) {
            if (this.currentLocationMarker != null)
                this.currentLocationMarker.remove();
            this.currentLocationMarker = null;
            LatLonPoint point;
            if (AppState.getInstance().currentAddressInfo == null) {
                point = new LatLonPoint(LocationHelper.getInstance().getLatitude(), LocationHelper
                        .getInstance().getLongitude());
            } else {
                AddressInfo addressInfo = AppState.getInstance().currentAddressInfo;
                point = new LatLonPoint(addressInfo.getLat(), addressInfo.getLng());
            }
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(LatLngConverter.toLatLng(point));
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bubble_me));
            markerOptions.visible(true);
            markerOptions.anchor(0.5f, 0.5f);
            this.currentLocationMarker = this.aMap.addMarker(markerOptions);
            if (getState().mFocusOnCurrentLocation) {
                this.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngConverter.toLatLng(point),
                        this.zoomScale));
            }
            if (getState().map_target == 1) {
                this.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngConverter.toLatLng(point),
                        this.maxZoom));
            }
            // Asks the MapView to redraw; postInvalidate may be called from any thread.
            this.mapView.postInvalidate();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int resultCode) {
        // The search result can arrive after the fragment has left its activity, and getActivity
        // and getString would then have nothing to work with.
        if (isAttached()) {
            this.stateController.setState(StateView.ViewState.STATE_NULL);
            if ((result != null) && (resultCode == 0) && (result.getGeocodeAddressList() != null)
                    && (result.getGeocodeAddressList().size() > 0)) {
                // Only the first match is used; a match that has no point gets the same toast as a
                // failed search.
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                if (address.getLatLonPoint() == null) {
                    Toast.makeText(getActivity(), getString(R.string.cannot_get_geo_from_address), Toast.LENGTH_LONG).show();
                } else {
                    // The state is updated before placeMarker and buildResultBundle, so the result
                    // bundle holds the new coordinates.
                    getState().mLat = address.getLatLonPoint().getLatitude();
                    getState().mLng = address.getLatLonPoint().getLongitude();
                    placeMarker(address.getLatLonPoint());
                    buildResultBundle();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.cannot_get_geo_from_address), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
        if (isAttached()) {
            this.stateController.setState(StateView.ViewState.STATE_NULL);
            // Counts as success only when the code is 0 and a formatted address is present;
            // otherwise the stored address and city stay as they were.
            if ((result != null) && (resultCode == 0) && (result.getRegeocodeAddress() != null)
                    && (result.getRegeocodeAddress().getFormatAddress() != null)) {
                // Stays null when the search began from stored state in onActivityCreated without
                // a selected point, and then no marker is placed here.
                if (this.selectedLatLng != null)
                    placeMarker(LatLngConverter.toLatLonPoint(this.selectedLatLng));
                getState().mAddress = result.getRegeocodeAddress().getFormatAddress();
                getState().mCity = result.getRegeocodeAddress().getCity();
                this.addressView.setText(result.getRegeocodeAddress().getFormatAddress());
                buildResultBundle();
            } else {
                Toast.makeText(getActivity(), getString(R.string.cannot_get_address_from_geo), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Bus callback: an event tagged 4 redraws the current-position marker, and any other tag is
     * ignored.
     */
    @Subscribe
    public void dataChange(Tagged event) {
        if (!isAttached()) {
            Log.d("CustomLocationBaiduMapFragment", "!isAttachedToActivity");
        } else if (event.getTag() == 4) {
            showCurrentLocation();
        }
    }

    @Override
    public void addLocation(LocationInfo locationInfo) {
        Marker marker;
        MarkerOptions markerOptions;
        // A duplicate id is ignored, so the first LocationInfo for an id stays until
        // removeLocation.
        if (this.otherMarkers.get(locationInfo.id) == null) {
            markerOptions = new MarkerOptions();
            markerOptions.position(LatLngConverter.toLatLng(new LatLonPoint(locationInfo.lat,
                    locationInfo.lng)));
            markerOptions.draggable(getState().mMarkMode);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(locationInfo.bubbleDrawableID));
            // The marker title holds the id, which getInfoWindow, getInfoContents and fillInfoView
            // use to find the LocationInfo.
            markerOptions.title(locationInfo.id);
            markerOptions.visible(true);
            markerOptions.anchor(0.5f, 0.5f);
            marker = this.aMap.addMarker(markerOptions);
            this.otherMarkers.put(locationInfo.id, marker);
            getState().mOtherLocations.put(locationInfo.id, locationInfo);
            if (locationInfo.showInfo) {
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void removeLocation(String id) {
        // Removes the marker from the map and the id from both maps together, so they stay in
        // step.
        if (this.otherMarkers.get(id) != null) {
            this.otherMarkers.get(id).remove();
            this.otherMarkers.remove(id);
            getState().mOtherLocations.remove(id);
        }
    }

    @Override
    protected void onMapReady() {
        try {
            // Other locations are looked up by their index as key.
            for (int i = 0;; i++) {
                // The loop ends when i reaches the number of stored locations; any exception, such
                // as a missing index key making locationInfo null, ends it early and leaves the
                // remaining entries undrawn.
                if (i >= getState().mOtherLocations.size()) {
                    return;
                }
                LocationInfo locationInfo = getState().mOtherLocations.get("" + i);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(LatLngConverter.toLatLng(new LatLonPoint(locationInfo.lat,
                        locationInfo.lng)));
                markerOptions.draggable(getState().mMarkMode);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(locationInfo.bubbleDrawableID));
                markerOptions.visible(true);
                markerOptions.title(locationInfo.id);
                markerOptions.anchor(0.5f, 0.5f);
                Marker marker = this.aMap.addMarker(markerOptions);
                // Only the marker map is filled here, because the entries already come from
                // mOtherLocations.
                this.otherMarkers.put(locationInfo.id, marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeByTag(String tag) {
        // A null tag or a missing location map removes nothing; otherwise every entry whose tag
        // equals the argument is removed.
        if ((tag == null) || (getState().mOtherLocations == null)) {
            return;
        }
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(getState().mOtherLocations.keySet());
        // The keys are copied first because removeLocation removes entries from mOtherLocations,
        // and removing during iteration over its key set would throw
        // ConcurrentModificationException.
        for (String key : keys) {
            LocationInfo locationInfo = getState().mOtherLocations.get(key);
            if ((locationInfo.tag != null) && (locationInfo.tag.equals(tag))) {
                removeLocation(key);
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Only markers whose title is a key in mOtherLocations get a custom window; every other
        // marker gets null.
        String id = marker.getTitle();
        if ((id == null) || (getState().mOtherLocations.get(id) == null))
            return null;
        View view = createMarkerView(getState().mOtherLocations.get(id));
        // When createMarkerView gives no view for the location, the default customer_info layout
        // is filled instead.
        if (view == null) {
            view = getActivity().getLayoutInflater().inflate(R.layout.customer_info, null);
            fillInfoView(marker, view);
        }
        return view;
    }

    public void fillInfoView(Marker marker, View infoView) {
        String id = marker.getTitle();
        // The marker title must be a key in mOtherLocations; otherwise locationInfo is null
        // here.
        LocationInfo locationInfo = getState().mOtherLocations.get(id);
        TextView titleView = (TextView) infoView.findViewById(R.id.title);
        SpannableString text;
        // Each of the three text rows is colored across its whole length with its own color
        // resource, and a row is hidden when its text is empty.
        if (!TextUtils.isEmpty(locationInfo.title)) {
            text = new SpannableString(locationInfo.title);
            text.setSpan(
                    new ForegroundColorSpan(getResources().getColor(locationInfo.titleColorID)), 0,
                    text.length(), 0);
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        TextView contentView = (TextView) infoView.findViewById(R.id.content);
        if (!TextUtils.isEmpty(locationInfo.content)) {
            text = new SpannableString(locationInfo.content);
            text.setSpan(new ForegroundColorSpan(getResources().getColor(locationInfo.contentColorID)), 0,
                    text.length(), 0);
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        } else {
            // The content rows are also cleared when hidden, so a reused view shows no old text.
            contentView.setText("");
            contentView.setVisibility(View.GONE);
        }
        TextView content1View = (TextView) infoView.findViewById(R.id.content1);
        if (!TextUtils.isEmpty(locationInfo.content1)) {
            text = new SpannableString(locationInfo.content1);
            text.setSpan(new ForegroundColorSpan(getResources()
                    .getColor(locationInfo.content1ColorID)), 0, text.length(), 0);
            content1View.setText(text);
            content1View.setVisibility(View.VISIBLE);
        } else {
            content1View.setText("");
            content1View.setVisibility(View.GONE);
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Same key check as getInfoWindow, but this always inflates the default layout, with no
        // custom view.
        if ((marker.getTitle() == null) || (getState().mOtherLocations.get(marker.getTitle()) == null))
            return null;
        View view = getActivity().getLayoutInflater().inflate(R.layout.customer_info, null);
        fillInfoView(marker, view);
        return view;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Each click toggles the info window, so a second click on the same marker hides it again.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        // Returns false, so the click is not reported as consumed.
        return false;
    }

    @Override
    public void focusLocation(String id) {
        Marker marker = this.otherMarkers.get(id);
        if (marker != null) {
            // changeLatLng centers the marker and keeps the current zoom; a failure during the
            // move is ignored, and the info window is still shown.
            CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(marker.getPosition());
            try {
                this.aMap.moveCamera(cameraUpdate);
            } catch (Exception e) {
            }
            marker.showInfoWindow();
        }
    }

    @Override
    protected void moveMarker(double lat, double lng, int markDrawableID) {
        // Updates the icon and coordinates in the state, then follows the same path as a tap in
        // picking mode: the marker is placed and the address is looked up again.
        getState().mMarkDrawableID = markDrawableID;
        getState().mLat = lat;
        getState().mLng = lng;
        this.selectedLatLng = new LatLng(getState().mLat, getState().mLng);
        showLocation(getState().mLat, getState().mLng);
        searchAddressAt(getState().mLat, getState().mLng);
    }

    public static CustomLocationGaodeMapFragment newInstance(Bundle args) {
        // Arguments are attached through setArguments, so the system passes them again when it
        // recreates the fragment.
        CustomLocationGaodeMapFragment fragment = new CustomLocationGaodeMapFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
