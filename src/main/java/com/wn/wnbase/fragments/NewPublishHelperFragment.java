/*
 * Shows a paged, pull-to-refresh list of help posts, filtered by a distance option, a location
 * (the device fix or a saved address) and the help categories the user has selected. onCreate
 * restores the preferred distance index and creates the row list in FragmentState.
 * onActivityCreated loads the first page if a location fix exists; otherwise the Marker2 bus event
 * triggers it. Every request reports back through onStart, onResult and onFailure. These set and
 * clear a loading state that blocks pull refresh and close/delete while a request is pending. Row
 * actions from HelpPostItem arrive in onAction, which remembers the target row in FragmentState so
 * the matching result handler can update or remove it.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.StorageUtil;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merchant.account.AccountInfo;
import merchant.account.DistanceOption;
import merchant.chat.ChatSession;
import merchant.common.StateView;
import merchant.event.Marker2;
import merchant.event.Tagged;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import merchant.help.HelpInfo;
import merchant.help.HelpPagingResponse;
import merchant.chat.holder.HelpPostItem;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;

public class NewPublishHelperFragment extends BaseFragment implements HttpCallback,
		PullToRefreshBase.OnRefreshListener2, HelpPostItem.OnActionListener {
	private static final String TAG = "NewPublishHelperFragment";

	/**
	 * Holds the state returned by getPersistentState. onCreate fills these fields only when
	 * savedInstanceState is null, so on recreation the code relies on the previous values still
	 * being there.
	 */
	private static class FragmentState extends PersistentState {
		/**
		 * Rows that back HelperListAdapter. Its size is also the paging offset that loadHelpers
		 * sends, so clearing it makes the next load start again from the first page.
		 */
		private ArrayList<HelpInfo> mHelperDataList;
		/**
		 * Row to scroll back to after a page load, a status update or a reply result. loadHelpers
		 * and onAction set it.
		 */
		private int mCurrentHelperIndex;
		/**
		 * Row targeted by the pending close, delete or reply. The result handlers clear it once
		 * they have applied the change.
		 */
		public HelpInfo mCurrentHelper;
		/**
		 * Status requested by onAction. onResult applies it to the row, or removes the row when it
		 * is HELP_STATUS_DELETED.
		 */
		public int mToHelperStatus;
		/**
		 * Index into distanceOptions. It is persisted as the PREFERRED_DISTANCE_INDEX setting.
		 */
		protected int mCurrentDistanceFilterIndex;
		/**
		 * Becomes true once a location fix is known. It stops repeated Marker2 events from
		 * reloading, and the nearby menu checks it before allowing the current-location item.
		 */
		protected boolean mLocationGotten;
		/**
		 * True from a fresh onCreate until the first logged-in onResume. That first resume
		 * therefore skips reloadDistanceFilter, because onCreate has just read the same setting.
		 */
		public boolean mFirstLoad;
	}

	public FragmentState getState() {
		return (FragmentState) getPersistentState();
	}

	private PullToRefreshListView listView;
	private HelperManager helperRequests;
	private StateView stateLayout;
	private HelperListAdapter helperAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions avatarOptions;
	private DisplayImageOptions imageOptions;
	/**
	 * The list position of each option is the value stored under PREFERRED_DISTANCE_INDEX, so the
	 * order fixes what a stored index means.
	 */
	private ArrayList<DistanceOption> distanceOptions;
	private ChatEventReceiver chatEventReceiver;
	private IntentFilter chatEventFilter;
	/**
	 * Created in onCreate, so it posts to the thread that created the fragment. ChatEventReceiver
	 * uses it to run badge refreshes.
	 */
	private Handler handler;

	/**
	 * Updates the unread chat count on each row that is currently on screen. For each row it finds
	 * the visible child view and looks up the chat session for the pair (local account, row
	 * account, row entity). Rows scrolled off screen give a null child and are skipped.
	 */
	private void refreshUnreadBadges() {
		ArrayList<HelpInfo> helperList = ((FragmentState) getPersistentState()).mHelperDataList;
		if (helperList == null || listView == null)
			return;
		ListView refreshableView = listView.getRefreshableView();
		for (int i = 0; i < helperList.size(); i++) {
			HelpInfo info = helperList.get(i);
			// The +1 skips the refresh header row. Example: with first visible position 3, item 2
			// maps to child 2 + 1 - 3 = 0.
			View childView = refreshableView.getChildAt(i + 1 - refreshableView.getFirstVisiblePosition());

			if (childView == null) {
				continue;
			}

			View badgeView = childView.findViewById(R.id.chat_badge);
			if (badgeView != null) {
				TextView tv = (TextView) badgeView;
				AccountInfo account = AppState.getInstance().getAccountInfo();
				ChatSession session = XMPPChatManager.getInstance().getSession(
						NumberUtil.toInt(account.getAccountId()), info.accountID, info.entityID);

				// With no session or a zero count, the badge is set to INVISIBLE rather than GONE,
				// so the row layout keeps its space.
				if (session != null && session.mSessionNewMsgCount > 0) {
					tv.setText("" + session.mSessionNewMsgCount);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Everything here runs only for a logged-in user. The receiver registered here is removed
		// in onStop, so the two calls pair up on each resume/stop cycle.
		if (AppState.getInstance().hasLogined()) {
			chatEventReceiver = new ChatEventReceiver();
			chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatEventReceiver,
					chatEventFilter);

			// The filter dialog sets this shared flag. It is cleared before reloading, so the next
			// resume does not reload again.
			if (AppState.getInstance().mNeedRefreshHelpers) {
				AppState.getInstance().mNeedRefreshHelpers = false;
				getState().mHelperDataList.clear();
				helperAdapter.notifyDataSetChanged();
				loadHelpers();
			}

			// Later resumes re-read the stored distance index so that a change made on another
			// screen takes effect here.
			if (!getState().mFirstLoad) {
				reloadDistanceFilter();
			}
			getState().mFirstLoad = false;
			refreshUnreadBadges();
		}
	}

	@Override
	protected PersistentState createPersistentState() {
		return new FragmentState();
	}

	/**
	 * Builds the seven distance choices. Each label is shown in the menu, and its value string is
	 * sent with the search request.
	 */
	private void initDistanceOptions() {
		distanceOptions = new ArrayList<DistanceOption>();

		distanceOptions
				.add(new DistanceOption(getString(R.string.within_500m), "500m"));
		distanceOptions.add(new DistanceOption(getString(R.string.within_1km), "1km"));
		distanceOptions.add(new DistanceOption(getString(R.string.within_2km), "2km"));
		distanceOptions.add(new DistanceOption(getString(R.string.within_5km), "5km"));
		distanceOptions.add(new DistanceOption(getString(R.string.within_10km), "10km"));
		distanceOptions.add(new DistanceOption(getString(R.string.within_20km), "20km"));
		distanceOptions.add(new DistanceOption(getString(R.string.within_50km), "50km"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		initDistanceOptions();

		// A fresh start reads the stored index, defaulting to 1 ("1km"). Integer.parseInt throws
		// if the stored text is not a number. A stored "9" is past the seven options and falls
		// back to 1.
		if (savedInstanceState == null) {
			String mDistanceIndex = StorageUtil
					.readSetting("PREFERRED_DISTANCE_INDEX");
			if (TextUtils.isEmpty(mDistanceIndex)) {
				getState().mCurrentDistanceFilterIndex = 1;
			} else {
				getState().mCurrentDistanceFilterIndex = Integer.parseInt(mDistanceIndex);
			}
			if (getState().mCurrentDistanceFilterIndex >= distanceOptions
					.size()) {
				getState().mCurrentDistanceFilterIndex = 1;
			}
			// Publishes the chosen distance value through AppState for code that reads it there.
			AppState.getInstance().distanceFilter = getDistanceFilterValue();
			getState().mHelperDataList = new ArrayList<HelpInfo>();
			getState().mFirstLoad = true;
		}
		helperRequests = new HelperManager(getLifecycleHelper());
		imageLoader = ImageLoader.getInstance();

		// Avatars get corners rounded by 10 px and the default avatar when the URI is empty or
		// loading fails. They are cached in memory and on disk.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_hd_avatar).showImageOnFail(R.drawable.default_hd_avatar)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10)).build();

		// Post images use the tiny_corner_radius dimension for rounding and a placeholder for
		// empty or failed loads.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(
						getResources()
								.getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.ic_image_placeholder)
				.showImageOnFail(R.drawable.ic_image_placeholder).cacheInMemory(true).cacheOnDisk(true).build();

		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_publish_helper,
				container, false);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.helper_list);
		// BOTH lets the user pull down to reload from scratch and pull up to fetch the next page.
		// The two callbacks are onPullDownToRefresh and onPullUpToRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView refreshableView = listView.getRefreshableView();
		// In this transcript mode the list moves to its end whenever the data changes. The result
		// handlers then call scrollToPosition with the remembered row.
		refreshableView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setOnRefreshListener(this);

		stateLayout = new StateView(getActivity(),
				(RelativeLayout) view.findViewById(R.id.container_view));
		// The adapter reads mHelperDataList directly, so onCreate must have created the list
		// before this view is shown.
		helperAdapter = new HelperListAdapter(getActivity());
		listView.setAdapter(helperAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list view counts its refresh header as the first row
				int itemPosition = position - 1;

				HelpInfo info = getState().mHelperDataList
						.get(itemPosition);
				Intent intent = new Intent(getActivity(),
						HelperDetailListActivity.class);
				intent.putExtra("helper", info);
				startActivity(intent);
			}
		});

		// Subscribes this fragment to the global bus for locationInitialized (Marker2) and
		// dataChange (Tagged). onDestroyView unregisters it.
		WNBaseApplication.getGlobalConfig().register(this);

		return view;
	}

	/**
	 * Maps the current index to its option value. For example, index 3 gives "5km". An index past
	 * the end gives "1km".
	 */
	private String getDistanceFilterValue() {
		int index = getState().mCurrentDistanceFilterIndex;
		if(index>=distanceOptions.size())
			return "1km";
		else
			return distanceOptions.get(index).value;
	}

	/**
	 * Requests the next page of posts. It uses the chosen address's coordinates, or the device
	 * location when no address is chosen, plus the selected category codes. The current row count
	 * is the offset, and onResult appends the returned rows.
	 */
	protected void loadHelpers() {

		String distanceFilter = getDistanceFilterValue();
		double latitude = 0;
		double longitude = 0;
		// A null currentAddressInfo means "use the current location". The nearby menu sets it.
		if (AppState.getInstance().currentAddressInfo == null) {
			latitude = LocationHelper.getInstance().getLatitude();
			longitude = LocationHelper.getInstance().getLongitude();
		} else {
			latitude = AppState.getInstance().currentAddressInfo.getLat();
			longitude = AppState.getInstance().currentAddressInfo.getLng();
		}

		// Codes stay empty when categories have not been fetched. Example: if categories "2" and
		// "5" are selected, the request carries "2,5".
		String codes = "";
		if (AppState.getInstance().helperCategories != null) {
			List<String> hcategories = new ArrayList<String>();
			for (int i = 0; i < AppState.getInstance().helperCategories.size(); i++) {
				CategoryInfo ci = AppState.getInstance().helperCategories
						.get(i);
				if (ci.selected) {
					hcategories.add(ci.code);
				}
			}
			codes = TextUtils.join(",", hcategories);
		}

		// Remembers the last row that existed before this page is requested. onResult passes it to
		// listView.scrollToPosition once the new rows arrive.
		if (getState().mHelperDataList.size() <= 0) {
			getState().mCurrentHelperIndex = 0;
		} else {
			getState().mCurrentHelperIndex = getState().mHelperDataList
					.size() - 1;
		}

		// With an empty list the offset is 0, which requests the first page. With 20 rows it is
		// 20, and the scroll target becomes row 19.
		helperRequests.searchNewestHelper(getState().mHelperDataList.size(),
				latitude, longitude, distanceFilter, codes,
				new WeakReference<HttpCallback>(this));
	}

	/**
	 * Shows a popup that picks the search location: the menu resource's items plus one item per
	 * saved address. Choosing an item sets AppState.currentAddressInfo and reloads from the first
	 * page.
	 */
	protected void showNearbyMenu(View anchor) {
		if (activity != null) {
			final PopupMenu popup = new PopupMenu(activity, anchor);

			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.nearby_drop_down_menu,
					popup.getMenu());
			final ArrayList<AddressInfo> addresses = AppState.getInstance()
					.getCommonUseAddress();
			Menu smenu = popup.getMenu();

			// Address item ids start at 1, so item id minus one is the index into addresses.
			// Example: with three addresses the ids are 1, 2 and 3.
			for (int i = 1; i <= addresses.size(); i++) {
				smenu.add(0, i, i, addresses.get(i - 1).getAddressName());
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					item.setChecked(true);
					// The address is cleared first. Without a location fix the method then only
					// shows a toast and returns, so no reload happens.
					if (item.getItemId() == R.id.action_current_addr) {
						AppState.getInstance().currentAddressInfo = null;
						if (!getState().mLocationGotten) {
							showToast(getString(R.string.get_current_location_failure));
							return true;
						}
					} else if (item.getItemId() == addresses.size() + 1) {
						AppState.getInstance().currentAddressInfo = null;
					} else {
						AppState.getInstance().currentAddressInfo = addresses
								.get(item.getItemId() - 1);
					}

					// Any accepted choice drops all rows, so loadHelpers starts again at offset 0.
					getState().mHelperDataList.clear();
					helperAdapter.notifyDataSetChanged();
					loadHelpers();

					Log.d(TAG, "reloadDistanceFilter DISTANCE_RANGE_CHANGE");
					popup.dismiss();
					return true;
				}
			});

			// Marks the current choice. Item 0 is checked when no address is chosen. An address
			// item is checked when its address ID matches the chosen address. Address items whose
			// longitude is 0 are disabled and hidden.
			for (int i = 0; i < popup.getMenu().size(); i++) {
				MenuItem mItem = popup.getMenu().getItem(i);
				mItem.setCheckable(true);

				if (i == 0) {
					if (AppState.getInstance().currentAddressInfo == null) {
						mItem.setChecked(true);
					}
				} else if (i <= popup.getMenu().size() - 1) {
					final AddressInfo adr = addresses.get(i - 1);
					if (adr.getLng() == 0 && adr.getLng() == 0) {
						mItem.setEnabled(false);
						mItem.setVisible(false);
					} else {
						mItem.setVisible(true);
						if (AppState.getInstance().currentAddressInfo != null
								&& adr.getAddressID() == AppState
										.getInstance().currentAddressInfo
										.getAddressID()) {
							mItem.setChecked(true);
						}
					}
				}
			}
			popup.show();
		}
	}

	/*
	 * Location initialized event receiver
	 */
	@com.squareup.otto.Subscribe
	public void locationInitialized(Marker2 event) {
		Log.d(TAG, "onLocationInitializedEventEvent");

		// Only the first location event counts. It loads the first page only when no saved address
		// is chosen, because a chosen address already supplied the coordinates and its list may
		// already be loading.
		if (getState().mLocationGotten) {
			Log.d(TAG, "onLocationInitializedEventEvent");
		} else {
			getState().mLocationGotten = true;
			if (AppState.getInstance().currentAddressInfo == null) {
				Log.d(TAG, "refreshEntityInfo");
				loadHelpers();
			}
		}
	}

	/**
	 * On a fresh start, if a location fix already exists the list loads now. Otherwise it waits
	 * for locationInitialized. Categories are requested whenever AppState has none, and onResult
	 * stores them in AppState for the filter dialog.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState == null) {
			if (LocationHelper.getInstance().isLocated()) {
				getState().mLocationGotten = true;
				loadHelpers();
			} else {
				getState().mLocationGotten = false;
			}
		}

		if (AppState.getInstance().getHelperCategories() == null) {
			helperRequests.getHelperCategories(new WeakReference<HttpCallback>(
					this));
		}
	}

	/**
	 * Handles request code 4002, which onAction's "reply" branch starts. It marks the replied-to
	 * row as grabbed and adds one to its answer count. The row is found by comparing its helpID
	 * with the returned helper_id.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK
				&& requestCode == 4002) {
			String helper_id = data.getStringExtra("helper_id");
			Log.d(TAG, "help answer created " + helper_id);
			for (int i = 0; i < getState().mHelperDataList.size(); i++) {
				HelpInfo info = getState().mHelperDataList.get(i);
				if (info.helpID.equals(helper_id)) {
					Log.d(TAG, "help answer created ok " + helper_id);
					info.helpHasGrabbed = "1";
					info.helpAnswerCount++;
					helperAdapter.notifyDataSetChanged();
					getState().mCurrentHelper = null;
					// Setting the adapter again rebuilds the rows, and the scroll returns to the
					// index that onAction remembered.
					listView.setAdapter(helperAdapter);
					listView.scrollToPosition(getState().mCurrentHelperIndex);
					return;
				}
			}
		}
	}

	@Override
	public void onStart(String action) {
		// Callbacks that arrive after the fragment is detached are ignored, so no views are
		// touched.
		if (!isAttached())
			return;
		// Every request except the category fetch shows the loading state. That state blocks pull
		// refresh, close and delete until onResult or onFailure resets it.
		if (!action.equals("get_helper_category")) {
			stateLayout.setState(StateView.ViewState.STATE_LOADING);
		}
	}

	/**
	 * Handles the three request kinds. Every result first clears the loading state, which unblocks
	 * pull refresh and close/delete.
	 */
	@Override
	public void onResult(String action, Boolean success, String errorMessage,
			Object response) {
		if (!isAttached())
			return;
		stateLayout.setState(StateView.ViewState.STATE_NULL);

		if (action.equals("get_helper_category")) {
			if (success) {
				// Replaces the shared category list. A null array leaves it empty but non-null, so
				// the request is not repeated in onActivityCreated.
				AppState.getInstance().helperCategories = new ArrayList<CategoryInfo>();
				CategoryInfo[] categoryItems = ((CategoriesResponse) response).categories;
				if (categoryItems != null) {
					AppState.getInstance().helperCategories.addAll(Arrays
							.asList(categoryItems));
				}

				helperRequests.restoreCategorySelection();
			}
		} else if (action.equalsIgnoreCase(HelperManager.NEW_HELPER_ACTION)) {
			// A successful page is appended to the existing rows. The refresh indicator is ended
			// and the scroll is restored on failure too.
			if (success) {
				HelpPagingResponse rs = ((HelpPagingResponse) response);
				if (rs.helps != null) {
					HelpInfo[] items = rs.helps;
					getState().mHelperDataList.addAll(Arrays
							.asList(items));
				}
				helperAdapter.notifyDataSetChanged();
			}
			listView.onRefreshComplete();
			listView.setAdapter(helperAdapter);
			listView.scrollToPosition(getState().mCurrentHelperIndex);
		} else if (action.equalsIgnoreCase("update_helper_status")) {
			// Finds the row that onAction stored in mCurrentHelper. A delete removes it; any other
			// status is written onto the row in place.
			if (success) {
				for (int i = 0; i < getState().mHelperDataList.size(); i++) {
					HelpInfo info = getState().mHelperDataList.get(i);
					// mCurrentHelper was set by onAction before the request was sent. The
					// loop returns right after removing, so iteration does not continue over the
					// changed list.
					if (info.helpID == getState().mCurrentHelper.helpID) {
						if (getState().mToHelperStatus == HelpInfo.HELP_STATUS_DELETED) {
							// delete item;
							getState().mHelperDataList.remove(info);
						} else {
							info.helpStatus = getState().mToHelperStatus;
						}
						helperAdapter.notifyDataSetChanged();
						getState().mCurrentHelper = null;
						listView.setAdapter(helperAdapter);
						listView.scrollToPosition(getState().mCurrentHelperIndex);
						return;
					}
				}
			}
		}
	}

	/**
	 * A failed category fetch changes nothing on screen. Other failures clear the loading state,
	 * and a failed page load also ends the pull indicator. After a failed status update the row is
	 * left unchanged and mCurrentHelper stays set.
	 */
	@Override
	public void onFailure(String action, int code) {
		Log.e(TAG, getString(R.string.server_error) + ", " + action + "  code:"
				+ code);

		if (!action.equals("get_helper_category")) {
			stateLayout.setState(StateView.ViewState.STATE_NULL);
			if (action.equalsIgnoreCase(HelperManager.NEW_HELPER_ACTION)) {
				listView.onRefreshComplete();
			}
		}
	}

	/**
	 * Dispatches a row action from HelpPostItem: close, delete, reply, chat or profile.
	 */
	@Override
	public void onAction(String action, HelpInfo item, int index) {
		if (action.equals("close")) {
			// Close and delete are ignored while a request is loading. This keeps mCurrentHelper
			// and mToHelperStatus from being overwritten before onResult reads them.
			if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
				getState().mCurrentHelper = item;
				getState().mCurrentHelperIndex = index;
				getState().mToHelperStatus = HelpInfo.HELP_STATUS_CLOSED;
				helperRequests.updateHelperStatus(item.helpID,
						HelpInfo.HELP_STATUS_CLOSED,
						new WeakReference<HttpCallback>(this));
			}
		} else if (action.equals("delete")) {
			if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
				getState().mCurrentHelper = item;
				getState().mCurrentHelperIndex = index;
				getState().mToHelperStatus = HelpInfo.HELP_STATUS_DELETED;
				helperRequests.updateHelperStatus(item.helpID,
						HelpInfo.HELP_STATUS_DELETED,
						new WeakReference<HttpCallback>(this));
			}
		} else if (action.equals("reply")) {
			// The row and its index are remembered so that onActivityResult can update that row
			// when request 4002 returns.
			String helpid = item.helpID;
			getState().mCurrentHelper = item;
			getState().mCurrentHelperIndex = index;
			Intent intent = new Intent(getActivity(),
					HelpAndAnswerActivity.class);
			intent.putExtra("HELP_ID_KEY", helpid);
			getActivity().startActivityForResult(intent,
					4002);
		} else if (action.equals("chat")) {
			// Chat opens only for a logged-in user. It is skipped when the row's account and
			// entity both match the local account and current entity, which is the user's own
			// post. The entity id is taken as 0 when there is no current entity.
			AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
			if (accountInfo != null) {
				int entityId = 0;
				if (AppState.getInstance().getEntity() != null)
					entityId = AppState.getInstance().getEntity()
							.getEntity_id();
				if (Integer.parseInt(accountInfo.getAccountId()) != item.accountID
						|| entityId != item.entityID) {
					XMPPChatManager.getInstance().enableAutoConnect(
							Integer.parseInt(accountInfo.getAccountId()),
							item.accountID, item.entityID);
					Intent chatIntent = new Intent(getActivity(),
							ChattingActivity.class);
					chatIntent.putExtra("local_account_id",
							Integer.parseInt(accountInfo.getAccountId()));
					chatIntent.putExtra("remote_account_id", item.accountID);
					chatIntent.putExtra("entity_id", item.entityID);
					// A row with entity id 0 is titled with the poster's user name; otherwise the
					// entity name is used.
					if (item.entityID == 0)
						chatIntent.putExtra("remote_name",
								item.userName);
					else
						chatIntent.putExtra("remote_name",
								item.entityName);
					getActivity().startActivityForResult(chatIntent,
							4003);
				}
			}
		} else if (action.equals("profile")) {
			// Own posts open no profile. An entity id of 0 opens the customer profile for the
			// account; any other id opens the entity page.
			if (!UserAccountManager
					.isAccountAndEntity(item.accountID, item.entityID)) {
				if (item.entityID == 0) {
					Intent profileIntent = new Intent(getActivity(),
							CustomerProfileActivity.class);
					profileIntent
							.putExtra("account_id", item.accountID);
					profileIntent.putExtra("member_query",
							false);
					startActivity(profileIntent);
				} else {
					Intent intent = new Intent(getActivity(),
							EntityActivity.class);
					intent.putExtra("entity_id", item.entityID);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * A pull-down discards all rows and loads from offset 0. It does nothing while another request
	 * is loading.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
			getState().mHelperDataList.clear();
			helperAdapter.notifyDataSetChanged();
			loadHelpers();
		}
	}

	/**
	 * A pull-up keeps the current rows and requests the page after them, using the row count as
	 * the offset.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
			loadHelpers();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		WNBaseApplication.getGlobalConfig().unregister(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time it is prepared, so its items are never
		// added twice.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_helper_list, menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.action_nearby) {
			showNearbyMenu(activity.findViewById(R.id.action_nearby));
			return true;
		} else if (itemId == R.id.action_map) {
			// The map item closes the hosting activity.
			getActivity().finish();
			return true;
		} else if (itemId == R.id.action_distance) {
			showDistanceMenu(activity.findViewById(R.id.action_distance));
			return true;
		} else if (itemId == R.id.action_filter) {
			showFilterDialog(activity.findViewById(R.id.action_filter));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels pending requests and resets the loading state, so the pull and close/delete checks
	 * are not left blocked. It then removes the receiver that onResume registered.
	 */
	@Override
	public void onStop() {
		super.onStop();
		helperRequests.cancelAll();
		stateLayout.setState(StateView.ViewState.STATE_NULL);

		if (chatEventReceiver != null) {

			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(chatEventReceiver);
			chatEventReceiver = null;
		}
	}

	/**
	 * Shows the distance choices with item ids equal to option indices, so a chosen id becomes the
	 * stored index. The click handler saves the index, clears the rows, reloads and posts a Tagged
	 * event with tag 8.
	 */
	protected void showDistanceMenu(View anchor) {
		if (activity != null) {
			final PopupMenu popup = new PopupMenu(activity, anchor);

			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.distance_drop_down_menu,
					popup.getMenu());

			Menu smenu = popup.getMenu();
			for (int i = 0; i < this.distanceOptions.size(); i++) {
				smenu.add(0, i, i, distanceOptions.get(i).label);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					item.setChecked(true);
					getState().mCurrentDistanceFilterIndex = item
							.getItemId();
					getState().mHelperDataList.clear();
					StorageUtil.writeSetting("PREFERRED_DISTANCE_INDEX", ""
							+ getState().mCurrentDistanceFilterIndex);
					helperAdapter.notifyDataSetChanged();
					loadHelpers();

					// tell other screens that the distance filter changed
					WNBaseApplication.getGlobalConfig().post(
							new Tagged(8, 2));

					popup.dismiss();
					return true;
				}
			});

			// Checks only the item at the current index.
			for (int i = 0; i < popup.getMenu().size(); i++) {
				MenuItem mItem = popup.getMenu().getItem(i);
				mItem.setCheckable(true);

				if (i == getState().mCurrentDistanceFilterIndex) {
					mItem.setChecked(true);
				} else {
					mItem.setChecked(false);
				}
			}
			popup.show();
		}
	}

	/**
	 * Opens a four-column grid of category checkboxes, but only once categories are loaded. Each
	 * checkbox writes its state straight into the shared category list. The confirm-labelled
	 * button saves the selection, reloads from offset 0 and sets mNeedRefreshHelpers for the next
	 * onResume.
	 */
	protected void showFilterDialog(View anchor) {
		if (activity != null && AppState.getInstance().helperCategories != null
				&& AppState.getInstance().helperCategories.size() > 0) {
			GridView view = new GridView(getActivity());
			view.setAdapter(new CategoryAdapter());
			view.setNumColumns(4);
			view.setColumnWidth(getResources().getDimensionPixelOffset(
					R.dimen.public_message_create_date_panel_height));
			view.setHorizontalSpacing(getResources().getDimensionPixelOffset(
					R.dimen.page_title_left_margin));
			view.setVerticalSpacing(getResources().getDimensionPixelOffset(
					R.dimen.customer_trade_history_title_left_margin));
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							android.R.style.Theme_Holo_Light_Dialog));
			builder.setView(view);
			builder.setTitle("");
			builder.setPositiveButton(getString(R.string.cancel), null);
			builder.setNegativeButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							helperRequests.saveCategorySelection();
							getState().mHelperDataList.clear();
							helperAdapter.notifyDataSetChanged();
							loadHelpers();
							AppState.getInstance().mNeedRefreshHelpers = true;
						}
					});
			builder.show();
		}
	}

	/**
	 * Lists AppState.helperCategories as it currently is. The count is 0 while the list is null.
	 */
	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return AppState.getInstance().helperCategories == null ? 0
					: AppState.getInstance().helperCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return AppState.getInstance().helperCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CategoryInfo vci = AppState.getInstance().helperCategories
					.get(position);
			CategoryViewHolder holder = null;
			// Recycled views reuse the holder stored in their tag, and bind resets it for the new
			// position.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.helper_category_item, null);
				holder = new CategoryViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CategoryViewHolder) convertView.getTag();
			}
			holder.bind(vci, position);
			return convertView;
		}

	}

	@com.squareup.otto.Subscribe
	public void dataChange(Tagged event) {
		// Only tag 8 triggers a reload here. Any other tag is ignored.
		if (event.getTag() != 4 && event.getTag() == 8) {
			reloadDistanceFilter();
		}
	}

	/**
	 * Re-reads the stored distance index, defaulting to 1. A stored index past the end also leaves
	 * 1. It reloads only when the index differs from the current one. Example: stored "4" while
	 * the current index is 1 switches to "10km", clears the rows and reloads. Stored "12" resolves
	 * to 1 and so changes nothing.
	 */
	private void reloadDistanceFilter() {
		int index = 1;
		String storedIndex = StorageUtil.readSetting("PREFERRED_DISTANCE_INDEX");
		int parsedIndex;
		if (TextUtils.isEmpty(storedIndex)) {
			parsedIndex = 1;
		} else {
			parsedIndex = Integer.parseInt(storedIndex);
		}
		if (parsedIndex < distanceOptions.size()) {
			index = parsedIndex;
		}
		if (index != getState().mCurrentDistanceFilterIndex) {
			getState().mCurrentDistanceFilterIndex = index;
			AppState.getInstance().distanceFilter = getDistanceFilterValue();
			getState().mHelperDataList.clear();
			helperAdapter.notifyDataSetChanged();
			loadHelpers();
		}
	}

	/**
	 * Holds one grid cell's views and the position it is currently bound to. The checkbox listener
	 * reads that position when the box changes.
	 */
	private class CategoryViewHolder {
		protected CheckBox checkBox;
		private ImageView categoryIcon;
		private TextView categoryName;
		private int position;

		public CategoryViewHolder(View view) {
			checkBox = (CheckBox) view
					.findViewById(R.id.category_checkbox);
			categoryIcon = (ImageView) view
					.findViewById(R.id.category_image);
			categoryName = (TextView) view
					.findViewById(R.id.category_desc);
		}

		private int getPosition() {
			return this.position;
		}

		public void bind(CategoryInfo item, int position) {
			// The old listener is removed before setChecked. Otherwise restoring the check state
			// of a recycled cell would write into the category of its previous position.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(item.selected);
			categoryName.setText(item.name);
			this.position = position;

			updateIcon();
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					AppState.getInstance().helperCategories
							.get(getPosition()).selected = checkBox
							.isChecked();
				}

			});
		}

		/**
		 * Category codes "1" to "9" each select an icon. Any other code leaves whatever drawable
		 * the view already shows.
		 */
		public void updateIcon() {
			CategoryInfo vci = AppState.getInstance().helperCategories
					.get(getPosition());
			if (vci.code.equals("1")) {
				// 代购
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_iccodeand));
			} else if (vci.code.equals("2")) {
				// 帮人办事
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_icdo_sth_for_sb));
			} else if (vci.code.equals("3")) {
				// 家事服务
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_ichousekeeping));
			} else if (vci.code.equals("4")) {
				// 家教
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_icprivatetutor));
			} else if (vci.code.equals("5")) {
				// 修理
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_imaintenance));
			} else if (vci.code.equals("6")) {
				// 搬运
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_ichandling));
			} else if (vci.code.equals("7")) {
				// 救援
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_icthe_rescue));
			} else if (vci.code.equals("8")) {
				// 询问
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_icinquiries));
			} else if (vci.code.equals("9")) {
				// 其它
				categoryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.t_icother));
			}
		}

	}

	/**
	 * Supplies rows from mHelperDataList to the list. Each row view carries a HelpPostItem that
	 * reports taps back to onAction.
	 */
	public class HelperListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public HelperListAdapter(Context ctx) {
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return getState().mHelperDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return getState().mHelperDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final HelpInfo vi = getState().mHelperDataList.get(position);

			HelpPostItem holder = null;
			View view = null;
			if (convertView == null) {
				view = inflater.inflate(R.layout.work_item_layout, null);
				// The operation flag is computed only when a new view is inflated, from the row
				// being shown at that moment. Recycled views keep their holder, and bind updates
				// it with the new row.
				boolean operation_flag = !UserAccountManager
						.isAccountAndOptionalEntity(vi.accountID, vi.entityID);
				holder = new HelpPostItem(getActivity(), false,
						operation_flag, view,
						avatarOptions, imageOptions, NewPublishHelperFragment.this);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (HelpPostItem) view.getTag();
			}
			holder.bind(helperRequests, vi, position, false);
			return view;
		}
	}
	
	/**
	 * Reacts only to the newMessageGot chat event. It posts refreshUnreadBadges through the
	 * handler instead of updating the views inside onReceive.
	 */
	private class ChatEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("wn.weneber.chat_event_action")) {
				String action = intent.getStringExtra("chat_event_name");
				if (action != null && action.equals("newMessageGot")) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							refreshUnreadBadges();
						}
					});
				}
			}
		}
	}
}
