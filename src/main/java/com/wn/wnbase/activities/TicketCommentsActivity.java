/*
 * Lists comments on a coupon in a pull-to-refresh list. Other users' comments are fetched in pages
 * through CommentsManager, with the count already held used as the offset; the current user's
 * comments are also fetched, but only in test mode. Replies collect in tempMe and tempOther.
 * refreshList merges them into comments, the list the adapter draws. Pulling down clears
 * everything and reloads from the start, and pulling up fetches the next page of other users'
 * comments.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommentsManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.wn.merchant.R;
import merchant.coupon2.CouponComment;
import merchant.response3.CouponCommentsResponse;
import merchant.task.TaskController;

public class TicketCommentsActivity extends BaseActivity
		implements
			HttpDataManager.HttpCallback,
			PullToRefreshBase.OnRefreshListener2 {

	private PullToRefreshListView listView;

	private TextView emptyMessage;

	private CommentAdapter adapter;

	private CommentsManager commentManager;

	/**
	 * True on first load and after a pull-down, false after a pull-up. It decides whether tempMe
	 * is prepended and where the list scrolls.
	 */
	private boolean refreshFromTop = true;

	/**
	 * The coupon and entity ids come from the intent. comments is what the adapter shows, and
	 * tempMe and tempOther hold every comment received since the last pull-down.
	 */
	protected static class TicketCommentsState extends PersistenceState {

		private String coupon_id;

		private String entity_id;

		private List<CouponComment> comments;

		private List<CouponComment> tempMe;

		private List<CouponComment> tempOther;
	}

	private void initViews() {

		listView = (PullToRefreshListView) findViewById(R.id.comments_list);

		emptyMessage = (TextView) findViewById(R.id.comments_msg);

		adapter = new CommentAdapter();

		// Pull-down reloads and pull-up loads more; transcript mode scrolls the list to the bottom
		// when its data changes.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView()
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
	}

	public synchronized TicketCommentsState getState() {
		return (TicketCommentsState) getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		// The lists start empty so later code can add to them and read their sizes without null
		// checks.
		TicketCommentsState sts = new TicketCommentsState();

		sts.comments = new ArrayList<CouponComment>();
		sts.tempMe = new ArrayList<CouponComment>();
		sts.tempOther = new ArrayList<CouponComment>();
		return sts;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		setContentView(R.layout.activity_ticket_comment);
		setTitle(R.string.ticket_comment_title);
		initViews();
		commentManager = new CommentsManager(new TaskController());

		// Requests are sent here only when there is no saved instance state.
		if (savedInstanceState == null) {
			getState().coupon_id = getIntent().getStringExtra("coupon_id");

			getState().entity_id = getIntent().getStringExtra("entity_id");
			if (((WNBaseApplication) getApplication()).isTestMode()) {
				loadMyComments();
			}
			loadOtherComments();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Logic
	// //////////////////////////////////////////////////////////////////////////
	private void loadMyComments() {
		commentManager.loadMyTicketComments(getState().coupon_id,
				new WeakReference<HttpCallback>(this));
	}

	private void loadOtherComments() {
		// The offset is the number of other users' comments held so far; for example, after 20
		// have arrived the next request passes 20, and a pull-down resets it to 0.
		commentManager.loadTicketComments(getState().coupon_id,
				getState().entity_id, getState().tempOther.size(),
				new WeakReference<HttpCallback>(this));
	}

	// //////////////////////////////////////////////////////////////////////////
	// Http callback
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart(String tag) {

	}

	@Override
	public void onResult(String tag, Boolean success, String message,
			Object data) {

		// The two tags are checked independently. A failure returns early; a failed other-comments
		// request completes the refresh before returning.
		if (tag.equalsIgnoreCase("ticket_comment_me")) {
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "获取用户评论失败" : message);
				return;
			} else {
				CouponCommentsResponse response = (CouponCommentsResponse) data;
				// An empty or null array adds nothing, yet refreshList still runs so the empty
				// message can appear.
				if (response.comments != null && response.comments.length > 0) {
					Collections.addAll(getState().tempMe, response.comments);
				}
				refreshList();
			}
		}

		if (tag.equalsIgnoreCase("ticket_comment_other")) {
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "获取其他用户评论失败" : message);
				listView.onRefreshComplete();
				return;
			} else {
				CouponCommentsResponse response = (CouponCommentsResponse) data;
				if (response.comments != null && response.comments.length > 0) {
					Collections.addAll(getState().tempOther, response.comments);
				}
				refreshList();
			}
		}

		listView.onRefreshComplete();
	}

	@Override
	public void onFailure(String tag, int statusCode) {
		// Also ends the refresh animation so the list is not left in its loading state.
		listView.onRefreshComplete();
		showToast(getString(R.string.server_error) + ", code:" + statusCode);

	}

	// //////////////////////////////////////////////////////////////////////////
	// list view controls
	// //////////////////////////////////////////////////////////////////////////
	private void refreshList() {

		if (refreshFromTop) {
			// Membership uses CouponComment's equals, so a "my" batch already present is not
			// prepended again.
			if (!(getState().comments.containsAll(getState().tempMe))) {
				getState().comments.addAll(0, getState().tempMe);
			}
		}

		// Other users' comments are appended in arrival order, and any already in the list are
		// skipped, so a repeated page adds nothing.
		if (!(getState().comments.containsAll(getState().tempOther))) {
			for (CouponComment other : getState().tempOther) {
				if (!getState().comments.contains(other)) {
					getState().comments.add(other);
				}
			}
		}

		if (getState().comments.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyMessage.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);

			adapter.notifyDataSetChanged();
			// Scrolls to the top after a first load or pull-down. After a pull-up it scrolls to
			// the list size, one past the last index; with 30 comments that is position 30.
			int position = refreshFromTop ? 0 : getState().comments.size();
			listView.scrollToPosition(position);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase arg0) {
		refreshFromTop = true;
		// The shown list is emptied and the adapter told at once so old rows vanish before the
		// reload, and clearing tempOther restarts paging at offset 0.
		getState().comments.clear();
		adapter.notifyDataSetChanged();
		getState().tempMe.clear();
		getState().tempOther.clear();
		if (((WNBaseApplication) getApplication()).isTestMode()) {
			loadMyComments();
		}
		loadOtherComments();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase arg0) {
		// Keeps the current comments and asks for the next page only.
		refreshFromTop = false;
		loadOtherComments();
	}

	// //////////////////////////////////////////////////////////////////////////
	// comment list adapter
	// //////////////////////////////////////////////////////////////////////////
	private class CommentAdapter extends BaseAdapter {

		/**
		 * Month, day and time, with no year.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

		@Override
		public Object getItem(int position) {
			return getCommentAt(position);
		}

		@Override
		public int getCount() {
			return getState().comments == null
					? 0
					: getState().comments.size();
		}

		public CouponComment getCommentAt(int position) {

			return getState().comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				// Rows are inflated only when no recycled view is given, and the holder is kept in
				// the view's tag.
				convertView = LayoutInflater.from(TicketCommentsActivity.this)
						.inflate(R.layout.item_ticket_comments, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CouponComment item = getCommentAt(position);
			holder.customerName.setText(item.getComment_user_name());
			holder.contentView.setText(item.getComment_content());
			// The create date is in seconds and is scaled to milliseconds for Date; for example,
			// 60 becomes 60,000.
			holder.dateView.setText(dateFormat
					.format(new Date(item.getComment_create_date() * 1000L)));
			// The star value is rounded half-up to one decimal place before it is shown, so 4.25
			// becomes 4.3.
			holder.ratingView.setRating(new BigDecimal(item.getComment_star())
					.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
			return convertView;
		}

		public class ViewHolder {

			public final TextView customerName;

			public final TextView contentView;

			public final TextView dateView;

			public final RatingBar ratingView;

			public ViewHolder(View rootView) {
				customerName = (TextView) rootView
						.findViewById(R.id.item_customer);
				contentView = (TextView) rootView
						.findViewById(R.id.item_content);
				dateView = (TextView) rootView.findViewById(R.id.item_date);
				ratingView = (RatingBar) rootView.findViewById(R.id.item_score);
			}
		}
	}
}
