/*
 * Hosts a single CustomLocationFragment as a child chosen by the country argument:
 * CustomLocationGaodeMapFragment for "cn" or "+86" in any case, CustomLocationGoogleMapFragment
 * for anything else. The child gets the same arguments bundle and is looked up by tag first, so an
 * existing child is reused rather than added again. Every public method except applyArguments
 * forwards to the child and does nothing while it is null.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.fragments.CustomLocationFragment.MarkerViewFactory;
import merchant.map.LocationInfo;
import com.wn.merchant.R;

/**
 * Chooses the map implementation by country and forwards calls to it.
 */
public class CustomLocationMapFragment extends BaseFragment implements MarkerViewFactory{

	/**
	 * Set in onActivityCreated and cleared in onDestroy.
	 */
	CustomLocationFragment fragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle extras = getArguments();
		// The country argument is required: a missing key gives null, and the comparison below
		// then throws.
		String country = extras.getString("country");
		 
		FragmentManager fm = getChildFragmentManager();
		if(country.equalsIgnoreCase("cn") || country.equalsIgnoreCase("+86")) {
			fragment = (CustomLocationFragment) fm.findFragmentByTag("fragmentGaodeMap");
			if(fragment == null) {
				fragment = CustomLocationGaodeMapFragment.newInstance(getArguments());
				fm.beginTransaction().add(R.id.map_container, fragment, "fragmentGaodeMap").commit();
			}
			// Set whether the child was just created or found by tag.
			fragment.markerViewFactory = this;
		} else {
			fragment = (CustomLocationFragment) fm.findFragmentByTag("fragmentGoogleMap");
			if(fragment == null) {
				fragment = CustomLocationGoogleMapFragment.newInstance(getArguments());
				fm.beginTransaction().add(R.id.map_container, fragment, "fragmentGoogleMap").commit();
			}
			fragment.markerViewFactory = this;
		}
	}
	
	/**
	 * There is no null check here, so this must not be called before onActivityCreated.
	 */
	public void applyArguments(Bundle arguments) {
		fragment.loadStateFromBundle(arguments);
	}
	
	public void addLocation(LocationInfo locationInfo) {
		if(fragment != null)
			fragment.addLocation(locationInfo);
	}

	public void removeByTag(String tag) {
		if(fragment != null) {
			fragment.removeByTag(tag);
		}
	}
	
	@Override
	public View createView(LocationInfo locationInfo) {
		return null;
	}
	
	/**
	 * Centres on the extra marker with this id and opens its info window.
	 */
	public void focusLocation(String id) {
		if(fragment != null) {
			fragment.focusLocation(id);
		}
	}
	
	public void markCurrentLocation() {
		if(fragment != null) {
			fragment.markCurrentLocation();
		}
	}
	
	public void moveCamera(double lat, double lng) {
		if(fragment != null) {
			fragment.moveCamera(lat, lng);
		}
	}
	
	public void moveMarker(double lat, double lng, int markDrawableID) {
		if(fragment != null) {
			fragment.moveMarker(lat, lng, markDrawableID);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		fragment = null;
		WNBaseLogger.debug("CustomLocationMapFragment", "On Destroy");
	}
}
