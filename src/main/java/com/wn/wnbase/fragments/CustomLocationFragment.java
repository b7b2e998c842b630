package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.StringUtils;

import java.util.TreeMap;

import merchant.map.LocationInfo;
import merchant.session.AppState;

/** Map-picker base: holds the picked point, display flags and extra markers; map subclasses draw them. */
public abstract class CustomLocationFragment extends BaseFragment {

    /** Receives the picked point as a Bundle with lat, lng, address and city. */
    public interface LocationListener2 {
        void onLocationResult(Bundle bundle);
    }

    /** Makes the info view of an extra marker; null means the default view. */
    public interface MarkerViewFactory {
        View createView(LocationInfo locationInfo);
    }

    /** The map's state, saved with the fragment. */
    public static class LocationState extends PersistentState {
        public double mLat;
        public double mLng;
        public String mCity;
        public String mAddress;
        public boolean mMarkMode;
        public int mMarkDrawableID;
        public boolean mPickingLocation;
        public boolean mFocusOnCurrentLocation;
        public boolean mShowCurrentPosition;
        public boolean mShowHeader = true;
        public int map_target;
        public TreeMap<String, LocationInfo> mOtherLocations = new TreeMap<String, LocationInfo>();
    }

    public MarkerViewFactory markerViewFactory;

    protected TextView addressView;

    protected String mapUse;

    protected float zoomScale = 15f;

    public LocationState getState() {
        return (LocationState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new LocationState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mapUse = args.getString("map_use");
            // A restored state already holds what the arguments gave and what the user picked since.
            if (savedInstanceState == null || !savedInstanceState.containsKey("fragment_persistence")) {
                readState(args);
            }
        }
    }

    private void readState(Bundle bundle) {
        LocationState state = getState();
        state.mLat = bundle.getDouble("lat", 0);
        state.mLng = bundle.getDouble("lng", 0);
        state.mCity = bundle.getString("city");
        state.mAddress = bundle.getString("address");
        state.mMarkMode = bundle.getBoolean("mark", false);
        state.mMarkDrawableID = bundle.getInt("mark_drawable", 0);
        state.mPickingLocation = bundle.getBoolean("picking_location", false);
        state.mFocusOnCurrentLocation = bundle.getBoolean("focus_on_current_location", false);
        state.mShowCurrentPosition = bundle.getBoolean("show_current_position", false);
        state.mShowHeader = bundle.getBoolean("header", true);
        if (bundle.containsKey("map_target")) {
            state.map_target = bundle.getInt("map_target");
        }
    }

    /** Takes a new position and flags from the bundle and shows them. */
    public void loadStateFromBundle(Bundle bundle) {
        readState(bundle);
        if (addressView != null) {
            addressView.setText(getState().mAddress);
        }
        if (getState().mLat != 0 && getState().mLng != 0) {
            showLocation(getState().mLat, getState().mLng);
        } else if (!StringUtils.isEmpty(getState().mAddress) || !StringUtils.isEmpty(getState().mCity)) {
            geocodeAddress(getState().mCity, getState().mAddress);
        }
    }

    /** True when a current position is known, from a stored address or the location helper. */
    protected boolean hasCurrentLocation() {
        return AppState.getInstance().currentAddressInfo != null || LocationHelper.getInstance().isLocated();
    }

    /** Hands the picked point to the host activity or parent fragment that listens for it. */
    protected void buildResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", getState().mLat);
        bundle.putDouble("lng", getState().mLng);
        bundle.putString("address", getState().mAddress);
        bundle.putString("city", getState().mCity);
        Fragment parent = getParentFragment();
        if (parent instanceof LocationListener2) {
            ((LocationListener2) parent).onLocationResult(bundle);
        } else if (getActivity() instanceof LocationListener2) {
            ((LocationListener2) getActivity()).onLocationResult(bundle);
        }
    }

    protected View createMarkerView(LocationInfo locationInfo) {
        return markerViewFactory == null ? null : markerViewFactory.createView(locationInfo);
    }

    /** Moves the picked point with a new marker drawable. */
    protected void moveMarker(double lat, double lng, int markDrawableID) {
        getState().mMarkDrawableID = markDrawableID;
        getState().mLat = lat;
        getState().mLng = lng;
        showLocation(lat, lng);
    }

    /** Centres on the extra marker with this id; maps without that support ignore it. */
    public void focusLocation(String id) {
    }

    protected abstract void geocodeAddress(String city, String address);

    protected abstract void showLocation(double lat, double lng);

    protected abstract void onMapReady();

    public abstract void moveCamera(double lat, double lng);

    public abstract void markCurrentLocation();

    public abstract void addLocation(LocationInfo locationInfo);

    public abstract void removeLocation(String id);

    public abstract void removeByTag(String tag);
}
