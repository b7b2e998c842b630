/*
 * Shows a pull-to-refresh list of one product's comments, merged from two requests made through
 * CommentsManager. One request fetches the user's own comments and is sent only in test mode. The
 * other fetches other users' comments page by page, with the count already received as the offset.
 * Each successful response is appended to its own buffer in the persisted CommentsState and sets
 * its flag. Once both meLoaded and otherLoaded are set, showComments rebuilds the displayed list
 * with own comments first, and the adapter reads that list. Pulling down empties every buffer and
 * reloads from the start; pulling up fetches only the next page of other comments.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommentsManager;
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
import merchant.session.Comment;
import merchant.session.CommentListResponse;
import merchant.task.TaskController;

public class CommentsActivity extends BaseActivity implements HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private PullToRefreshListView commentList;

    private TextView emptyView;

    private CommentListAdapter commentAdapter;

    private CommentsManager commentManager;

    // Both requests have to finish before the merged list is shown.
    private boolean meLoaded;
    private boolean otherLoaded;

    /**
     * Casts the object from getPersistence to CommentsState; the cast holds because
     * createPersistence returns a CommentsState, and every read or write of the buffers goes
     * through here.
     */
    public synchronized CommentsState getViewState() {
        return (CommentsState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new CommentsState();
    }

    /**
     * comments is the list the adapter shows, while tempMe and tempOther collect the pages from
     * each source. All three stay null until first needed, so every reader checks for null.
     */
    protected static class CommentsState extends PersistenceState {
        private String product_id;
        private int entity_id;
        private int comment_type;
        private List<Comment> comments;
        private List<Comment> tempMe;
        private List<Comment> tempOther;
    }

    private void initViews() {
        setContentView(R.layout.activity_comment);
        setTitle(R.string.ticket_comment_title);

        commentList = (PullToRefreshListView) findViewById(R.id.comments_list);
        emptyView = (TextView) findViewById(R.id.comments_msg);

        commentAdapter = new CommentListAdapter();
        // BOTH enables the pull-down callback (full reload) and the pull-up callback (next page);
        // ALWAYS_SCROLL makes the list scroll to its end when the data changes.
        commentList.setMode(PullToRefreshBase.Mode.BOTH);
        commentList.getRefreshableView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        commentList.setOnRefreshListener(this);
        commentList.setAdapter(commentAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        initViews();
        commentManager = new CommentsManager(new TaskController());
        // Extras are read and requests sent only on a fresh start; when the activity is recreated,
        // nothing is requested here. Missing extras give entity_id 0 and comment_type -1.
        if (savedInstanceState == null) {
            getViewState().product_id = getIntent().getStringExtra("product_id");
            getViewState().entity_id = getIntent().getIntExtra("entity_id", 0);
            getViewState().comment_type = getIntent().getIntExtra("comment_type", -1);
            // Outside test mode own comments are never requested, so meLoaded is preset; without
            // this, showComments would wait forever for a response that never comes.
            if (((WNBaseApplication) getApplication()).isTestMode()) {
                requestMyComments();
            } else {
                meLoaded = true;
            }
            requestOtherComments();
        }
    }

    private void requestMyComments() {
        // The activity is handed over only through a WeakReference; results come back to onResult
        // tagged "comment_me".
        commentManager.loadMyProductComments(getViewState().comment_type, getViewState().product_id,
                new WeakReference<HttpCallback>(this));
    }

    private void requestOtherComments() {
        // The offset is the number of other comments already buffered: 0 on first load or after a
        // pull-down clears tempOther, 20 after one page of 20 has arrived.
        commentManager.loadProductComments(getViewState().comment_type, getViewState().product_id,
                getViewState().entity_id, getViewState().tempOther == null ? 0 : getViewState().tempOther.size(),
                new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onStart(String aTag) {
    }

    @Override
    public void onResult(String aTag, Boolean isSuccess, String aInfo, Object aResultContent) {
        // On failure of either request a toast shows aInfo or a fallback text and the spinner
        // stops. The early return leaves both flags as they are, so the list is not rebuilt.
        if (aTag.equalsIgnoreCase("comment_me")) {
            if (isSuccess) {
                CommentListResponse response = (CommentListResponse) aResultContent;
                // A null or empty page adds nothing but still counts as loaded, so an empty source
                // does not block display.
                if (response.comments != null && response.comments.length > 0) {
                    if (getViewState().tempMe == null) {
                        getViewState().tempMe = new ArrayList<>();
                    }
                    Collections.addAll(getViewState().tempMe, response.comments);
                }
                meLoaded = true;
            } else {
                showToast(TextUtils.isEmpty(aInfo) ? "获取用户评论失败" : aInfo);
                commentList.onRefreshComplete();
                return;
            }
        }

        if (aTag.equalsIgnoreCase("comment_other")) {
            if (isSuccess) {
                CommentListResponse response = (CommentListResponse) aResultContent;
                if (response.comments != null && response.comments.length > 0) {
                    if (getViewState().tempOther == null) {
                        getViewState().tempOther = new ArrayList<>();
                    }
                    Collections.addAll(getViewState().tempOther, response.comments);
                }
                otherLoaded = true;
            } else {
                showToast(TextUtils.isEmpty(aInfo) ? "获取其他用户评论失败" : aInfo);
                commentList.onRefreshComplete();
                return;
            }
        }

        // Stops the spinner after every successful response, even while the other request is still
        // pending.
        commentList.onRefreshComplete();
        // Both flags are reset after display, so each later load waits again. Pull-up presets
        // meLoaded, so its single response is enough.
        if (meLoaded && otherLoaded) {
            showComments();
            meLoaded = false;
            otherLoaded = false;
        }

    }

    /**
     * Transport failure: the spinner stops and the code is shown; the flags keep their values.
     */
    @Override
    public void onFailure(String aTag, int code) {
        commentList.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    /**
     * Rebuilds comments from scratch instead of appending: it clears the list, puts tempMe at the
     * front, then adds tempOther. former_size is the row count before the rebuild and is passed to
     * scrollToPosition. For example, 20 rows followed by a second page of 20 gives 40 rows and
     * position 20, the first row of the new page.
     */
    private void showComments() {
        if (getViewState().comments == null) {
            getViewState().comments = new ArrayList<>();
        }

        int former_size = getViewState().comments.size();
        getViewState().comments.clear();

        if (getViewState().tempMe != null) {
            getViewState().comments.addAll(0, getViewState().tempMe);
        }
        if (getViewState().tempOther != null) {
            getViewState().comments.addAll(getViewState().tempOther);
        }

        // With no rows at all, the list is hidden and emptyView is shown in its place.
        if (getViewState().comments == null || getViewState().comments.size() == 0) {
            commentList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            commentList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            commentAdapter.notifyDataSetChanged();
            commentList.scrollToPosition(former_size);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        if (getViewState().comments != null) {
            getViewState().comments.clear();
            commentAdapter.notifyDataSetChanged();
        }

        if (getViewState().tempMe != null) {
            getViewState().tempMe.clear();
        }

        if (getViewState().tempOther != null) {
            getViewState().tempOther.clear();
        }

        if (((WNBaseApplication) getApplication()).isTestMode()) {
            requestMyComments();
        } else {
            meLoaded = true;
        }
        requestOtherComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
        meLoaded = true;
        requestOtherComments();
    }

    /**
     * Reads comments straight from the view state; getCount returns 0 while that list is null, so
     * getView is not asked for rows before the first load.
     */
    private class CommentListAdapter extends BaseAdapter {
        /**
         * Month, day and time only, with no year; the formatter is used only from getView.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

        @Override
        public int getCount() {
            return getViewState().comments == null ? 0 : getViewState().comments.size();
        }

        public Comment getComment(int index) {
            return getViewState().comments.get(index);
        }

        @Override
        public Object getItem(int index) {
            return getComment(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            View view;
            CommentViewHolder holder;
            // Inflates a row only when there is no recycled view; a recycled view carries its
            // CommentViewHolder as its tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                view = LayoutInflater.from(CommentsActivity.this).inflate(
                        R.layout.item_ticket_comments, null);
                holder = new CommentViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CommentViewHolder) view.getTag();
            }
            Comment comment = getComment(index);

            holder.userNameView.setText(comment.getComment_user_name());
            holder.contentView.setText(comment.getComment_content());
            // The creation date is in seconds and is converted to milliseconds for Date. The 1000L
            // keeps the product in long: 1,500,000,000 × 1000 would overflow an int.
            holder.dateView.setText(dateFormat.format(new Date(comment.getComment_create_date() * 1000L)));
            // The star value is rounded half-up to one decimal before it reaches the RatingBar,
            // e.g. 4.25 becomes 4.3.
            holder.ratingView.setRating(new BigDecimal(comment.getComment_star()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());

            return view;
        }

        /**
         * Caches the four child views of one row layout; it is created once per inflated row.
         */
        public class CommentViewHolder {
            public final TextView userNameView;
            public final TextView contentView;
            public final TextView dateView;
            public final RatingBar ratingView;

            public CommentViewHolder(View view) {
                userNameView = (TextView) view.findViewById(R.id.item_customer);
                contentView = (TextView) view.findViewById(R.id.item_content);
                dateView = (TextView) view.findViewById(R.id.item_date);
                ratingView = (RatingBar) view.findViewById(R.id.item_score);
            }
        }

    }
}
