/*
 * Shows a Google map in a child SupportMapFragment and keeps three kinds of marker in step with
 * the shared state from getState(): one selected-location marker, an optional current-position
 * marker, and extra markers keyed by id. State comes from loadStateFromBundle and the fragment
 * arguments. onActivityCreated then builds the map, attaches the listeners and calls setupMap,
 * which either places the stored coordinates and reverse-geocodes them or forward-geocodes the
 * stored city and address. Geocoder lookups run on AsyncTasks whose callbacks ignore results once
 * the fragment is detached. Current-position updates arrive as bus events, subscribed only while
 * the view exists and mShowCurrentPosition is set.
 */
package com.wn.wnbase.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.FontUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.squareup.otto.Subscribe;
import merchant.event.Tagged;
import merchant.map.LocationInfo;
import merchant.session.AddressInfo;
import merchant.session.AppState;
import com.wn.merchant.R;
import merchant.common.StateView;

/**
 * Map taps are listened to only in picking mode, while marker taps are handled in every mode.
 */
public class CustomLocationGoogleMapFragment extends CustomLocationFragment implements GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener {
    protected SupportMapFragment mapFragment;
    protected GoogleMap googleMap;
    protected Geocoder geocoder;
    private TextView headerLabel;
    private StateView stateView;
    private LatLng selectedLatLng;
    // Special marker showing the user's current position
    private Marker currentLocationMarker;
    // Marker showing the user's selected location
    private Marker selectedMarker;

    /**
     * Markers added through addLocation, keyed by LocationInfo id. The same ids key
     * getState().mOtherLocations, which keeps the data onMapReady needs to recreate them.
     */
    private TreeMap<String, Marker> otherMarkers;

    private final String logTag = "CustomLocationGoogleMapFragment";

    /**
     * The bundle becomes the fragment arguments, from which loadStateFromBundle reads the focus,
     * current-position, header and map_target flags.
     */
    public static CustomLocationGoogleMapFragment newInstance(Bundle extras) {
        CustomLocationGoogleMapFragment fragment = new CustomLocationGoogleMapFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Geocoder per fragment, shared by both background tasks.
        geocoder = new Geocoder(activity);
        otherMarkers = new TreeMap<String, Marker>();

    }

    /**
     * Missing coordinates default to 0, and 0 in either coordinate counts as no position. Whether
     * a header is wanted is checked in getArguments(), but its value is read from the passed
     * bundle, defaulting to true.
     */
    @Override
    public void loadStateFromBundle(Bundle bundle) {

        getState().mLat = bundle.getDouble("lat", 0);
        getState().mLng = bundle.getDouble("lng", 0);

        getState().mCity = bundle.getString("city");
        getState().mAddress = bundle.getString("address");

        getState().mMarkMode = bundle.getBoolean("mark", false);
        getState().mMarkDrawableID = bundle.getInt("mark_drawable", 0);

        getState().mPickingLocation = bundle.getBoolean("picking_location", false);
        getState().mFocusOnCurrentLocation = getArguments().getBoolean("focus_on_current_location", false);
        getState().mShowCurrentPosition = getArguments().getBoolean("show_current_position", false);

        if (getArguments().containsKey("header")) {
            getState().mShowHeader = bundle.getBoolean("header", true);
        } else {
            getState().mShowHeader = true;
        }
        if (getArguments().containsKey("map_target")) {
            getState().map_target = getArguments().getInt("map_target");
        }
        // addressView is assigned in initViews, so this method must run after onCreateView.
        addressView.setText(getState().mAddress);
        // Example: lat 0 with lng 10 takes the address branch, because both coordinates must be
        // non-zero.
        if (getState().mLat != 0 && getState().mLng != 0) {
            Log.d(logTag, "init lang " + getState().mLat + " lng " + getState().mLng);
            showLocation(getState().mLat, getState().mLng);
        } else if (!StringUtils.isEmpty(getState().mAddress) || !StringUtils.isEmpty(getState().mCity)) {
            geocodeAddress(getState().mCity, getState().mAddress);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_custom_location_google_map, container, false);
        initViews(layout);
        // This registration and the unregister in onDestroyView use the same flag, so dataChange
        // receives events only while the view exists.
        if (getState().mShowCurrentPosition)
            WNBaseApplication.getGlobalConfig().register(this);
        return layout;
    }

    @Override
    public void onDestroyView() {
        if (getState().mShowCurrentPosition)
            WNBaseApplication.getGlobalConfig().unregister(this);
        super.onDestroyView();
    }

    /**
     * The header label and the address label are shown or hidden together. Only a mapUse of
     * common_address changes the header text.
     */
    private void initViews(View layout) {
        headerLabel = (TextView) layout.findViewById(R.id.map_header_label);

        addressView = (TextView) layout.findViewById(R.id.address_label);
        addressView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        if (getState().mShowHeader) {
            headerLabel.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(mapUse)) {
                if ("common_address".equals(mapUse)) {
                    headerLabel.setText(getString(R.string.map_choose_common_address));
                }
            }
        } else {
            headerLabel.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
        }

        // StateView covers the container and shows the loading state while a geocoding task runs.
        stateView = new StateView(getActivity(), (RelativeLayout) layout.findViewById(R.id.container_view));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // mapFragment is null only on the first call for this instance, so the map and its
        // listeners are set up once per fragment.
        if (mapFragment == null) {
            // Added and created at once: the support library refuses an anonymous fragment class.
            mapFragment = new SupportMapFragment();
            fm.beginTransaction().replace(R.id.map_frame, mapFragment).commitNow();
                {

                    googleMap = mapFragment.getMap();

                    // If getMap() gives null, nothing below runs: the map gets no listeners and no
                    // markers.
                    if (googleMap != null) {
                        if (getState().mPickingLocation) {
                            googleMap.setOnMapClickListener(CustomLocationGoogleMapFragment.this);
                        }
                        googleMap.setOnMarkerClickListener(CustomLocationGoogleMapFragment.this);
                        // setupMap runs before the current-position marker is added, because its
                        // googleMap.clear() would remove that marker.
                        setupMap(savedInstanceState);

                        if (getState().mShowCurrentPosition) {
                            addCurrentLocationMarker();
                        }
                    }
                }
        }
    }

    /**
     * Clears every marker from the map, extra markers included, then redraws only the selected
     * location. It stores selectedLatLng so that the reverse-geocode callback puts the marker back
     * at that point.
     */
    public void setupMap(Bundle savedInstanceState) {
        googleMap.clear();

        if (addressView != null)
            addressView.setText(getState().mAddress);

        if (getState().mLat != 0 && getState().mLng != 0) {
            Log.d(logTag, "init lang " + getState().mLat + " lng " + getState().mLng);
            selectedLatLng = new LatLng(getState().mLat, getState().mLng);
            showLocation(getState().mLat, getState().mLng);
            // The reverse lookup replaces mAddress and the address label with text derived from
            // the coordinates.
            reverseGeocode(getState().mLat, getState().mLng);
        } else if (!StringUtils.isEmpty(getState().mAddress) || !StringUtils.isEmpty(getState().mCity)) {
            geocodeAddress(getState().mCity, getState().mAddress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the single selected marker by removing the old one before adding the new one. Does
     * nothing until the map exists. The marker is draggable only in picking mode, and it uses
     * mMarkDrawableID when that is positive, otherwise the default place icon.
     */
    @Override
    protected void showLocation(double lat, double lng) {
        if (googleMap != null) {

            if (selectedMarker != null)
                selectedMarker.remove();

            selectedMarker = null;

            MarkerOptions markerOpts = new MarkerOptions();
            markerOpts.position(new LatLng(lat, lng));
            markerOpts.draggable(getState().mPickingLocation);
            markerOpts.visible(true);
            markerOpts.anchor(0.5f, 0.5f);

            if (getState().mMarkDrawableID > 0) {
                markerOpts.icon(BitmapDescriptorFactory.fromResource(getState().mMarkDrawableID));
            } else {
                markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_place));
            }

            // animateTo skips zero coordinates, but the marker below is still added.
            animateTo(lat, lng);

            selectedMarker = googleMap.addMarker(markerOpts);
        }
    }

    @Override
    public void moveCamera(double lat, double lng) {
        // Jumps to the point at zoom 15 without animation. googleMap must already exist.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));

    }

    /**
     * Takes the position from AppState's currentAddressInfo when it is set, otherwise from
     * LocationHelper's latitude and longitude. Does nothing until hasCurrentLocation() returns
     * true and the map exists.
     */
    private void addCurrentLocationMarker() {
        if (hasCurrentLocation() && googleMap != null) {
            if (currentLocationMarker != null)
                currentLocationMarker.remove();

            currentLocationMarker = null;

            MarkerOptions markerOpts = new MarkerOptions();

            LatLng latLng = null;
            if (AppState.getInstance().currentAddressInfo == null) {
                latLng = new LatLng(LocationHelper.getInstance().getLatitude(),
                        LocationHelper.getInstance().getLongitude());
            } else {
                AddressInfo addressInfo = AppState.getInstance().currentAddressInfo;
                latLng = new LatLng(addressInfo.getLat(),
                        addressInfo.getLng());
            }

            markerOpts.position(latLng);
            markerOpts.draggable(getState().mPickingLocation);
            markerOpts.visible(true);
            markerOpts.anchor(0.5f, 0.5f);

            markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bubble_me));

            currentLocationMarker = googleMap.addMarker(markerOpts);
        }
    }

    /**
     * Zero in either coordinate leaves the camera where it is. Zoom level 15 matches
     * moveCamera.
     */
    public void animateTo(double lat, double lng) {

        if (lat != 0 && lng != 0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        }
    }

    /**
     * The tapped point is stored in state before reverseGeocode runs, because the task reads mLat
     * and mLng from state rather than from its arguments.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        getState().mLat = latLng.latitude;
        getState().mLng = latLng.longitude;
        Log.d(logTag, "lang " + getState().mLat + "lng" + getState().mLng);
        selectedLatLng = latLng;
        showLocation(latLng.latitude, latLng.longitude);
        reverseGeocode(latLng.latitude, latLng.longitude);
    }

    @Override
    protected void geocodeAddress(String city, String address) {
        // Query text is "address, city", or only the part that is present. The loading indicator
        // stays until the task's callback resets it.
        stateView.setState(StateView.ViewState.STATE_LOADING);
        // Example: city "Paris" and address "1 Main St" give "1 Main St, Paris"; an empty city
        // gives just "1 Main St".
        String query = StringUtils.isEmpty(city) ? address
                : StringUtils.isEmpty(address) ? city : address + ", " + city;
        new GeocodeTask().execute(query);
    }

    /**
     * The task receives getState().mLat and mLng, not lat and lng, so callers must store the
     * coordinates first, as onMapClick and setupMap do.
     */
    private void reverseGeocode(double lat, double lng) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
        showLocation(lat, lng);
        new ReverseGeocodeTask().execute(getState().mLat, getState().mLng);
    }

    /**
     * Acts only on tag 4, which redraws the current-position marker; every other tag is ignored.
     * Events that arrive after detach are dropped.
     */
    @Subscribe
    public void dataChange(Tagged event) {
        if (!isAttached()) {
            Log.d(logTag, "!isAttachedToActivity");
            return;
        }

        int tag = event.getTag();
        if (tag == 4) {
            addCurrentLocationMarker();
        }
    }

    /**
     * A duplicate id is ignored: the existing marker stays as it is, even if the new position or
     * title differ. The LocationInfo is also stored in mOtherLocations so that onMapReady can
     * recreate the marker.
     */
    @Override
    public void addLocation(LocationInfo locationInfo) {

        Marker gcPoi = otherMarkers.get(locationInfo.id);

        if (gcPoi == null) {
            MarkerOptions markerOpts = new MarkerOptions();
            LatLng latLng = new LatLng(locationInfo.lat, locationInfo.lng);
            markerOpts.position(latLng);
            markerOpts.visible(true);
            markerOpts.title(locationInfo.title).snippet(locationInfo.content);
            markerOpts.icon(BitmapDescriptorFactory.fromResource(locationInfo.bubbleDrawableID));
            markerOpts.anchor(0.5f, 0.5f);

            gcPoi = googleMap.addMarker(markerOpts);
            otherMarkers.put(locationInfo.id, gcPoi);

            getState().mOtherLocations.put(locationInfo.id, locationInfo);
        }

    }

    /**
     * An unknown id does nothing. A known id is removed from the map, from the marker index and
     * from the stored state.
     */
    @Override
    public void removeLocation(String id) {
        Marker marker = otherMarkers.get(id);
        if (marker != null) {
            otherMarkers.get(id).remove();
            otherMarkers.remove(id);
            getState().mOtherLocations.remove(id);
        }
    }

    /**
     * Asks for a single match. An IOException or an empty result gives null.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... params) {
            return geocode(params);
        }

        protected Address geocode(String... params) {

            String address = params[0];
            List<Address> addresses = null;
            Address location = null;

            try {
                Log.d(logTag, "get address from " + address);
                addresses = geocoder.getFromLocationName(address, 1);
            } catch (IOException e) {
                Log.e(logTag, e.getLocalizedMessage());
            }

            if (addresses != null && addresses.size() > 0) {
                location = addresses.get(0);
            }

            return location;
        }

        @Override
        protected void onPostExecute(Address result) {
            onGeocoded(result);
        }

        /**
         * In every attached case the loading state is cleared. The marker moves and the result
         * bundle is rebuilt only in mark mode and only when a match was found.
         */
        protected void onGeocoded(Address address) {
            if (!isAttached()) {
                return;
            }
            stateView.setState(StateView.ViewState.STATE_NULL);

            if (getState().mMarkMode) {
                if (address != null) {
                    getState().mLat = address.getLatitude();
                    getState().mLng = address.getLongitude();
                    CustomLocationGoogleMapFragment.this.showLocation(address.getLatitude(),
                            address.getLongitude());
                    buildResultBundle();
                }
            }
        }
    }

    /**
     * Expects two parameters, latitude then longitude.
     */
    private class ReverseGeocodeTask extends AsyncTask<Double, Void, Address> {
        @Override
        protected Address doInBackground(Double... params) {
            return reverseGeocodeCoordinates(params);
        }

        @Override
        protected void onPostExecute(Address result) {
            onAddressFound(result);
        }

        protected Address reverseGeocodeCoordinates(Double... location) {
            double lat = location[0];
            double lon = location[1];
            Address addr = null;

            Log.d(logTag, "FindAddressFromCoordinatesTask " + lat + " " + lon);
            try {
                List<Address> results = geocoder.getFromLocation(lat, lon, 1);
                if (results != null && results.size() > 0) {
                    addr = results.get(0);
                } else {
                    Log.d(logTag, "FindAddressFromCoordinatesTask failed");
                }
            } catch (IOException e) {
                Log.e(logTag, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(logTag, e.getLocalizedMessage());
                e.printStackTrace();
            }
            return addr;
        }

        protected void onAddressFound(Address result) {
            if (!isAttached()) {
                return;
            }

            stateView.setState(StateView.ViewState.STATE_NULL);

            // A null result leaves mAddress and the label unchanged; only the loading state is
            // cleared.
            if (result != null) {

                String strAddress = "";
                int maxAddressLineIndex = result.getMaxAddressLineIndex();
                // From three lines on, the first and the last line are left out; shorter
                // addresses keep every line.
                int first = maxAddressLineIndex >= 2 ? 1 : 0;
                int last = maxAddressLineIndex >= 2 ? maxAddressLineIndex - 1 : maxAddressLineIndex;
                for (int i = first; i <= last; i++) {
                    if (i > first)
                        strAddress += ", ";
                    strAddress += result.getAddressLine(i);
                }

                getState().mAddress = strAddress;

                // Puts the selected marker back at the last tapped or stored point.
                if (selectedLatLng != null) {
                    CustomLocationGoogleMapFragment.this.showLocation(selectedLatLng.latitude,
                            selectedLatLng.longitude);
                }

                if (addressView != null)
                    addressView.setText(strAddress);

                buildResultBundle();
            }
        }
    }

    /**
     * A null tag removes nothing. Every key in otherMarkers must have a LocationInfo in
     * mOtherLocations; addLocation and onMapReady keep the two maps in step.
     */
    @Override
    public void removeByTag(String tag) {
        if (tag != null) {
            // Keys are copied first because removeLocation removes entries from otherMarkers while
            // this loop runs.
            final ArrayList<String> keys = new ArrayList<String>();
            keys.addAll(otherMarkers.keySet());
            for (String key : keys) {
                LocationInfo mapLocationInfo = getState().mOtherLocations
                        .get(key);
                if (mapLocationInfo.tag != null
                        && mapLocationInfo.tag.equals(tag)) {
                    removeLocation(mapLocationInfo.id);
                }
            }
        }
    }

    /**
     * Recreates a marker for each stored LocationInfo without checking for existing ones. put then
     * replaces any index entry that has the same id.
     */
    @Override
    protected void onMapReady() {

        for (LocationInfo locationInfo : getState().mOtherLocations.values()) {

            MarkerOptions markerOpts = new MarkerOptions();
            LatLng latLng = new LatLng(locationInfo.lat, locationInfo.lng);
            markerOpts.position(latLng);
            markerOpts.visible(true);
            markerOpts.title(locationInfo.title).snippet(locationInfo.content);
            markerOpts.icon(BitmapDescriptorFactory.fromResource(locationInfo.bubbleDrawableID));
            markerOpts.anchor(0.5f, 0.5f);

            Marker gcPoi = googleMap.addMarker(markerOpts);
            otherMarkers.put(locationInfo.id, gcPoi);
        }
    }

    /**
     * Returning false also lets the map run its default marker-click handling after the info
     * window is shown.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return false;
    }

    /**
     * Has the same effect as a tag 4 event.
     */
    @Override
    public void markCurrentLocation() {
        addCurrentLocationMarker();
    }
}
