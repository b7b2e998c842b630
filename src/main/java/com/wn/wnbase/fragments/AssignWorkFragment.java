/*
 * Shows nearby help requests as a swipeable pager of map pages. On first activity creation it
 * fetches helper categories into AppState and asks HelperManager for nearby helps around the
 * chosen address or the device location. onResult keeps helps with status up to 2 in the
 * persistent state, then installs a fresh MyWorksAdapter, so the ViewPager builds one
 * AssignWorkMapFragment per help. An event-bus subscription, registered in onCreateView and
 * unregistered in onDestroyView, reloads the helps when a "grabbed" event with tag 11 arrives. A
 * button opens the help-creation screen, asking the user to log in first when needed.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

import merchant.account.AccountInfo;
import merchant.callback4.Callback;
import merchant.common.StateView;
import merchant.event.Tagged;
import com.squareup.otto.Subscribe;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import merchant.help.HelpAnswersAndHelpsPage;
import merchant.help.HelpInfo;
import com.wn.merchant.R;
import merchant.session.AppState;

public class AssignWorkFragment extends BaseFragment implements HttpDataManager.HttpCallback {
	public AssignWorkFragmentState getState() {
		return (AssignWorkFragmentState) getPersistentState();
	}
	/**
	 * Builds pager pages from the persistent helps list and tracks which page is currently shown.
	 */
	public class MyWorksAdapter extends FragmentStatePagerAdapter {
		private AssignWorkMapFragment currentFragment;

		public MyWorksAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * A position with no matching help gets no "helper" argument; this is the single page
		 * shown when the list is empty.
		 */
		@Override
		public Fragment getItem(int position) {
			AssignWorkMapFragment fragment = new AssignWorkMapFragment();
			HelpInfo helpInfo = null;
			if (getState().mHelpers.size() > position) {
				helpInfo = getState().mHelpers.get(position);
			}
			
			Bundle args = new Bundle();
			if (helpInfo != null) {
				args.putSerializable("helper", helpInfo);
			} 
			AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
			AppState.getInstance().getDistanceFilter();
			double latitude;
			double longitude;
			if (AppState.getInstance().currentAddressInfo == null) {
				latitude = LocationHelper.getInstance().getLatitude();
				longitude = LocationHelper.getInstance().getLongitude();
			} else {
				latitude = AppState.getInstance().currentAddressInfo.getLat();
				longitude = AppState.getInstance().currentAddressInfo.getLng();
				
			}
			args.putString("city", "");
			args.putBoolean("picking_location", false);
			args.putBoolean("header", false);
			args.putBoolean("show_current_position", true);
			// "CN" is used unless account info is available to supply the country.
			String country = "CN";
			if (accountInfo != null) {
				country = accountInfo.getCountry();
			}
			args.putString("country", country);
			args.putBoolean("focus_on_current_location", true);
			fragment.setArguments(args);
			
			return fragment;
		}

		@Override
		public int getCount() {
			// Never fewer than one page: an empty or null list gives 1, so a map still shows, and
			// 3 helps give 3 pages.
			return getState().mHelpers == null || getState().mHelpers.size() == 0 ? 1 : getState().mHelpers.size();
		}
		
		 public AssignWorkMapFragment getCurrentFragment() {
		        return currentFragment;
		    }
		 @Override
		    public void setPrimaryItem(ViewGroup container, int position, Object object) {
		        // Records the page the pager currently shows so getCurrentFragment can return it.
		        if (getCurrentFragment() != object) {
		            currentFragment = ((AssignWorkMapFragment) object);
		        }
		        super.setPrimaryItem(container, position, object);
		    }
		 
		 /**
		  * Drops the page reference; called before the adapter is replaced and in onDestroy.
		  */
		 public void releaseCurrent() {
				currentFragment = null;
			}
	}
	
	private ViewPager viewPager;
	private CircleIndicator circleIndicator;
	private StateView stateLayout;
	private HelperManager helperManager;
	private MyWorksAdapter worksAdapter;
	private Button createHelpButton;
	
	/** PersistentState **/
	private static class AssignWorkFragmentState extends PersistentState {
		private ArrayList<HelpInfo> mHelpers;
	}

	
	/** Lifecycles **/
	@Override
	protected PersistentState createPersistentState () {
		return new AssignWorkFragmentState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null) {
			getState().mHelpers = new ArrayList<HelpInfo>();
		}
		// The manager is tied to the fragment's lifecycle helper, and onStop cancels its pending
		// requests.
		helperManager = new HelperManager(getLifecycleHelper());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_assign_work, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.assign_work_view_pager);
		circleIndicator = (CircleIndicator) view.findViewById(R.id.circle_indicator);
		stateLayout = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container_view));
		createHelpButton = (Button) view.findViewById(R.id.create_help_button);
		createHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the user is not logged in, the same screen opens from the login callback
				// once login is done; request code 4004 is started on the activity, so its result
				// goes there.
				if (!AppState.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requestLogin(new Callback() {
						
						@Override
						public void onAction() {
							Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
							getActivity().startActivityForResult(intent, 4004);

						}
					});
				} else {
					Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
					getActivity().startActivityForResult(intent, 4004);
				}
			}
		});
		
		// Registers for dataChange; paired with the unregister in onDestroyView.
		WNBaseApplication.getGlobalConfig().register(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		WNBaseApplication.getGlobalConfig().unregister(this);
	}

	/**
	 * The chosen address wins over the device location; entity id stays 0 when there is no entity,
	 * and the distance filter comes from AppState. The response is handled in onResult.
	 */
	public void loadNearbyHelpers() {
		String distance = AppState.getInstance().getDistanceFilter();
		int entityId = 0;
		double latitude;
		double longitude;
		if (AppState.getInstance().currentAddressInfo == null) {
			latitude = LocationHelper.getInstance().getLatitude();
			longitude = LocationHelper.getInstance().getLongitude();
		} else {
			latitude = AppState.getInstance().currentAddressInfo.getLat();
			longitude = AppState.getInstance().currentAddressInfo.getLng();
		}
		Log.d("AssignWorkFragment", "refresh " + latitude + " " + longitude);
		if (AppState.getInstance().currentAddressInfo != null) {
			Log.d("AssignWorkFragment", "address1 " + AppState.getInstance().currentAddressInfo.getAddressName());

		}
		if (AppState.getInstance().getEntity() != null) {
			entityId = AppState.getInstance().getEntity().getEntity_id();
		}
		helperManager.findNearbyHelper(entityId, 0, latitude, longitude, distance, true, new WeakReference<HttpDataManager.HttpCallback>(this));
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh start loads data; on recreation the restored list is reused and only the adapter
		// is rebuilt for the new views.
		if (savedInstanceState == null) {
			helperManager.getHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
			loadNearbyHelpers();
		} else {
			worksAdapter = new MyWorksAdapter(getChildFragmentManager());
			viewPager.setAdapter(worksAdapter);
			if (circleIndicator != null) {
				circleIndicator.setViewPager(viewPager);
			}
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels in-flight requests and clears any loading view left from onStart.
		helperManager.cancelAll();
		stateLayout.setState(StateView.ViewState.STATE_NULL);
	}

	/** Event Listeners **/
	@Override
	public void onStart(String action) {
		// The category fetch shows no loading view, and nothing is shown once the fragment is
		// detached.
		if (!isAttached() || action.equals("get_helper_category")) {
			return;
		}
		stateLayout.setState(StateView.ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String action, Boolean isOk, String message, Object result) {
		if (!isAttached()) {
			return;
		}
		if (action.equals("get_helper_category")) {
			if (isOk) {
				// Replaces the global list on each successful fetch; a null array leaves it empty
				// before the saved selection is restored.
				AppState.getInstance().helperCategories = new ArrayList<CategoryInfo>();
				CategoryInfo[] categories = ((CategoriesResponse) result).categories;
				if (categories != null) {
					AppState.getInstance().helperCategories.addAll(Arrays.asList(categories));
				}
				HelperManager.restoreCategorySelection();
			}
			return;
		}
		
		// Any action other than the category fetch ends the loading view, whatever the outcome.
		stateLayout.setState(StateView.ViewState.STATE_NULL);
		if (action.equalsIgnoreCase("find_nearby_helper")) {
			if (isOk) {
				HelpAnswersAndHelpsPage page = (HelpAnswersAndHelpsPage) result;
				getState().mHelpers.clear();
				for (int i = 0; i < page.helps.length; i++ ) {
					HelpInfo helpInfo = page.helps[i];
					// Only helps with status 2 or lower are kept: with statuses 1, 2 and 3, the
					// first two are kept.
					if (helpInfo.helpStatus <= 2) {
						getState().mHelpers.add(helpInfo);
					}
				}
				
				// The old adapter is released and a new one installed, so the pager rebuilds every
				// page for the new list instead of reusing pages from the old one.
				if (worksAdapter != null) {
					worksAdapter.releaseCurrent();
				}
				worksAdapter = new MyWorksAdapter(getChildFragmentManager());
				viewPager.setAdapter(worksAdapter);
				worksAdapter.notifyDataSetChanged();
				if (circleIndicator != null) {
					circleIndicator.setViewPager(viewPager);

				}
				Log.d("AssignWorkFragment", "HelperManager.HTTP_REQUEST_FIND_NEARBY_HELPER)");
				circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					
					@Override
					public void onPageSelected(int arg0) {
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
				
			}
		}
	}

	@Override
	public void onFailure(String action, int code) {
		Log.e("AssignWorkFragment", getString(R.string.server_error) + ", " + action + "  code:" + code);
		// A failed category fetch is only logged; other failures clear the loading view.
		if (!action.equals("get_helper_category")) {
			stateLayout.setState(StateView.ViewState.STATE_NULL);
			if (action.equalsIgnoreCase(HelperManager.MY_HELPER_ACTION)) {
			}
		}
		
	}
	@Override
	public void onDestroy() {
		// Releases the page reference before the fragment is destroyed.
		if (worksAdapter != null) {
			worksAdapter.releaseCurrent();
		}
		worksAdapter = null;
		super.onDestroy();
		Log.d("AssignWorkFragment", "on Destroy");
	}
	@Subscribe
	public void dataChange(Tagged tagged) {
		// Tag 11 carries a String payload; "grabbed", in any letter case, triggers a fresh nearby
		// query.
		if (tagged.getTag() == 11) {
			String result = (String) tagged.getPayload();
			if (result.equalsIgnoreCase("grabbed")) {
				loadNearbyHelpers();
			}
			
		}
		
	}
}
