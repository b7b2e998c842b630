/*
 * Shows the threads of one moments feed, selected by the "wn.moments.id" extra, and lets the user
 * like, reply, view images and open posts or profiles. Each load runs through
 * MomentsManager.queryMoments, with this activity as a weakly held callback. onResult stores the
 * response in moment, and onUserChanged rebuilds items and the adapter from it. onReply or
 * onReplyClick record the reply target and show the inline composer. onSend then reads those
 * fields, posts the reply, and adds it to the local thread at once.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.wn.wnbase.adapters.MessageListAdapter;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.managers.MomentsNotifier;
import com.wn.wnbase.widgets.WNInlineMessageComposer;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.account.AccountInfo;
import merchant.listitem.MomentPostItem;
import merchant.listitem.SimpleListItem;
import merchant.moments.MomentThreadsResponse;
import merchant.moments.MomentsMessage;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.storage.MomentsMessageDao;

/**
 * （朋友圈记录）
 */
public class MomentActivity extends BaseActivity implements HttpDataManager.HttpCallback,
		WNInlineMessageComposer.SendListener, PullToRefreshBase.OnRefreshListener, MomentPostItem.MomentPostListener {

	/**
	 * The cast holds because createPersistence below always returns a MomentState.
	 */
	public MomentState getState() { return (MomentState) getPersistence(); }

	@Override
	protected PersistenceState createPersistence() {
		return new MomentState();
	}

	/**
	 * 朋友圈状态参数
	 */
	private static class MomentState extends PersistenceState {
		/**
		 * Set from the intent only on first creation, when there is no saved state.
		 */
		private String momentID;
	}

	PullToRefreshListView momentsList;
	MessageListAdapter adapter;
	WNInlineMessageComposer composer;

	MomentsManager momentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_moment_list);
		setTitle(getString(R.string.moment_tab));

		if (savedInstanceState == null){
			Intent intent = getIntent();
			getState().momentID = intent.getStringExtra("wn.moments.id");
		}

		setupActionBar();

		momentManager = new MomentsManager(getLifecycleTracker());
		// The response comes back through onResult under the "query_moments" tag.
		momentManager.queryMoments(getState().momentID, new WeakReference<HttpDataManager.HttpCallback>(this));

		composer = (WNInlineMessageComposer) findViewById(R.id.inline_message_composer);
		// Stays hidden until onReply or onReplyClick picks a target.
		composer.setVisibility(View.GONE);
		composer.sendListener = this;

		momentsList = (PullToRefreshListView) findViewById(R.id.moments_list);
		momentsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		momentsList.setOnRefreshListener(this);
		momentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When a finger drag starts, the composer closes and its draft text is discarded.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideComposer();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		momentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row is a MomentPostItem built in onUserChanged, and its Thread is passed
				// whole as the "post" extra.
				MomentThreadsResponse.Thread item = ((MomentPostItem) parent.getItemAtPosition(position)).thread;

				Intent intent = new Intent(MomentActivity.this, MomentThreadsListActivity.class);
				intent.putExtra("post", item);
				startActivity(intent);
			}
		});

		// 若有通知消息则清除通知
		MomentsMessage momentsMessages = MomentsMessageDao.getInstance().getUnreadMomentsMessage(Integer.parseInt(getState().momentID));
		// Integer.parseInt requires momentID to be decimal digits; it throws on null or other
		// text.
		if (momentsMessages != null) MomentsNotifier.getInstance().onMomentsRemoved(momentsMessages);

		if (adapter != null) {
			momentsList.setAdapter(adapter);
		}
		// On first creation moment is still null, so this does nothing until a query result
		// arrives.
		onUserChanged();
	}

	private void hideComposer() {
		composer.clearText();
		composer.setVisibility(View.GONE);
		hideKeyboard();
	}

	private void showComposer() {
		composer.setVisibility(View.VISIBLE);
		composer.focusEditText();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A static flag cleared by any failed query. After that, resuming no longer reloads,
		// though pull-to-refresh still does.
		if (MomentsManager.enabled) {
			momentManager.queryMoments(getState().momentID,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_moments, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Compose and the empty settings branch both report the item as handled.
		boolean rv = true;
		if (item.getItemId() == R.id.action_compose) {
			Intent intent = new Intent(this, MomentComposerActivity.class);
			intent.putExtra("wn.moments.id", getState().momentID);
			// Request code 1000. On return, onResume reloads the feed if loading is still enabled.
			startActivityForResult(intent, 1000);
		} else if (item.getItemId() == R.id.action_settings) {
		} else {
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}

	@Override
	public void onUserChanged() {
		Log.d(logTag, "Refresh UI");
		// populate items
		if (moment!=null) {
			MomentThreadsResponse.Thread[] posts = moment.posts;
			// moment is already non-null here, so only a null posts array stops the rebuild.
			if (moment == null || moment.posts == null) {
				Log.d(logTag, "no posts");
				return;
			}
			if (adapter != null) adapter.clear();
			items.clear();

			// Each row wraps the same Thread object held in moment.posts. Changes made later
			// through selectedPost therefore show up on the next rebuild.
			for (int i = 0; i < posts.length; ++i) {
				MomentPostItem x = new MomentPostItem(this);
				x.thread = posts[i];
				x.listener = this;
				items.add(x);
			}

			// The adapter is created once over items; later calls only refresh it.
			if (adapter == null) {
				adapter = new MessageListAdapter(this, items);
				adapter.setNotifyOnChange(true);
				momentsList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private static String logTag = "MomentActivity";

	/**
	 * Backing list handed to the adapter; the same list is reused on every rebuild.
	 */
	List<SimpleListItem> items = new ArrayList<SimpleListItem>();
	
	/**
	 * Latest successful query response; onSend also changes its threads in place.
	 */
	MomentThreadsResponse moment;

	@Override
	public void onStart(String tag) {
		Log.d(logTag, "didStartRequest " + tag);
		if (tag.equalsIgnoreCase("query_moments")) {
			
		}
	}

	@Override
	public void onResult(String requester, Boolean success, String message,
			Object result) {
		// Results from like and reply requests carry other tags and are ignored here.
		if (requester.equalsIgnoreCase("query_moments")) {
			momentsList.onRefreshComplete();

			if (!success) {
				// Disables automatic reloads in onResume for every instance, because the flag is
				// static.
				MomentsManager.enabled = false;
				showToast(getString(R.string.moments_list_loading_fail));
			} else {
				moment = (MomentThreadsResponse) result;
				momentsList.onRefreshComplete();
				onUserChanged();
			}
		}
	}

	@Override
	public void onFailure(String requester, int code) {
		showToast(getString(R.string.server_error) + ", code:" + code);
	}

	@Override
	public void onLikeClicked(MomentPostItem postItem) {
		// like
		momentManager.likeMoments(postItem.thread.threadID, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	private String replyThreadId;
	/**
	 * Set by onReply or onReplyClick and read by onSend. It must be set before the composer can
	 * send.
	 */
	private MomentThreadsResponse.Thread selectedPost;

	@Override
	public void onReply(final MomentPostItem postItem) {
		replyThreadId = postItem.thread.threadID;
		selectedPost = postItem.thread;
		// Clears any parent left from an earlier onReplyClick, so the reply goes to the post
		// itself.
		parentId = null;
		accountParentId = null;
		parentAuthorName = null;
		
		showComposer();

		// Runs 50 ms later, after the composer has been made visible, and looks up the row's
		// position at that moment.
		momentsList.postDelayed(new Runnable() {
			@Override
			public void run() {
				int position = adapter.getPosition(postItem);
				momentsList.scrollToItem(position);
			}
		}, 50);
	}

	@Override
	public void onImageClick(MomentPostItem postItem, int selectedImageIndex) {
		openImageSlideShow(selectedImageIndex, toStringList(postItem.thread.threadImages));
	}

	private String parentId;
	private String accountParentId;
	private String parentAuthorName;

	@Override
	public void onReplyClick(final MomentPostItem postItem, String parentId, String accountParentId, String parentAuthorName) {
		// Unlike onReply, this also records the parent reply and its author, which onSend
		// copies into the new reply.
		this.replyThreadId = postItem.thread.threadID;
		this.selectedPost = postItem.thread;
		this.parentId = parentId;
		this.accountParentId = accountParentId;
		this.parentAuthorName = parentAuthorName;

		showComposer();

		momentsList.postDelayed(new Runnable() {
			@Override
			public void run() {
				int position = adapter.getPosition(postItem);
				momentsList.scrollToItem(position);
			}
		}, 50);
	}

	@Override
	public void onSend(WNInlineMessageComposer uiObject) {
		String textContent = uiObject.getCurrentText();

		// Empty text only shows a short toast; nothing is sent and the composer stays open.
		if (TextUtils.isEmpty(textContent)) {
			showToastWithDuration(getString(R.string.replay_content), Toast.LENGTH_SHORT);
		} else {
			MomentThreadsResponse.Reply newReplyToPost = new MomentThreadsResponse.Reply();

			AccountInfo account = AppState.getInstance().getAccountInfo();
			newReplyToPost.threadID = replyThreadId;
			newReplyToPost.replyContent = textContent;
			// Seconds since the epoch; for example, 1700000000999 ms becomes 1700000000.
			newReplyToPost.baseInfoVersion = System.currentTimeMillis() / 1000L;
			newReplyToPost.accountID = account.getAccountId();
			newReplyToPost.authorName = account.getUserName();

			newReplyToPost.parentID = parentId;
			newReplyToPost.accountParentID = accountParentId;
			newReplyToPost.parentAuthorName = parentAuthorName;

			// The request is addressed by the post's momentID, and the reply carries the threadID.
			momentManager.replyMoments(selectedPost.momentID, newReplyToPost,
					new WeakReference<HttpDataManager.HttpCallback>(this));

			// The local thread is updated before the server answers. onUserChanged then redraws
			// it, because selectedPost is the same object as in moment.posts.
			selectedPost.replyCount++;
			selectedPost.replies.add(newReplyToPost);
			onUserChanged();

			hideComposer();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Unlike onResume, this reloads even when MomentsManager.enabled is false.
		momentManager.queryMoments(getState().momentID, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	private void openImageSlideShow(int index, ArrayList<String> images) {
		Intent i = new Intent(MomentActivity.this, ImageSlideShowActivity.class);
		i.putExtra("images", images);
		i.putExtra("currentPosition", index);
		i.putExtra("title", getResources().getString(R.string.moments_pictures));
		startActivity(i);
	}

	private ArrayList<String> toStringList(String[] args) {
		ArrayList<String> rv = new ArrayList<String>();
		for (int i = 0; i < args.length; ++i) {
			// Inserting at index i on a list of size i appends, so order is kept; a null array
			// throws.
			rv.add(i, args[i]);
		}
		return rv;
	}

	@Override
	public void onUserClick(int accountId) {
		AccountInfo info = AppState.getInstance().getAccountInfo();

		/** 判断是否点击自己的头像 */
		if (Integer.valueOf(info.getAccountId()) != accountId) {
			Intent intent = new Intent(this, CustomerProfileActivity.class);
			intent.putExtra("account_id", accountId);
			intent.putExtra("member_query",false);
			startActivity(intent);
		}
	}
}
