/*
 * Shows a paged list of comments for the account and entity ids given in the intent, with
 * pull-down to reload and pull-up to load more. onCreate and both gestures go through
 * loadComments, which uses the current list size as the offset. onResult appends each returned
 * page to the shared comments list that EvaluateAdapter renders. Every response for the list
 * action, and every failure, ends the pull-to-refresh animation.
 */
package com.wn.wnbase.activities.paihuo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.GrabComment;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import merchant.help2.HelpApi2;
import merchant.applicant.ImageViewDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.model.GrabCommentListResult;
import com.wn.merchant.R;

public class ViewQhrEvaluateActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private HelpApi2 api;

    private List<GrabComment> comments = new ArrayList<>();
    private EvaluateAdapter adapter;
    private PullToRefreshListView listView;

    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .displayer(new ImageViewDisplayer()).showImageOnLoading(R.drawable.user_avatar)
            .showImageOnFail(R.drawable.user_avatar).cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Both ids come from the intent and are sent with every page request; either is null if its
     * extra is absent.
     */
    private String accountId;
    private String entityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qhr_evaluate);
        setupActionBar();
        setTitle("全部评价");
        accountId = getIntent().getStringExtra("account_id");
        entityId = getIntent().getStringExtra("entity_id");
        api = new HelpApi2(getLifecycleTracker());
        listView = (PullToRefreshListView) findViewById(R.id.evaluateList);
        // Mode BOTH allows pulling from either end; each direction reaches this activity's
        // OnRefreshListener2 callbacks.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter = new EvaluateAdapter();
        listView.setAdapter(adapter);
        loadComments();
    }

    /**
     * The offset is the number of comments already held: 0 on first load or after a pull-down, and
     * e.g. 20 after one page of 20, so the next page starts after those.
     */
    private void loadComments() {
        api.queryGrabCommentList(comments.size(), accountId, entityId, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing before the request resets the offset to 0, and notifying the adapter removes
        // the old rows before the new first page arrives.
        comments.clear();
        adapter.notifyDataSetChanged();
        loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadComments();
    }

    @Override
    public void onStart(String failAction) {

    }

    @Override
    public void onResult(String action, Boolean success, String err, Object data) {
        if (action.equals("help_querygrabcommentlist")) {
            // The spinner is stopped before the success check, so it also ends on a failed
            // response; an empty or null page leaves the list unchanged without any message.
            listView.onRefreshComplete();
            if (success == true) {
                GrabCommentListResult result = (GrabCommentListResult) data;
                if (result.grab_comments != null && result.grab_comments.length > 0) {
                    Collections.addAll(comments, result.grab_comments);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showToast(TextUtils.isEmpty(err) ? "列表获取失败" : err);
            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        listView.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", " + action + "  code:" + code);
    }


    /**
     * Adapter over the comments list, with the position as item id and a view holder kept in each
     * recycled row's tag.
     */
    private class EvaluateAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        public GrabComment getComment(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return comments.size();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            EvaluateViewHolder evaluateViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ViewQhrEvaluateActivity.this).inflate(R.layout.item_huo_comment, null);
                evaluateViewHolder = new EvaluateViewHolder(convertView);
                convertView.setTag(evaluateViewHolder);
            } else {
                evaluateViewHolder = (EvaluateViewHolder) convertView.getTag();
            }
            evaluateViewHolder.bind(getComment(position));
            return convertView;
        }

        private class EvaluateViewHolder {

            private final ImageView avatarView;
            private final TextView nameView;
            private final TextView contentView;
            private final TextView dateView;
            private final RatingBar ratingBar;

            public EvaluateViewHolder(View convertView) {
                avatarView = (ImageView) convertView.findViewById(R.id.comment_avatar);
                nameView = (TextView) convertView.findViewById(R.id.comment_name);
                contentView = (TextView) convertView.findViewById(R.id.comment_content);
                dateView = (TextView) convertView.findViewById(R.id.comment_date);
                ratingBar = (RatingBar) convertView.findViewById(R.id.comment_starts);
            }

            private void bind(GrabComment comment) {
                // An empty or null avatar URL loads the bundled default, so a recycled row's
                // previous image is replaced.
                if (TextUtils.isEmpty(comment.getComment_user_avatar())) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, imageOptions);
                } else {
                    ImageLoader.getInstance().displayImage(comment.getComment_user_avatar(), avatarView, imageOptions);
                }
                nameView.setText(comment.getComment_user_name());
                contentView.setText(comment.getComment_content());
                DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                // comment_create_date is taken as seconds and multiplied by 1000L for Date's
                // milliseconds in long arithmetic, e.g. 1500000000 seconds would overflow an int
                // product; the date is formatted in the default time zone.
                dateView.setText(formatter.format(new Date(comment.getComment_create_date() * 1000L)));
                ratingBar.setRating(Float.valueOf(comment.getComment_star()));

            }
        }
    }
}
