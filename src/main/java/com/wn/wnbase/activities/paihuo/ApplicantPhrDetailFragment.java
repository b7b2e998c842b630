/*
 * Shows an assigner's profile header and a pageable list of comments about that assigner inside
 * ApplicantDetailActivity. onCreate reads the profile and ids from the arguments, and onCreateView
 * wires the views and calls bindAssign, which fills the header and requests the first page. Pages
 * are requested through the host activity's assignPresenter, using the current size of the
 * comments list as the offset. Pulling down clears the list and restarts at offset 0, while
 * pulling up asks for the next page. Each successful reply is appended to that list, which
 * CommentAdapter renders directly.
 */
package com.wn.wnbase.activities.paihuo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.paihuo.entry.AssignInfo;
import com.wn.wnbase.managers.paihuo.entry.GrabComment;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.applicant.ImageViewDisplayer;
import com.wn.merchant.R;
import merchant.response.AssignCommentListResult;
import merchant.session.AppState;

public class ApplicantPhrDetailFragment extends BaseFragment implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private AssignInfo assign;
    private String assignAccountId;
    private String assignEntityId;
    private String assignCellphone;
    /**
     * Shared by the adapter and the paging code. Its size is both the row count and the offset of
     * the next request.
     */
    private ArrayList<GrabComment> comments = new ArrayList<>();
    /**
     * Built in onCreate, before any image is loaded. It substitutes the default avatar for an
     * empty URI or a failed load and caches images in memory and on disk.
     */
    private DisplayImageOptions imageOptions;

    private CommentAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These argument keys match those written by ApplicantDetailActivity.showPhrDetail.
        assign = (AssignInfo) getArguments().getSerializable("assign");
        assignAccountId = getArguments().getString("assign_account_id");
        assignEntityId = getArguments().getString("assign_entity_id");
        assignCellphone = getArguments().getString("assign_cellphone");
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new ImageViewDisplayer())
                .showImageForEmptyUri(R.drawable.user_avatar)
                .showImageOnFail(R.drawable.user_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_applicant_phr_detail, container, false);
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        nameView = (TextView) rootView.findViewById(R.id.name);
        successGrabView = (TextView) rootView.findViewById(R.id.success_grab);
        scoreBar = (RatingBar) rootView.findViewById(R.id.score);
        grabStarsView = (TextView) rootView.findViewById(R.id.grab_stars);
        phoneView = (ImageView) rootView.findViewById(R.id.phone);
        talkView = (ImageView) rootView.findViewById(R.id.talk);
        //comments
        commentList = (PullToRefreshListView) rootView.findViewById(R.id.commentList);
        // BOTH enables pulling in either direction. Pull down maps to onPullDownToRefresh (reload)
        // and pull up to onPullUpToRefresh (next page).
        commentList.setMode(PullToRefreshBase.Mode.BOTH);
        commentList.setOnRefreshListener(this);
        adapter = new CommentAdapter();
        commentList.setAdapter(adapter);

        // Must run after the views are found and the adapter is attached, because it fills those
        // views and starts the first comment request.
        bindAssign();

        return rootView;
    }
    /**
     * data binding
     */
    ImageView avatarView;
    TextView nameView;
    TextView successGrabView;
    RatingBar scoreBar;
    TextView grabStarsView;
    ImageView phoneView;
    ImageView talkView;
    PullToRefreshListView commentList;

    private void bindAssign() {
        if (TextUtils.isEmpty(assign.getAssign_user_avatar())) {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, imageOptions);
        } else {
            ImageLoader.getInstance().displayImage(assign.getAssign_user_avatar(), avatarView, imageOptions);
        }
        nameView.setText(assign.getAssign_user_name());
        // Appends the count unit, so a count of 12 shows as "12次".
        successGrabView.setText(assign.getSuccess_assgin() + "次");
        // The same star value drives both the bar and the label, e.g. 4.5 gives a rating of 4.5
        // and the text "4.5分".
        scoreBar.setRating(Float.valueOf(assign.getAssign_stars()));
        grabStarsView.setText(assign.getAssign_stars() + "分");
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = assignCellphone;
                // An empty or null cellphone shows the invalid-number toast instead of dialing.
                if (TextUtils.isEmpty(phoneNum)) {
                    showToast(getString(R.string.invalid_phone_num));
                    return;
                }
                PhoneUtils.callPhone(getActivity(), phoneNum);
            }
        });
        talkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids arrive as strings and are parsed on each tap. A null or non-numeric id
                // throws NumberFormatException here.
                int mRemoteAccountID = Integer.valueOf(assignAccountId);
                int mEntityID = Integer.valueOf(assignEntityId);
                AccountInfo myAccountInfo = AppState.getInstance().getAccountInfo();

                // Enables auto-connect for the local/remote/entity triple before the chat screen
                // opens, using the same ids that go into the intent.
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(myAccountInfo.getAccountId()), mRemoteAccountID, mEntityID);
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(myAccountInfo.getAccountId()));
                intent.putExtra("remote_account_id", mRemoteAccountID);
                intent.putExtra("entity_id", mEntityID);
                intent.putExtra("remote_name", assign.getAssign_user_name());
                startActivity(intent);
            }
        });

        loadComments();
    }

    private void loadComments() {
        // Relies on the host being ApplicantDetailActivity, started on the assigner path so that
        // assignPresenter is set.
        ApplicantDetailActivity activity = (ApplicantDetailActivity) getActivity();
        // The offset is the number of comments already held. For example, after a first page of
        // 10, the next pull-up requests from offset 10.
        activity.assignPresenter.queryAssignCommentList(comments.size(), assignAccountId, assignEntityId, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing first resets the offset to 0. The adapter is notified of the cleared list
        // right away.
        comments.clear();
        adapter.notifyDataSetChanged();
        loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Keeps the existing rows and requests the page that starts after them.
        loadComments();
    }

    /**
     * http manager callback methods
     */
    @Override
    public void onStart(String tag) {
    }

    @Override
    public void onResult(String absoluteUrl, Boolean isSuccess, String message, Object data) {
        if (absoluteUrl.equals("help_queryassigncommentlist")) {
            // Stops the refresh indicator on every reply to this tag, whether it succeeded or not.
            // onFailure does the same for transport errors.
            commentList.onRefreshComplete();
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(message) ? "获取评价失败" : message);
            } else {
                AssignCommentListResult resp = (AssignCommentListResult) data;
                // An empty or null page leaves the list and the adapter untouched, which is how
                // reaching the end shows up.
                if (resp.assign_comments != null && resp.assign_comments.length > 0) {
                    Collections.addAll(comments, resp.assign_comments);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        // Also ends the pull-to-refresh animation, so the list does not stay in a refreshing state
        // after a network error.
        commentList.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", " + tag + "  code:" + code);
    }


    /**
     * comments list item adapter
     */
    private class CommentAdapter extends BaseAdapter {

        /**
         * Reads straight from the fragment's comments list, so any change to that list needs
         * notifyDataSetChanged to be seen.
         */
        @Override
        public Object getItem(int position) {
            return getComment(position);
        }


        @Override
        public int getCount() {
            return comments.size();
        }

        public GrabComment getComment(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as its id, because the comments carry no id that is used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            // Recycles rows: a new row is inflated only when no convertView is supplied, and its
            // view lookups are kept in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_huo_comment, null);
                holder = new CommentViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }
            holder.bind(getComment(position));
            return convertView;
        }


        /**
         * Caches the child views of one row so that rebinding a recycled row skips findViewById.
         */
        private class CommentViewHolder {
            private final ImageView avatarView;
            private final TextView nameView;
            private final TextView contentView;
            private final TextView dateView;
            private final RatingBar starsView;

            public CommentViewHolder(View convertView) {
                avatarView = (ImageView) convertView.findViewById(R.id.comment_avatar);
                nameView = (TextView) convertView.findViewById(R.id.comment_name);
                contentView = (TextView) convertView.findViewById(R.id.comment_content);
                dateView = (TextView) convertView.findViewById(R.id.comment_date);
                starsView = (RatingBar) convertView.findViewById(R.id.comment_starts);
            }

            private void bind(GrabComment comment) {
                if (TextUtils.isEmpty(comment.getComment_user_avatar())) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, imageOptions);
                } else {
                    ImageLoader.getInstance().displayImage(comment.getComment_user_avatar(), avatarView, imageOptions);
                }
                nameView.setText(comment.getComment_user_name());
                contentView.setText(comment.getComment_content());
                // The date is formatted in the device's default locale and time zone, e.g. as
                // 2024.03.05 for that day.
                @SuppressLint("SimpleDateFormat") DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                // The create date is in seconds. Multiplying by 1000L gives milliseconds as a
                // long, e.g. 86400 becomes 86400000.
                dateView.setText(format.format(new Date(comment.getComment_create_date() * 1000L)));
                // The comment's star value is shown as the rating of its RatingBar.
                starsView.setRating(Float.valueOf(comment.getComment_star()));
            }
        }

    }
}
