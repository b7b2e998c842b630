/*
 * Shows one moment thread passed in the intent as "post": a header with author, relative time,
 * like chips, images and text, bound once in onCreate, and a pull-to-refresh list of replies below
 * it. The replies and the paging cursor live in a ReplyState persistence object, so both outlive
 * activity recreation, and ReplyAdapter reads that list directly. Every request goes through
 * MomentsManager with this activity wrapped in a WeakReference as callback, and onStart, onResult
 * and onFailure drive the StateView and append fetched replies. Sending a reply or a like changes
 * the local model and views as soon as the request is issued, without waiting for the server.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.FlowLayout;
import com.wn.wnbase.widgets.LikeItemView;
import com.wn.wnbase.widgets.WNInlineMessageComposer;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.common.EmojiManager;
import merchant.common.StateView;
import merchant.moments.MomentThreadsResponse;
import merchant.moments.ThreadRepliesResponse;
import com.wn.merchant.R;
import merchant.session.AppState;

/**
 * Serves as its own HTTP callback, composer send listener and pull-to-refresh listener, so all
 * three kinds of event arrive on this instance.
 */
public class MomentThreadsListActivity extends BaseActivity implements HttpDataManager.HttpCallback,
		WNInlineMessageComposer.SendListener, PullToRefreshBase.OnRefreshListener2 {

	private static final String TAG = "MomentThreadsListActivity";

	public TextView userNameView;
	public TextView timeView;
	public ImageView avatarView;
	FlowLayout likeLayout;
	FlowLayout imageLayout;
	LinearLayout replyLayout;
	ImageView replyIcon;
	ImageView likeIcon;

	/**
	 * Like and send actions change this object in place (liked, likeCount, likes, replyCount), so
	 * any rebind of the header shows those local changes.
	 */
	MomentThreadsResponse.Thread post;
	PullToRefreshListView threadList;
	WNInlineMessageComposer composer;

	private MomentsManager momentsManager;
	private StateView stateLayout;
	/**
	 * Five medal slots; onCreate shows the first four and hides the fifth.
	 */
	ImageView[] medalIcons;

	private DisplayImageOptions threadImageOptions;
	private DisplayImageOptions avatarOptions;
	
	/**
	 * The reply target: all three stay null for a reply to the thread itself. setReplyTarget sets
	 * them and onSend copies them into each new Reply.
	 */
	private String replyParentID;
	private String replyAccountParentID;
	private String replyParentAuthorName;
	
	private ReplyAdapter replyAdapter;
	
	/**
	 * The cast holds because createPersistence below always returns a ReplyState.
	 */
	public ReplyState getReplyState() {
		return (ReplyState) this.getPersistence();
	}
	
	private View likeDivider;
	
	@Override
	protected PersistenceState createPersistence() {
		return new ReplyState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment_thread_list);
		setTitle(getString(R.string.moment_tab));

		// Every binding and request below reads this object, so the activity expects the "post"
		// extra to be present.
		this.post = (MomentThreadsResponse.Thread) getIntent().getSerializableExtra("post");

		this.threadImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_img_placeholder)
				.showImageOnFail(R.drawable.ic_img_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).build();

		this.avatarOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_hd_avatar)
				.showImageOnFail(R.drawable.default_hd_avatar)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		this.likeLayout = (FlowLayout) this
				.findViewById(R.id.post_like_layout);
		this.imageLayout = (FlowLayout) this
				.findViewById(R.id.post_image_layout);
		this.replyLayout = (LinearLayout) this
				.findViewById(R.id.reply_layout);
		
		likeDivider = this.findViewById(R.id.like_divider);
		
		this.replyIcon = (ImageView) this.findViewById(R.id.reply_icon);
		TextView replyText = (TextView) this.findViewById(R.id.reply_text);
		
		replyText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setReplyTarget(null, null, null);
			}
			
		});
		
		this.replyIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setReplyTarget(null, null, null);
			}
			
		});

		this.userNameView = (TextView) this.findViewById(R.id.user_name);
		userNameView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountInfo currentAccount = AppState.getInstance().getAccountInfo();
				// Tapping your own name does nothing; any other author opens
				// CustomerProfileActivity with that author's account id and member_query set to
				// false.
				if (Integer.valueOf(currentAccount.getAccountId()) == MomentThreadsListActivity.this.post.authorAccountID) {
					return;
				}

				Intent intent = new Intent(MomentThreadsListActivity.this, CustomerProfileActivity.class);
				intent.putExtra("account_id", MomentThreadsListActivity.this.post.authorAccountID);
				intent.putExtra("member_query", false);
				startActivity(intent);
			}

		});
		this.timeView = (TextView) this.findViewById(R.id.time_stamp);
		this.avatarView = (ImageView) this
				.findViewById(R.id.user_avatar_image);
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountInfo currentAccount = AppState.getInstance().getAccountInfo();
				if (Integer.valueOf(currentAccount.getAccountId()) == MomentThreadsListActivity.this.post.authorAccountID) {
					return;
				}

				Intent intent = new Intent(MomentThreadsListActivity.this, CustomerProfileActivity.class);
				intent.putExtra("account_id", MomentThreadsListActivity.this.post.authorAccountID);
				intent.putExtra("member_query", false);
				startActivity(intent);
			}

		});
		RelativeLayout medalRelativeLayout = (RelativeLayout) findViewById(R.id.medal_panel);
		this.medalIcons = new ImageView[5];
		medalIcons[0] = (ImageView) medalRelativeLayout
				.findViewById(R.id.medal_1);
		medalIcons[1] = (ImageView) medalRelativeLayout
				.findViewById(R.id.medal_2);
		medalIcons[2] = (ImageView) medalRelativeLayout
				.findViewById(R.id.medal_3);
		medalIcons[3] = (ImageView) medalRelativeLayout
				.findViewById(R.id.medal_4);
		medalIcons[4] = (ImageView) medalRelativeLayout
				.findViewById(R.id.medal_5);

		// Indexes 0 to 3 are made visible and index 4 is hidden.
		for (int i = 0; i < 5; i++) {
			if( i < 4 ) {
				medalIcons[i].setVisibility(View.VISIBLE);
				continue;
			}
			medalIcons[i].setVisibility(View.GONE);
		}
		likeIcon = (ImageView) this.findViewById(R.id.like_icon);
		likeIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onLikeClicked(post);
			}
			
		});
		
		TextView likeText = (TextView) this.findViewById(R.id.like_text);
		likeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onLikeClicked(post);
			}
			
		});

		// Runs after every header view above has been looked up, because the binding writes to
		// those views.
		this.bindPostHeader();
		this.threadList = (PullToRefreshListView) this
				.findViewById(R.id.moment_thread_list);
		// BOTH turns on pull down, which reloads from the start, and pull up, which fetches the
		// page after the last reply.
		this.threadList.setMode(PullToRefreshBase.Mode.BOTH);
		ListView rawList = this.threadList.getRefreshableView();
		// The list scrolls to its end whenever the adapter reports new data.
		rawList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.threadList.setOnRefreshListener(this);

		this.momentsManager = new MomentsManager(this.getLifecycleTracker());

		this.replyAdapter = new ReplyAdapter();
		// The adapter is set before the reply list may exist, which is why ReplyAdapter.getCount
		// guards against null.
		this.threadList.setAdapter(this.replyAdapter);
		
		LinearLayout rootLayout = (LinearLayout) this
				.findViewById(R.id.root_container_view);

		this.stateLayout = new StateView(this, rootLayout);
		// A fresh empty list is set and the first query runs only when there is no saved state or
		// no kept list. After recreation the kept replies are shown as they were.
		if (savedInstanceState == null || this.getReplyState().mMomentPostReplies == null) {
			this.getReplyState().mMomentPostReplies = new ArrayList<MomentThreadsResponse.Reply>();
			this.getReplyState().mMinReplyID = null;
			// A null cursor asks for the first page of replies.
			this.momentsManager.queryMomentsList(this.post.threadID, this.getReplyState().mMinReplyID, new WeakReference<HttpDataManager.HttpCallback>(this));
		}

		
		this.composer = (WNInlineMessageComposer) this.findViewById(R.id.inline_message_composer);
		// The composer stays hidden until setReplyTarget shows it. Registering sendListener routes
		// its send action to onSend.
		composer.setVisibility(View.GONE);
		composer.sendListener = this;
	}
	
	/**
	 * A like only goes one way. Once the icon is selected, every later tap returns at once.
	 * bindPostHeader selects the icon from post.liked, so a post already liked ignores taps from
	 * the start.
	 */
	private void onLikeClicked(MomentThreadsResponse.Thread post) {
		if( this.likeIcon.isSelected() ) {
			return;
		}
		
		this.likeIcon.setSelected(!this.likeIcon.isSelected());
		Animation anim = AnimationUtils.loadAnimation(MomentThreadsListActivity.this, R.anim.bounce_animation);
		this.likeIcon.startAnimation(anim);
		
		this.addLikeLocally(post);
	}

	private void bindPostHeader() {

		// The post's baseInfoVersion is used as its timestamp for the relative time text.
		String timeStr = DateTimeUtils.getRelativeTime(post.baseInfoVersion,
				this);
		this.timeView.setText(timeStr);

		if (!TextUtils.isEmpty(post.authorImage)) {
			ImageLoader.getInstance().displayImage(this.post.authorImage,this.avatarView,this.avatarOptions);
		} else {
			this.avatarView.setImageResource(R.drawable.default_hd_avatar);
		}
		
		// No likes gives the reply area the divider background; otherwise the reply area is made
		// visible. bindLikes applies the same rule again.
		if( post.likeCount <= 0 ) {
			this.replyLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_moment_replies_list_divider));
		} else {
			this.replyLayout.setVisibility(View.VISIBLE);
		}

		this.bindLikes();

		this.bindThreadImages();

		TextView userNameText = (TextView) this.findViewById(R.id.user_name);
		if (post.authorName != null) {
			userNameText.setText(post.authorName);
		} else {
			userNameText.setText("");
		}

		TextView contentText = (TextView) this.findViewById(R.id.post_content);
		if (post.threadContent != null) {
			EmojiManager emojiManager = EmojiManager.getInstance();
			contentText.setText(emojiManager.buildExpressionText(this, post.threadContent));
		} else {
			contentText.setText("");
		}
		
		likeIcon.setSelected(this.post.liked);
	}

	/**
	 * Rebuilds the like chips from scratch. When likeCount is above zero, a "(N)" count chip comes
	 * first, followed by named chips for at most five users from post.likes. For example,
	 * likeCount 7 gives max 5, so the layout shows "(7)" and then the names at likes[0] through
	 * likes[4]. post.likes must therefore hold at least min(likeCount, 5) entries. A count of zero
	 * or less hides the layout and adds no chips.
	 */
	private void bindLikes() {
		this.likeLayout.removeTrackedViews();

		int max = post.likeCount < 5 ? post.likeCount : 5;
		if( max > 0 ) {
			LikeItemView likeItem = new LikeItemView(this);
			String likeCount = "(" + post.likeCount + ")";
			likeItem.nameView.setText(likeCount);
			this.likeLayout.setVisibility(View.VISIBLE);
			this.likeLayout.addTrackedView(likeItem);
		} else {
			this.likeLayout.setVisibility(View.GONE);
		}

		for (int i = 0; i <= max; ++i) {
			LikeItemView likeItem = new LikeItemView(this);
			if (i == max) {
				likeItem.showContent();
				likeItem.nameView.setText("...");
			} else {
				MomentThreadsResponse.LikeUser likeUser = post.likes.get(i);
				likeItem.showContent();
				likeItem.nameView.setText(likeUser.userName);
				likeItem.user = likeUser;

				likeLayout.addTrackedView(likeItem);
			}
		}

		this.likeLayout.requestLayout();
		
		// Without likes there is nothing to separate, so the divider is hidden.
		if( post.likeCount <= 0) {
			this.likeDivider.setVisibility(View.GONE);
		} else {
			this.likeDivider.setVisibility(View.VISIBLE);
		}
		
		if( post.likeCount <= 0 ) {
			this.replyLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_moment_replies_list_divider));
		} else {
			this.replyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds one ImageView for each entry in threadImages and loads the thumbnail at the same index,
	 * so threadImageThumbnails must be at least as long. A single image keeps the size its own
	 * measuring gives it. With two or more, onMeasure forces the fixed post image dimensions, and
	 * the layout params get the fixed size dimensions as well.
	 */
	private void bindThreadImages() {
		this.imageLayout.removeTrackedViews();
		for (int i = 0; i < this.post.threadImages.length; ++i) {

			ImageView imageView = new ImageView(this) {

				@Override
				protected void onMeasure(int widthMeasureSpec,
						int heightMeasureSpec) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					if ( post.threadImages.length > 1) {
						this.setMeasuredDimension((int) this.getResources()
								.getDimension(R.dimen.moment_post_image_width),
								(int) this.getResources().getDimension(
										R.dimen.moment_post_image_height));
					}
				}

			};

			FlowLayout.FlowLayoutParams layoutParam = new FlowLayout.FlowLayoutParams(
					(int) this.getResources().getDimension(
							R.dimen.moment_post_image_horizontal_space),
					(int) this.getResources().getDimension(
							R.dimen.moment_post_image_vertical_space));

			imageView.setLayoutParams(layoutParam);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setClickable(true);
			// This listener makes each image take the click without opening anything.
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Consumes the click without opening anything.
				}
				
			});

			ImageLoader.getInstance()
					.displayImage(this.post.threadImageThumbnails[i],
							imageView, this.threadImageOptions);
			
			if ( post.threadImages.length > 1 ) {
				// layoutParam is the same object already set on the view, so changing it here
				// still applies before the view is added.
				layoutParam.height = (int) this
						.getResources()
						.getDimension(R.dimen.moment_post_image_height_size);
				layoutParam.width = (int) this
						.getResources()
						.getDimension(R.dimen.moment_post_image_width_size);
			}

			imageLayout.addTrackedView(imageView);
		}
	}

	/**
	 * Only a reply query shows the loading state; likes and sent replies start silently. Actions
	 * are matched without regard to case.
	 */
	@Override
	public void onStart(String requestType) {
		Log.d(TAG, "didStartRequest " + requestType);
		if (requestType.equalsIgnoreCase("query_moments_list")) {
			this.stateLayout.setState(StateView.ViewState.STATE_LOADING);
		}

	}

	@Override
	public void onResult(String action, Boolean success, String msg, Object data) {
		// Every result clears the loading state, whatever its action.
		this.stateLayout.setState(StateView.ViewState.STATE_NULL);
		if (action.equalsIgnoreCase("query_moments_list")) {
			if (!success) {
				this.threadList.onRefreshComplete();
				// After a failed reply query this sets the static MomentsManager.enabled flag to
				// false.
				MomentsManager.enabled = false;

				String loadingInfo = getString(R.string.moments_list_loading_fail);
				this.showToast(loadingInfo);
			} else {
				ThreadRepliesResponse result = (ThreadRepliesResponse) data;
				if( result.replies != null ) {
					// Results are appended to the list. Pull down therefore clears the list before
					// querying, and pull up adds the next page to the end. A null reply list
					// leaves the items unchanged, but the list is still refreshed.
					this.getReplyState().mMomentPostReplies.addAll(result.replies);
				}
				this.replyAdapter.notifyDataSetChanged();
				this.threadList.onRefreshComplete();
			}
		}

	}

	@Override
	public void onFailure(String action, int errorCode) {
		this.stateLayout.setState(StateView.ViewState.STATE_NULL);
		if (action.equalsIgnoreCase("query_moments_list")) {
			this.threadList.onRefreshComplete();
		}

		String errorInfo = getString(R.string.server_error) + ", code:"
				+ errorCode;
		this.showToast(errorInfo);
	}

	// Pull down: reload the replies from the start.
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Returns while a query is loading, so requests don't overlap. The loading state is set in
		// onStart and cleared when a result or failure arrives.
		if (this.stateLayout.getState() == StateView.ViewState.STATE_LOADING) {
			return;
		}

		// Resets both the cursor and the list, because onResult appends.
		this.getReplyState().mMinReplyID = null;
		this.getReplyState().mMomentPostReplies.clear();
		this.replyAdapter.notifyDataSetChanged();
		this.momentsManager.queryMomentsList(post.threadID, this.getReplyState().mMinReplyID, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	// Pull up: load the replies after the last one shown.
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		if (stateLayout.getState() == StateView.ViewState.STATE_LOADING) {
			return;
		}

		// With an empty list, the current cursor is sent unchanged. Otherwise the cursor becomes
		// the last reply's id: if the last shown reply has replyID "120", the query asks for the
		// replies after "120". Locally sent replies go in at index 0, so they never become this
		// cursor.
		if (this.getReplyState().mMomentPostReplies.size() == 0) {
			this.momentsManager.queryMomentsList(post.threadID, this.getReplyState().mMinReplyID, new WeakReference<HttpDataManager.HttpCallback>(this));
		} else {
			MomentThreadsResponse.Reply lastPost = this.getReplyState().mMomentPostReplies.get(this.getReplyState().mMomentPostReplies.size() - 1);
			this.getReplyState().mMinReplyID = lastPost.replyID;
			this.momentsManager.queryMomentsList(post.threadID, this.getReplyState().mMinReplyID, new WeakReference<HttpDataManager.HttpCallback>(this));
		}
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
	public void onSend(WNInlineMessageComposer composerView) {
		// Empty text only shows a toast and leaves the composer open. Any other text becomes a
		// Reply stamped in whole seconds (123456789 ms becomes 123456 s), written by the current
		// account, pointing at the current reply target and sent with post.momentID. The reply
		// count and the list change right away: the new reply goes in at the top, and then the
		// composer is cleared and hidden.
		String content = composerView.getCurrentText();
		if (TextUtils.isEmpty(content)) {
			showToastWithDuration(getString(R.string.replay_content), Toast.LENGTH_SHORT);
		} else {
			MomentThreadsResponse.Reply reply = new MomentThreadsResponse.Reply();
			AccountInfo accountInfo = AppState.getInstance().getAccountInfo();

			reply.threadID = this.post.threadID;
			reply.replyContent = content;
			
			long now = (System.currentTimeMillis() / 1000);
			reply.baseInfoVersion = now;
			
			reply.accountID = accountInfo.getAccountId();
			reply.authorName = accountInfo.getUserName();
			
			reply.parentID = replyParentID;
			reply.accountParentID = replyAccountParentID;
			reply.parentAuthorName = replyParentAuthorName;
			
			this.momentsManager.replyMoments(this.post.momentID, reply, new WeakReference<HttpDataManager.HttpCallback>(this));
			
			post.replyCount++;
			this.getReplyState().mMomentPostReplies.add(0, reply);
			this.replyAdapter.notifyDataSetChanged();
			hideComposer();
		}
	}
	
	/**
	 * Passing nulls targets the thread itself, as the reply text and reply icon do. Tapping a
	 * reply row passes that row's replyThreadID, accountID and authorName. Either way the composer
	 * then opens.
	 */
	private void setReplyTarget(String  replyParentID, String replyAccountParentID, String replyParentAuthorName) {
		this.replyParentID = replyParentID;
		this.replyAccountParentID = replyAccountParentID;
		this.replyParentAuthorName = replyParentAuthorName;
		
		this.showComposer();
	}
	
	/**
	 * Sends the like request first, then marks the thread as liked, adds one to the count, appends
	 * the current user and rebinds the chips. For example, likeCount 4 becomes 5, and the chips
	 * then show "(5)" and five names.
	 */
	public void addLikeLocally(MomentThreadsResponse.Thread thread) {
		this.sendLike(thread);
		
		thread.liked = true;
		thread.likeCount++;
		MomentThreadsResponse.LikeUser user = new MomentThreadsResponse.LikeUser();
		AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
		user.userID = accountInfo.getAccountId();
		user.userName = accountInfo.getUserName();
		thread.likes.add(user);
		
		this.bindLikes();
	}
	
	public void sendLike(MomentThreadsResponse.Thread thread) {
		this.momentsManager.likeMoments(thread.threadID,
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}
	
	public class ReplyAdapter extends BaseAdapter {

		/**
		 * Returns 0 while the reply list is still null. getItem and getView have no such guard, so
		 * they rely on being called only for positions below this count.
		 */
		@Override
		public int getCount() {
			return getReplyState().mMomentPostReplies == null ? 0 : getReplyState().mMomentPostReplies.size();
		}

		@Override
		public Object getItem(int position) {
			return getReplyState().mMomentPostReplies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MomentThreadsResponse.Reply post = getReplyState().mMomentPostReplies.get(position);
			
			ReplyViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its holder is stored in the tag, and a
			// reused row gives its holder back.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.comp_reply_post, null);
				holder = new ReplyViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ReplyViewHolder) convertView.getTag();
			}

			holder.bind(post);
			return convertView;
		}

	}

	/**
	 * Keeps the three text views of one reply row so recycled rows skip the lookups.
	 */
	class ReplyViewHolder {

		public TextView timeView;
		public TextView userNameView;
		public TextView contentView;

		ReplyViewHolder (View convertView) {
			this.timeView = (TextView) convertView.findViewById(R.id.reply_time);
			this.userNameView = (TextView) convertView.findViewById(R.id.reply_user_name);
			this.contentView = (TextView) convertView.findViewById(R.id.reply_content);
		}

		/**
		 * Shows the reply text with emoji expressions. Tapping it sets the reply target to that
		 * reply only when both account ids are known and differ. In every other case the listener
		 * is cleared, so a recycled row never keeps the previous reply's target.
		 */
		public void bind(MomentThreadsResponse.Reply reply) {
			if (reply.replyContent != null) {
				final String accountID = reply.accountID;
				final String replyThreadID = reply.replyThreadID;
				final String authorName = reply.authorName;
				EmojiManager manager = EmojiManager.getInstance();
				SpannableString content = manager.buildExpressionText(MomentThreadsListActivity.this, reply.replyContent);
				this.contentView.setText(content);
				AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
				// Only replies written by other accounts can be answered.
				if( accountID != null && accountInfo.getAccountId() != null && !accountID.equals(accountInfo.getAccountId()) ) {
					this.contentView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MomentThreadsListActivity.this.setReplyTarget(replyThreadID, accountID, authorName);
						}
					});
				} else {
					this.contentView.setOnClickListener(null);
				}
			} else {
				this.contentView.setText("");
				this.contentView.setOnClickListener(null);
			}
			String timeStr = DateTimeUtils.getRelativeTime(
					reply.baseInfoVersion, MomentThreadsListActivity.this);
			this.timeView.setText(timeStr);
			// An empty or "0" parent account marks a top-level reply, which shows only the author.
			// Any other value shows the author, the "reply" string and the parent author's name.
			if(StringUtils.isEmpty(reply.accountParentID) || "0".equals(reply.accountParentID)){
				this.userNameView.setText(reply.authorName);
			}else{
				this.userNameView.setText(reply.authorName + getString(R.string.reply) + reply.parentAuthorName);
			}
		}
	}
	
	/**
	 * Kept through the activity's persistence mechanism, so the fetched replies and the paging
	 * cursor survive recreation.
	 */
	private static class ReplyState extends PersistenceState {
		
		ArrayList<MomentThreadsResponse.Reply> mMomentPostReplies;
		String mMinReplyID;
	}
}
