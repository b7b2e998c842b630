/*
 * Hosts a child map fragment that shows either the assign-work map or the acquire-work map, and
 * keeps it in step with the shared AppState filters. The mode flag AppState.isAssignWorkNow picks
 * which child showMapFragment builds. The distance index is stored as a setting, mirrored into
 * AppState.distanceFilter, and changed from the distance popup. The address popup sets
 * AppState.currentAddressInfo. Both of those popups, location events and bus events call
 * refreshChildFragment, which asks the existing child to reload. The fragment is on the event bus
 * from onCreateView until onDestroyView, and helper categories are fetched only when AppState has
 * none.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.HelperListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.StorageUtil;
import com.wn.wnbase.util.ViewBackgroundUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import merchant.account.AccountInfo;
import merchant.account.DistanceOption;
import com.squareup.otto.Subscribe;
import merchant.callback4.Callback;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import merchant.event.Marker2;
import merchant.event.Sentinel;
import merchant.event.Tagged;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;

public class NearbyHelperMapFragment extends BaseFragment
        implements ActionBar.OnNavigationListener, HttpDataManager.HttpCallback {
    /**
     * Built with the looper of the thread that constructs the fragment, so refreshRunnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Rebuilds the child map. onResume posts it with a 2000 ms delay and onStop removes it, so it
     * cannot fire after the fragment has stopped.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showMapFragment();
        }
    };
    private HelperManager requestManager;
    private ArrayList<DistanceOption> distanceOptions;

    protected StateView stateLayout;

    private TextView assignWorkText;
    private TextView acquireWorkText;

    @Override
    protected BaseFragment.PersistentState createPersistentState() {
        return new NearbyHelperMapState();
    }

    public NearbyHelperMapState getState() {
        return (NearbyHelperMapState)getPersistentState();
    }

    /**
     * Reached only through getState(). mLocationGotten stops location events from refreshing
     * twice. mRefreshFlag asks the next onResume to rebuild the child. mFirstLoad makes the first
     * onResume re-read the stored distance. mCurrentDistanceFilterIndex is a position in
     * distanceOptions.
     */
    protected static class NearbyHelperMapState extends PersistentState {
        protected boolean mLocationGotten;
        protected boolean mRefreshFlag;
        protected boolean mRefreshForCreateHelper;
        protected boolean mFirstLoad;
        protected int mCurrentDistanceFilterIndex;
    }

    /**
     * The stored PREFERRED_DISTANCE_INDEX is a position in this list, so the order must not
     * change. Each label is shown in the popup and each value goes to AppState.distanceFilter.
     * Index 1, "1km", is the default used everywhere.
     */
    private void initDistanceOptions() {
        distanceOptions = new ArrayList<DistanceOption>();
        distanceOptions.add(new DistanceOption(getString(R.string.within_500m), "500m"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_1km), "1km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_2km), "2km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_5km), "5km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_10km), "10km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_20km), "20km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_50km), "50km"));
    }

    /**
     * Makes the two texts act as a segmented toggle, with white text on a red background for the
     * selected side. It needs the views bound in onCreateView, because both fields are null before
     * then.
     */
    private void updateWorkSegments() {
        if (AppState.getInstance().isAssignWorkNow) {
            assignWorkText.setTextColor(getResources().getColor(R.color.White));
            acquireWorkText.setTextColor(getResources().getColor(R.color.light_gray));
            ViewBackgroundUtil.setBackground(assignWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_red_left_background));
            ViewBackgroundUtil.setBackground(acquireWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_white_right_background));
        } else {
            assignWorkText.setTextColor(getResources().getColor(R.color.light_gray));
            acquireWorkText.setTextColor(getResources().getColor(R.color.White));
            ViewBackgroundUtil.setBackground(assignWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_white_left_background));
            ViewBackgroundUtil.setBackground(acquireWorkText,getResources().getDrawable(R.drawable.work_segment_buttons_red_right_background));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initDistanceOptions();
        // Runs only on a fresh creation. On recreation the index already sits in the persistent
        // state.
        if (savedInstanceState == null) {
            String readIndex = StorageUtil.readSetting("PREFERRED_DISTANCE_INDEX");
            if (TextUtils.isEmpty(readIndex)) {
                // No stored setting gives index 1, which is "1km".
                getState().mCurrentDistanceFilterIndex = 1;
            } else {
                getState().mCurrentDistanceFilterIndex = Integer.parseInt(readIndex);
            }
            // Guards against an index beyond the list. For example, a stored "9" against seven
            // options resets to 1.
            if (getState().mCurrentDistanceFilterIndex >= distanceOptions.size())
                getState().mCurrentDistanceFilterIndex = 1;
            // Children read the filter from AppState, so it must be set before any child loads.
            AppState.getInstance().distanceFilter = getDistanceValue();
            getState().mFirstLoad = true;
        }
        // Used by onActivityCreated for the category request and cancelled in onStop.
        requestManager = new HelperManager(getLifecycleHelper());
    }

    /**
     * Maps the current index to its request value, for example 3 gives "5km". An out-of-range
     * index falls back to "1km", matching the default index 1.
     */
    private String getDistanceValue() {
        int index = getState().mCurrentDistanceFilterIndex;
        return index >= distanceOptions.size()? "1km":distanceOptions.get(index).value;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepare calls from adding duplicate items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_nearby_helper, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_fragment_layout, container, false);
        // onStart and onResult switch this between loading and empty.
        stateLayout = new StateView(activity, (RelativeLayout)view.findViewById(R.id.container_view));
        // Paired with unregister in onDestroyView, so the @Subscribe methods receive events only
        // while the view exists.
        WNBaseApplication.getGlobalConfig().register(this);

        assignWorkText = (TextView)view.findViewById(R.id.assign_work_text);
        acquireWorkText = (TextView)view.findViewById(R.id.acquire_work_text);

        // Applies the current mode before the listeners can change it.
        updateWorkSegments();

        assignWorkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showMapFragment reads this flag, so the flag must be set before the rebuild.
                AppState.getInstance().isAssignWorkNow = true;
                updateWorkSegments();
                showMapFragment();
            }
        });
        acquireWorkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.getInstance().isAssignWorkNow = false;
                updateWorkSegments();
                showMapFragment();
            }
        });


        return view;
    }

    /**
     * Creates a new child on every call and swaps it in under the tag that refreshChildFragment
     * looks up. Only the acquire-work child gets arguments. Its country comes from the account, or
     * from LocationHelper when no account is loaded.
     */
    private void showMapFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment mapFragment;

        if (AppState.getInstance().isAssignWorkNow) {
            mapFragment = new AssignWorkFragment();
        } else {
            mapFragment = new AcquireWorkMapFragment();
            Bundle param = new Bundle();
            AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
            param.putString("city", "");
            param.putBoolean("mark", true);
            param.putBoolean("picking_location", false);
            param.putBoolean("header", false);
            param.putBoolean("show_current_position", true);
            if (accountInfo == null) {
                param.putString("country", LocationHelper.getInstance().getCountryCode());
            } else {
                param.putString("country", accountInfo.getCountry());
            }
            param.putBoolean("focus_on_current_location", true);
            mapFragment.setArguments(param);
        }
        // replace removes any previous child in the container, so only one "sub_map_fragment"
        // exists at a time.
        transaction.replace(R.id.map_fragment_container, mapFragment, "sub_map_fragment");
        // commit only schedules the transaction, so the new child is not findable by tag until it
        // executes.
        transaction.commit();
    }

    /**
     * Reloads the existing child with the current AppState filters instead of recreating it.
     * Nothing happens if there is no child or it is neither known type.
     */
    protected void refreshChildFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment subMapFragment = fragmentManager.findFragmentByTag( "sub_map_fragment");
        if (subMapFragment != null) {
            if (subMapFragment instanceof AssignWorkFragment) {
                ((AssignWorkFragment)subMapFragment).loadNearbyHelpers();
            } else if (subMapFragment instanceof AcquireWorkMapFragment) {
                ((AcquireWorkMapFragment)subMapFragment).requestNearbyHelpers();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_nearby) {
            showAddressMenu(activity.findViewById(R.id.action_nearby));
            return true;
        } else if (itemId == R.id.action_list) {
            // A guest is asked to log in first, and the callback opens the list after login. The
            // early return keeps the list from opening before that.
            if (!AppState.getInstance().hasLogined()) {
                ((BaseActivity)getActivity()).requestLogin(new Callback() {
                    @Override
                    public void onAction() {
                        Intent intent = new Intent(getActivity(), HelperListActivity.class);
                        startActivity(intent);
                    }
                });
                return true;
            }

            Intent intent = new Intent(getActivity(), HelperListActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.action_distance) {
            showDistanceMenu(activity.findViewById(R.id.action_distance));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The popup is shown only when the saved-address list is non-null. Added items use their
     * position as their id, so an id maps back to addressInfos.get(id - 2). The check loop treats
     * position 1 as the current-location entry and leaves position 0 alone.
     */
    protected void showAddressMenu(View anchor) {
        if(activity != null) {
            final PopupMenu popupMenu = new PopupMenu(activity, anchor);
            popupMenu.getMenuInflater().inflate(R.menu.nearby_drop_down_menu, popupMenu.getMenu());

            Menu menu = popupMenu.getMenu();
            final ArrayList<AddressInfo> addressInfos = AppState.getInstance().getCommonUseAddress();
            if (addressInfos != null) {
                // Saved addresses get item ids starting at 2, after the two items from the menu resource
                for (int i = 2; i < addressInfos.size() + 2; i++) {
                    menu.add(0, i, i, addressInfos.get(i - 2).getAddressName());
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_addr_manager) {
                            Intent intent = new Intent(getActivity(), CommonAddressActivity.class);
                            startActivity(intent);
                        } else {
                            item.setChecked(true);
                            if (item.getItemId() == R.id.action_current_addr) {
                                // Choosing the current location clears the chosen address. If no
                                // location is known yet, it shows a toast and returns without
                                // refreshing or dismissing.
                                AppState.getInstance().currentAddressInfo = null;
                                if (!getState().mLocationGotten) {
                                    showToast(getString(R.string.get_current_location_failure));
                                    return true;
                                }
                            } else {
                                // For example, id 3 selects addressInfos.get(1).
                                AppState.getInstance().currentAddressInfo = addressInfos.get(item.getItemId() - 2);
                            }
                            refreshChildFragment();
                            popupMenu.dismiss();
                        }
                        return true;
                    }
                });
                for (int i = 1; i < popupMenu.getMenu().size(); i++) {
                    MenuItem mi = popupMenu.getMenu().getItem(i);
                    mi.setCheckable(true);
                    if (i == 1) {
                        if (AppState.getInstance().currentAddressInfo == null) {
                            mi.setChecked(true);
                        }
                    } else {
                        AddressInfo item = addressInfos.get(i - 2);
                        // Entries whose longitude is 0.0 are disabled and hidden.
                        if (item.getLng() == 0.0 && item.getLng() == 0.0) {
                            mi.setEnabled(false);
                            mi.setVisible(false);
                        } else {
                            mi.setVisible(true);
                            if (AppState.getInstance().currentAddressInfo != null) {
                                // Addresses are matched by ID, so the checked entry follows the
                                // chosen address even if it is a different object.
                                if (item.getAddressID() == AppState.getInstance().currentAddressInfo.getAddressID()) {
                                    mi.setChecked(true);
                                }
                            }
                        }
                    }
                }
                popupMenu.show();
            }
        }
    }

    @Subscribe
    public void locationInitialized(Marker2 event) {
        Log.d("NearbyHelperMapFragment", "onLocationInitializedEventEvent");
        if (getState().mLocationGotten) {
            Log.d("NearbyHelperMapFragment", "onLocationInitializedEventEvent");
        } else {
            getState().mLocationGotten = true;
            Log.d("NearbyHelperMapFragment", "refreshEntityInfo");
            refreshChildFragment();
        }
    }

    @Subscribe
    public void refreshAcquireJob(Sentinel event) {
        updateWorkSegments();
        showMapFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WNBaseApplication.getGlobalConfig().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a fresh start this records whether a location is already known, which the address
        // popup and locationInitialized both consult, and then builds the first child.
        if (savedInstanceState == null) {
            if (LocationHelper.getInstance().isLocated()) {
                getState().mLocationGotten = true;
                refreshChildFragment();
            } else {
                getState().mLocationGotten = false;
            }
            showMapFragment();
        }
        // Fetched only while AppState has no categories. The callback is held weakly, and onResult
        // fills AppState.
        if (AppState.getInstance().getHelperCategories() == null) {
            requestManager.getHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending runnable is removed before posting, so repeated resumes leave at most one
        // delayed rebuild. mRefreshFlag is cleared as well, so the immediate branch does not
        // rebuild again.
        if (AppState.getInstance().refreshHelpMap) {
            handler.removeCallbacks(refreshRunnable);
            AppState.getInstance().refreshHelpMap = false;
            handler.postDelayed(refreshRunnable, 2000);
            getState().mRefreshFlag = false;
        } else if (getState().mRefreshFlag) {
            showMapFragment();
            getState().mRefreshFlag = false;
        }

        // reloadDistanceFilter refreshes only when the stored index differs from the current one.
        if (getState().mFirstLoad) {
            reloadDistanceFilter();
        }
        getState().mFirstLoad = false;
    }

    @Override
    public void onStart(String apiName) {
        if (isAttached()) {
            Log.d("NearbyHelperMapFragment", "didStartRequest " + apiName);
            // The category fetch runs in the background, so it does not put the view into the
            // loading state.
            if (!apiName.equals("get_helper_category")) {
                stateLayout.setState(ViewState.STATE_LOADING);
            }
        }
    }

    @Override
    public void onResult(String apiName, Boolean success, String message,
                         Object resultObject) {
        if (isAttached()) {
            if (apiName.equals("get_helper_category")) {
                if (success) {
                    // The list is replaced, and a null array leaves it empty but non-null, so
                    // onActivityCreated will not fetch again. On failure the categories stay null
                    // and a later onActivityCreated retries.
                    AppState.getInstance().helperCategories = new ArrayList<CategoryInfo>();
                    CategoryInfo[] categories = ((CategoriesResponse)resultObject).categories;
                    if (categories != null) {
                        AppState.getInstance().helperCategories.addAll(Arrays.asList(categories));
                    }
                    HelperManager.restoreCategorySelection();
                }
            } else {
                stateLayout.setState(ViewState.STATE_NULL);
            }
        }
    }

    @Override
    public void onFailure(String apiName, int resultStatus) {
        Log.e("NearbyHelperMapFragment", getString(R.string.server_error) + ", " + apiName + "  code:" + resultStatus);
        // Clears the loading state for every request except the category fetch, which never set
        // it.
        if (!apiName.equals("get_helper_category"))
            stateLayout.setState(ViewState.STATE_NULL);
    }

    @Override
    public boolean onNavigationItemSelected(int selectedItem, long itemId) {
        // Returning false while a request is loading leaves the selection unhandled.
        if (stateLayout.getState() == ViewState.STATE_LOADING)
            return false;

        getState().mCurrentDistanceFilterIndex = selectedItem;
        AppState.getInstance().distanceFilter = getDistanceValue();

        StorageUtil.writeSetting("PREFERRED_DISTANCE_INDEX", "" + getState().mCurrentDistanceFilterIndex);
        refreshChildFragment();
        // Tag 8 makes dataChange call reloadDistanceFilter. Here that does nothing, because the
        // stored index already equals the current one, but other subscribers can pick up the
        // change.
        WNBaseApplication.getGlobalConfig().post(new Tagged(8, 2));
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the delayed rebuild and any requests in flight, then drops the loading view.
        handler.removeCallbacks(refreshRunnable);
        requestManager.cancelAll();
        stateLayout.setState(ViewState.STATE_NULL);
    }

    protected void showDistanceMenu(View anchor) {
        if(activity != null) {
            final PopupMenu popupMenu = new PopupMenu(activity,
                    anchor);
            popupMenu.getMenuInflater().inflate(R.menu.distance_drop_down_menu,
                    popupMenu.getMenu());

            Menu menu = popupMenu.getMenu();
            // Each added item's id equals its position in distanceOptions, so a clicked id can be
            // stored directly as the index.
            for (int i = 0; i < distanceOptions.size(); i++) {
                menu.add(0, i, i, distanceOptions.get(i).label);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);
                    getState().mCurrentDistanceFilterIndex = item.getItemId();
                    AppState.getInstance().distanceFilter = getDistanceValue();

                    StorageUtil.writeSetting("PREFERRED_DISTANCE_INDEX", "" + getState().mCurrentDistanceFilterIndex);
                    refreshChildFragment();
                    WNBaseApplication.getGlobalConfig().post(new Tagged(8, 2));
                    Log.d("NearbyHelperMapFragment", "reloadDistanceFilter DISTANCE_RANGE_CHANGE");
                    popupMenu.dismiss();
                    return true;
                }
            });
            // Checks only the item whose position equals the current index.
            for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                MenuItem mi = popupMenu.getMenu().getItem(i);
                mi.setCheckable(true);
                if (i == getState().mCurrentDistanceFilterIndex) {
                    mi.setChecked(true);
                } else {
                    mi.setChecked(false);
                }
            }
            popupMenu.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results count. Code 4002 sets mRefreshFlag, so the next onResume
        // rebuilds the child, and 4004 sets mRefreshForCreateHelper.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4002) {
                getState().mRefreshFlag = true;
            } else if (requestCode == 4004) {
                getState().mRefreshForCreateHelper = true;
            }
        }
    }

    @Subscribe
    public void dataChange(Tagged event) {
        // Tag 4 is ignored, tag 8 reloads the stored distance, and any other tag does nothing.
        if (event.getTag() == 4)
            return;

        if (event.getTag() == 8) {
            reloadDistanceFilter();
        }
    }

    /**
     * Uses the same parsing and range rules as onCreate. For example, a stored "3" when the
     * current index is 1 sets the index to 3 and the filter to "5km", then reloads the child.
     */
    private void reloadDistanceFilter() {
        String readIndex = StorageUtil.readSetting("PREFERRED_DISTANCE_INDEX");
        int index = (TextUtils.isEmpty(readIndex))? 1 : Integer.parseInt(readIndex);
        if(index >= distanceOptions.size())
            index = 1;
        if (index != getState().mCurrentDistanceFilterIndex) {
            getState().mCurrentDistanceFilterIndex = index;
            AppState.getInstance().distanceFilter = getDistanceValue();
            refreshChildFragment();
        }
    }

}
