package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.chat.ChatSession;
import merchant.common.StateView;
import merchant.help.AnswerInfo;
import merchant.help.HelpAnswersAndHelpsResponse;
import merchant.help.HelpInfo;
import merchant.chat.holder.HelperItemHolder;
import com.wn.merchant.R;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Lists the helps the current user has answered, loaded in pages, and shows unread chat counts on
 * the visible rows.
 */
public class MyHelperAnswersFragment extends BaseFragment implements
		HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2,
		HelperItemHolder.ItemActionListener {

	private PullToRefreshListView helperListView;
	private HelperAnswersAdapter helperAdapter;
	private HelperManager helperManager;
	private StateView stateView;

	private ImageLoader imageLoader;
	private DisplayImageOptions avatarOptions;
	private DisplayImageOptions imageOptions;
	private IntentFilter chatEventFilter;
	private MyHelperAnswersFragment.ChatEventReceiver chatEventReceiver;
	private Handler handler;
	private PrettyTime prettyTime = new PrettyTime();

	public HelperAnswersState getState() {
		return (HelperAnswersState) getPersistentState();
	}

	/**
	 * mHelperDataList and mAnswerDataList are parallel: answer i belongs to help i, and both are
	 * appended together and read by the same position.
	 */
	private static class HelperAnswersState extends PersistentState {
		public HelpInfo mCurrentHelper;
		public ArrayList<HelpInfo> mHelperDataList;
		public ArrayList<AnswerInfo> mAnswerDataList;
		public int mToHelperStatus;
	}

	@Override
	protected PersistentState createPersistentState() {
		return new HelperAnswersState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lists are created only on first creation; after a restore, the persistent state
		// already holds them.
		if (savedInstanceState == null) {
			getState().mHelperDataList = new ArrayList<HelpInfo>();
			getState().mAnswerDataList = new ArrayList<AnswerInfo>();
		}
		setHasOptionsMenu(true);
		helperManager = new HelperManager(getLifecycleHelper());
		imageLoader = ImageLoader.getInstance();
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_hd_avatar)
				.showImageOnFail(R.drawable.default_hd_avatar).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources()
						.getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.ic_image_placeholder)
				.showImageOnFail(R.drawable.ic_image_placeholder).cacheInMemory(true).cacheOnDisk(true).build();
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_publish_helper,
				container, false);
		helperListView = (PullToRefreshListView) rootView
				.findViewById(R.id.helper_list);
		helperListView.setMode(PullToRefreshBase.Mode.BOTH);
		helperListView.getRefreshableView()
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		helperListView.setOnRefreshListener(this);
		stateView = new StateView(getActivity(),
				(RelativeLayout) rootView.findViewById(R.id.container_view));
		helperAdapter = new HelperAnswersAdapter(getActivity());
		helperListView.setAdapter(helperAdapter);
		helperListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Click positions are one higher than data indexes, the same offset refreshBadges
				// uses, so position 1 is help 0.
				HelpInfo help = getState().mHelperDataList.get(position - 1);
				Intent intent = new Intent(getActivity(),
						HelperDetailListActivity.class);
				intent.putExtra("helper_id",
						NumberUtil.toInt(help.helpID));
				startActivity(intent);
			}
		});
		return rootView;
	}

	protected void loadHelpers() {
		stateView.setState(StateView.ViewState.STATE_LOADING);
		// The current list size is the paging offset. With 20 helps loaded, the next request
		// starts at 20, and clearing the list first restarts from 0.
		helperManager.searchMyAnswer(getState().mHelperDataList.size(),
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only on fresh creation; a restored fragment shows its kept lists.
		if (savedInstanceState == null) {
			loadHelpers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If a load is already running, the flag is just cleared; otherwise the list is emptied
		// and reloaded from offset 0.
		if (AppState.getInstance().refreshAnswerMap) {
			if (stateView.getState() == StateView.ViewState.STATE_LOADING) {
				AppState.getInstance().refreshAnswerMap = false;
				return;
			} else {
				AppState.getInstance().refreshAnswerMap = false;
				getState().mHelperDataList.clear();
				helperAdapter.notifyDataSetChanged();
				loadHelpers();
			}
		}
		// Registered on every resume while logged in and unregistered in onStop; the field is
		// nulled there, so a second stop does not unregister again.
		if (AppState.getInstance().hasLogined()) {
			chatEventReceiver = new MyHelperAnswersFragment.ChatEventReceiver();
			chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					chatEventReceiver, chatEventFilter);
			refreshBadges();
		}
	}

	@Override
	public void onStart(String action) {
		if (isAttached()) {
			stateView.setState(StateView.ViewState.STATE_LOADING);
		}
	}

	@Override
	public void onResult(String action, Boolean success, String message,
			Object result) {
		// Callbacks can arrive after detach, so views are touched only while attached.
		if (isAttached()) {
			stateView.setState(StateView.ViewState.STATE_NULL);
			if (action.equalsIgnoreCase(HelperManager.MY_ANSWER_ACTION)) {
				if (success) {
					HelpAnswersAndHelpsResponse response = (HelpAnswersAndHelpsResponse) result;
					// If either array is missing, nothing is added and the onRefreshComplete()
					// call below is skipped.
					if (response.helps == null || response.answers == null) {
						return;
					}
					// Computed before appending, so it is true only when the first page arrives.
					boolean placeAtTop = getState().mHelperDataList.size() == 0;
					getState().mHelperDataList.addAll(Arrays
							.asList(response.helps));
					getState().mAnswerDataList.addAll(Arrays
							.asList(response.answers));
					helperAdapter.notifyDataSetChanged();
					if (placeAtTop) {
						helperListView.scrollToPosition(0);
					}
				}
				helperListView.onRefreshComplete();
			}
		}
	}

	@Override
	public void onFailure(String action, int code) {
		// This callback is handled as a failed request: it logs the code and clears the loading
		// state.
		Log.e("MyHelperAnswersFragment",
				getString(R.string.server_error) + ", " + action + "  code:"
						+ code);
		stateView.setState(StateView.ViewState.STATE_NULL);
		if (action.equalsIgnoreCase(HelperManager.MY_ANSWER_ACTION)) {
			helperListView.onRefreshComplete();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Ignored while loading, so a second request cannot append the same page twice.
		if (stateView.getState() != StateView.ViewState.STATE_LOADING) {
			getState().mHelperDataList.clear();
			helperAdapter.notifyDataSetChanged();
			loadHelpers();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Appends the next page from the current list size.
		if (stateView.getState() != StateView.ViewState.STATE_LOADING) {
			loadHelpers();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from other inflations out of this menu.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_my_helper, menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_map) {
			getActivity().finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending requests are cancelled and the loading state is reset, so a later pull or resume
		// is not blocked by a load that will never finish.
		helperManager.cancelAll();
		stateView.setState(StateView.ViewState.STATE_NULL);
		if (chatEventReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(chatEventReceiver);
			chatEventReceiver = null;
		}
	}

	@Override
	public void onItemAction(String tag, HelpInfo helper, int position) {
		if (tag.equals("chat")) {
			AccountInfo accInfo = AppState.getInstance().getAccountInfo();
			if (accInfo == null)
				return;
			// 0 stands for no current entity; a chat opens only when the row is not the user's own
			// account and entity pair.
			int entityID = AppState.getInstance().getEntity() != null ? AppState
					.getInstance().getEntity().getEntity_id() : 0;
			if (Integer.parseInt(accInfo.getAccountId()) != helper.accountID
					|| entityID != helper.entityID) {
				XMPPChatManager.getInstance().enableAutoConnect(
						Integer.parseInt(accInfo.getAccountId()),
						helper.accountID, helper.entityID);
				Intent intent = new Intent(getActivity(), ChattingActivity.class);
				intent.putExtra("local_account_id",
						Integer.parseInt(accInfo.getAccountId()));
				intent.putExtra("remote_account_id", helper.accountID);
				intent.putExtra("entity_id", helper.entityID);
				// An entityID of 0 marks a personal account, so the user name is shown; otherwise
				// the entity name is shown.
				if (helper.entityID == 0) {
					intent.putExtra("remote_name", helper.userName);
				} else {
					intent.putExtra("remote_name", helper.entityName);
				}
				// Started from the activity, so the result for request code 4003 goes to the
				// activity's onActivityResult.
				getActivity()
						.startActivityForResult(intent, 4003);
			}
		} else if (tag.equals("profile")) {
			// No profile opens for the user's own account and entity.
			if (!UserAccountManager.isAccountAndEntity(helper.accountID,
					helper.entityID)) {
				if (helper.entityID == 0) {
					Intent intent = new Intent(getActivity(),
							CustomerProfileActivity.class);
					intent.putExtra("account_id", helper.accountID);
					intent.putExtra("member_query", false);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							EntityActivity.class);
					intent.putExtra("entity_id", helper.entityID);
					startActivity(intent);
				}
			}
		}
	}

	public class HelperAnswersAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public HelperAnswersAdapter(Context context) {
			inflater = (LayoutInflater) context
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
			HelperItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.my_acquire_work_item,
						null);
				holder = new HelperItemHolder(getActivity(), convertView,
						avatarOptions, imageOptions,
						MyHelperAnswersFragment.this);
				convertView.setTag(holder);
			} else {
				holder = (HelperItemHolder) convertView.getTag();
			}
			HelpInfo helpInfo = getState().mHelperDataList.get(position);
			// Relies on the answer list being at least as long as the help list.
			AnswerInfo answerInfo = getState().mAnswerDataList.get(position);
			holder.bindHelp(helperManager, helpInfo, answerInfo, position, false);
			return convertView;
		}
	}

	// Updates the unread-message badge of every visible list row.
	private void refreshBadges() {
		ArrayList<HelpInfo> helpList = getState().mHelperDataList;
		if (helpList != null && helperListView != null) {
			ListView listview = helperListView.getRefreshableView();
			for (int i = 0; i < helpList.size(); i++) {
				HelpInfo helper = helpList.get(i);
				// Data index i sits in list row i + 1. With the first visible position at 3, help
				// 5 is child 3; rows off screen give null and are skipped.
				View convertView = listview.getChildAt(i + 1
						- listview.getFirstVisiblePosition());
				if (convertView != null) {
					View bg = convertView.findViewById(R.id.chat_badge);
					if (bg != null) {
						TextView badgeView = (TextView) bg;
						AccountInfo accInfo = AppState.getInstance()
								.getAccountInfo();
						ChatSession session = XMPPChatManager.getInstance()
								.getSession(
										NumberUtil.toInt(accInfo.getAccountId()),
										helper.accountID, helper.entityID);
						if (session != null
								&& session.mSessionNewMsgCount > 0) {
							badgeView
									.setText(session.mSessionNewMsgCount + "");
							badgeView.setVisibility(View.VISIBLE);
						} else {
							// INVISIBLE keeps the badge's space in the row layout.
							badgeView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	private class ChatEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("wn.weneber.chat_event_action")) {
				String event = intent
						.getStringExtra("chat_event_name");
				if (event == null) {

				} else {
					if (event.equals("chatActive")) {

					} else if (event.equals("newMessageGot")) {
						// Posted to the handler made in onCreate, so the badges update on that
						// thread's queue after this broadcast returns.
						handler.post(new Runnable() {

							@Override
							public void run() {
								refreshBadges();
							}
						});
					}
				}
			}
		}
	}

}
