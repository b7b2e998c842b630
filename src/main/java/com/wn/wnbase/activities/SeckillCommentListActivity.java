/*
 * Shows seckill comments in a list that loads more when pulled up at its end, filling one shared
 * ArrayList that CommentAdapter reads directly. In test mode, onCreate first asks for the user's
 * own comments ("query_my_seckill_comments"), adds a title row and those rows, then chains into
 * the paged query of all comments; otherwise it starts with the paged query. Paging uses offset,
 * the number of all-comments rows loaded so far, with a page size of 20. While resumed, the screen
 * is registered on the global bus. A Tagged event with tag 12 sets AppState's refresh flag, and
 * the next onResume clears the list and reloads it from the user's own comments.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.comment.SeckillComment;
import merchant.comment.SeckillCommentListResponse;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.event.Tagged;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class SeckillCommentListActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpCallback,
        PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView listView;
    private CommentAdapter adapter;
    private TextView emptyView;
    private TradeManager commentManager;
    private StateView stateView;
    /**
     * Both ids come from intent extras, default 0, and are sent with every query; the own-comments
     * query uses seckillCommentId only.
     */
    private int entityId;
    /**
     * The same list object is handed to CommentAdapter, so rows added here show after
     * notifyDataSetChanged.
     */
    private ArrayList<SeckillComment> comments;
    /**
     * Gates loadMyComments together with isGuest. It is set false once the own-comments load
     * succeeds and set true again when onResume resets the list.
     */
    private boolean shouldLoadComments;
    /**
     * Number of all-comments rows received so far; own-comment rows and title rows are not
     * counted.
     */
    private int offset;
    /**
     * Starts as the inverse of test mode. It is set true after the own comments load, so that
     * loadMyComments sends nothing again until onResume clears it.
     */
    private boolean isGuest;
    private int seckillCommentId;
    private PrettyTime timeFormatter = new PrettyTime();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        entityId = intent.getIntExtra("entity_id", 0);
        seckillCommentId = intent.getIntExtra("seckill_comm_id", 0);
        setContentView(R.layout.page_trade_comments_list_form);
        setupActionBar();
        setTitle(getString(R.string.trade_comment_title));
        commentManager = new TradeManager(getLifecycleTracker());
        offset = 0;
        comments = new ArrayList<SeckillComment>();

        isGuest = !WNBaseApplication.getInstance().isTestMode();

        initListView();
        shouldLoadComments = true;

        // The flag is cleared here, so the first onResume after creation does not reload a list
        // that onCreate is already loading.
        AppState.getInstance().mNeedRefreshTradeCommentFlag = false;

        if (!WNBaseApplication.getInstance().isTestMode()) {
            loadComments();
        } else {
            loadMyComments();
        }
    }

    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.trade_comments_list);
        emptyView = (TextView) findViewById(R.id.tv_no_comments);
        adapter = new CommentAdapter(comments);
        // Only pulling at the bottom triggers onRefresh, which fetches the next page from the
        // current offset.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        ListView innerListView = listView.getRefreshableView();
        // ALWAYS_SCROLL moves the list to its end whenever the data changes, so a freshly appended
        // page comes into view.
        innerListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        RelativeLayout containerView = (RelativeLayout) this.findViewById(R.id.container_view);
        stateView = new StateView(SeckillCommentListActivity.this, containerView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu on every prepare leaves this screen with no option items.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // The id check limits paging to this list's own pull gesture.
        if (refreshView.getId() == R.id.trade_comments_list) {
            loadComments();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides a loading overlay that may still be showing when the screen leaves the foreground.
        stateView.setState(StateView.ViewState.STATE_NULL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration happens in onResume, and Otto's unregister throws for an object it does not
        // hold, so any exception is swallowed.
        try {
            WNBaseApplication.getGlobalConfig().unregister(this);
        } catch (Exception E) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WNBaseApplication.getGlobalConfig().register(this);
        Log.d("SeckillCommentListActivity", "onResume");
        // The flag set by dataChange triggers a full reload: paging resets to 0, rows are cleared,
        // and the load restarts from the user's own comments.
        if (AppState.getInstance().mNeedRefreshTradeCommentFlag) {
            offset = 0;
            isGuest = false;
            shouldLoadComments = true;
            comments.clear();
            loadMyComments();
        }
    }

    // 12 marks a seckill comment change event
    @com.squareup.otto.Subscribe
    public void dataChange(Tagged event) {
        // Only tag 12 matters. The list is not reloaded here; the flag defers that to the next
        // onResume.
        if (event.getTag() != 12) {
            Log.d("SeckillCommentListActivity", "event.getDataType() != Constants.SECKILL_COMMENT_CHANGE");
            return;
        } else if (event.getTag() == 12) {
            AppState.getInstance().mNeedRefreshTradeCommentFlag = true;
        }
    }

    private void loadMyComments() {
        // The loading state is set before the check, so it also shows when the query is skipped.
        stateView.setState(StateView.ViewState.STATE_LOADING);

        // Runs the own-comments query only before it has succeeded for the current list; its
        // success then chains into loadComments.
        if (!isGuest && shouldLoadComments) {
            commentManager.querySelfSeckillComments(seckillCommentId, new WeakReference<HttpCallback>(this));
        }
    }

    private void loadComments() {
        stateView.setState(StateView.ViewState.STATE_LOADING);

        int accountId = 0;
        if (WNBaseApplication.getInstance().isTestMode()) {
            final String userId = AppState.getInstance().getAccountInfo().getAccountId();
            accountId = Integer.parseInt(userId);
        }
        // Asks for 20 all-comments rows starting at offset; e.g. after two full pages, offset 40
        // asks for rows 40 to 59.
        commentManager.querySeckillComments(seckillCommentId, entityId, offset, 20, new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SeckillComment selectedItem = comments.get(position - 1);
    }

    @Override
    public void onStart(String tag) {
        if (null != emptyView) {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResult(String tag, Boolean result, String errorMesage, Object data) {
        // Both the overlay and the pull spinner are reset first, whatever the tag and result.
        stateView.setState(StateView.ViewState.STATE_NULL);
        listView.onRefreshComplete();
        if (tag.equalsIgnoreCase("query_my_seckill_comments")) {
            if (!result) {
                String defaultErroMessage = getString(R.string.load_seckill_comments_failure);
                if (errorMesage == null) {
                    errorMesage = defaultErroMessage;
                }
                showToastWithDuration(errorMesage, Toast.LENGTH_LONG);
                return;
            }
            SeckillCommentListResponse response = (SeckillCommentListResponse) data;
            // The list is expected to hold no rows at this point: the title goes to index 0 and
            // comment i to index i + 1. When the server returns no own comments, neither a title
            // nor rows are added.
            if (response.code.equalsIgnoreCase("success")) {
                shouldLoadComments = false;

                SeckillComment seckillComment = null;
                seckillComment = new SeckillComment();
                SeckillComment[] tradeComments = response.seckillComments;

                if (tradeComments != null && tradeComments.length > 0) {
                    seckillComment.comment_content = getString(R.string.my_comments_title);
                    seckillComment.comment_type = "comment_title";
                    comments.add(seckillComment);
                }

                if (tradeComments != null) {
                    for (int i = 0; i < tradeComments.length; i++) {
                        SeckillComment comment = tradeComments[i];
                        comments.add(i + 1, comment);
                    }
                }

                // Marks the own comments as loaded before chaining, so a later loadMyComments
                // sends nothing; a failure above returns early and leaves the all-comments query
                // unsent.
                isGuest = true;

                loadComments();
            } else {
                showToastWithDuration(getString(R.string.load_seckill_comments_failure) +
                        response.error_message, Toast.LENGTH_LONG);
            }
        }

        if (tag.equalsIgnoreCase("query_seckill_comments")) {
            if (!result) {
                if (errorMesage != null) {
                    showToastWithDuration(errorMesage, Toast.LENGTH_LONG);
                } else {
                    showToastWithDuration(getString(R.string.load_seckill_comments_failure), Toast.LENGTH_LONG);
                }
                return;
            }

            SeckillCommentListResponse response = (SeckillCommentListResponse) data;

            // A non-"success" code appends the server's error message to the failure toast; the
            // rows and offset stay as they were.
            if (response.code.equalsIgnoreCase("success")) {
                SeckillComment[] tradeComments = response.seckillComments;
                SeckillComment seckillComment = null;
                seckillComment = new SeckillComment();

                // The heading goes above the first page only.
                if (offset == 0 && tradeComments != null && tradeComments.length > 0) {
                    seckillComment.comment_content = getString(R.string.all_comments_title);
                    seckillComment.comment_type = "comment_title";
                    comments.add(seckillComment);
                }
                if (tradeComments != null) {
                    for (int i = 0; i < tradeComments.length; i++) {
                        SeckillComment comment = tradeComments[i];
                        comments.add(comment);
                    }

                    // offset counts all comments loaded so far, so the next pull asks for the page
                    // after them. An empty page leaves it unchanged.
                    if (tradeComments.length != 0) {
                        offset += tradeComments.length;
                    }

                    // The empty view shows only while offset is still 0 after a successful
                    // response, meaning no all-comments row has ever arrived. It is not updated
                    // when the comment array is null.
                    if(offset==0){
                        emptyView.setVisibility(View.VISIBLE);
                    }else{
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                showToastWithDuration(getString(R.string.load_seckill_comments_failure) +
                        response.error_message, Toast.LENGTH_LONG);
            }
        }

        // Reached for both tags except the early failure returns, so appended rows appear in one
        // refresh.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(String stage, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        listView.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    /**
     * Reads the activity's list without copying it; rows must be added on the main thread before
     * notifyDataSetChanged.
     */
    public class CommentAdapter extends BaseAdapter {
        private ArrayList<SeckillComment> comments;

        public CommentAdapter(ArrayList<SeckillComment> comments) {
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return null != comments ? comments.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null != comments ? comments.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three layouts map to view types 0, 1 and 2, so ListView only recycles a row into a
            // view of the same type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            SeckillComment comment = comments.get(position);
            if ("comment_title".equalsIgnoreCase(comment.comment_type)) {
                return 0;
            } else if ("my_comments".equalsIgnoreCase(comment.comment_type)) {
                return 1;
            } else if ("all_comments".equalsIgnoreCase(comment.comment_type)) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retval = convertView;

            SeckillComment comment = comments.get(position);

            switch (getItemViewType(position)) {
                case 0: {
                    TitleHolder holder = null;
                    // A recycled view keeps its holder in its tag, so the child views are looked
                    // up once per inflated row.
                    if (convertView == null) {
                        retval = getLayoutInflater().inflate(R.layout.trade_comment_list_title, null);
                        holder = new TitleHolder(retval);
                        retval.setTag(holder);
                    } else {
                        holder = (TitleHolder) convertView.getTag();
                    }
                    holder.bind(comment);
                    break;
                }
                case 1: {
                    MyCommentHolder holder = null;
                    if (convertView == null) {
                        retval = getLayoutInflater().inflate(R.layout.my_trade_comment_list_item, null);
                        holder = new MyCommentHolder(retval);
                        retval.setTag(holder);
                    } else {
                        holder = (MyCommentHolder) convertView.getTag();
                    }
                    holder.bind(comment);
                    break;
                }
                case 2: {
                    CommentHolder holder = null;
                    if (convertView == null) {
                        retval = getLayoutInflater().inflate(R.layout.trade_comment_list_item, null);
                        holder = new CommentHolder(retval);
                        retval.setTag(holder);
                    } else {
                        holder = (CommentHolder) convertView.getTag();
                    }
                    holder.bind(comment);
                    break;
                }
            }
            return retval;
        }


    }

    /**
     * Shows only comment_content, which for title rows is the heading string set in onResult.
     */
    class TitleHolder {
        TextView titleView;

        TitleHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.comment_list_title);
        }

        public void bind(SeckillComment comment) {
            titleView.setText(comment.comment_content);
        }
    }

    class MyCommentHolder {
        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        TextView usefulView;
        ImageView[] starViews;

        MyCommentHolder(View view) {
            panel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
            contentView = (TextView) view.findViewById(R.id.last_comment_content);
            dateView = (TextView) view.findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view.findViewById(R.id.comment_useful);

            starViews = new ImageView[5];
            starViews[0] = (ImageView) panel.findViewById(R.id.star_1);
            starViews[1] = (ImageView) panel.findViewById(R.id.star_2);
            starViews[2] = (ImageView) panel.findViewById(R.id.star_3);
            starViews[3] = (ImageView) panel.findViewById(R.id.star_4);
            starViews[4] = (ImageView) panel.findViewById(R.id.star_5);
        }

        /**
         * The creation date is taken as seconds and multiplied by 1000 for milliseconds, then
         * shown as relative time by PrettyTime; a null or empty date leaves the field blank.
         */
        public void bind(SeckillComment comment) {
            panel.setVisibility(View.VISIBLE);
            contentView.setText(comment.comment_content);

            String commentDate = "";
            if (comment.comment_create_date != null && !"".equals(comment.comment_create_date)) {
                commentDate = timeFormatter.format(DateTimeUtils.toDate(Long.valueOf(comment.getComment_create_date()) * 1000L));
            }
            dateView.setText(commentDate);

            // Stars below comment_star are full and the rest empty; a star value of 3 gives three
            // full and two empty.
            for (int i = 0; i < 5; i++) {
                if (i < Integer.valueOf(comment.comment_star)) {
                    starViews[i].setImageResource(R.drawable.ic_star_full);
                } else {
                    starViews[i].setImageResource(R.drawable.ic_star_empty);
                }
            }

            // A useful count of 0 shows nothing rather than "0".
            String useful = Integer.valueOf(comment.comment_useful_count) == 0 ?
                    "" : "" + comment.comment_useful_count;
            usefulView.setText(useful);
        }
    }

    /**
     * Same fields as MyCommentHolder plus the user name and a row of medal icons; the avatar view
     * is looked up but never set by bind.
     */
    class CommentHolder {
        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        TextView usefulView;
        ImageView[] starViews;
        ImageView avatarView;
        TextView userNameView;
        ImageView[] medalViews;

        CommentHolder(View view) {
            panel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
            contentView = (TextView) view.findViewById(R.id.last_comment_content);
            dateView = (TextView) view.findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view.findViewById(R.id.comment_useful);

            starViews = new ImageView[5];
            starViews[0] = (ImageView) panel.findViewById(R.id.star_1);
            starViews[1] = (ImageView) panel.findViewById(R.id.star_2);
            starViews[2] = (ImageView) panel.findViewById(R.id.star_3);
            starViews[3] = (ImageView) panel.findViewById(R.id.star_4);
            starViews[4] = (ImageView) panel.findViewById(R.id.star_5);

            avatarView = (ImageView) view.findViewById(R.id.last_comment_avatar_image);
            userNameView = (TextView) view.findViewById(R.id.last_comment_user_name);

            medalViews = new ImageView[5];
            medalViews[0] = (ImageView) view.findViewById(R.id.medal_1);
            medalViews[1] = (ImageView) view.findViewById(R.id.medal_2);
            medalViews[2] = (ImageView) view.findViewById(R.id.medal_3);
            medalViews[3] = (ImageView) view.findViewById(R.id.medal_4);
            medalViews[4] = (ImageView) view.findViewById(R.id.medal_5);
        }

        public void bind(SeckillComment comment) {
            panel.setVisibility(View.VISIBLE);
            userNameView.setText(comment.comment_user_name);
            for (int i = 0; i < 5; i++) {
                if (i < 4) {
                    // only the first four medals are shown
                    medalViews[i].setVisibility(View.VISIBLE);
                } else {
                    medalViews[i].setVisibility(View.GONE);
                }

            }
            contentView.setText(comment.comment_content);

            // Same date handling as MyCommentHolder: seconds times 1000, shown relative, blank
            // when missing.
            String commentDate = "";
            if (comment.comment_create_date != null && !"".equals(comment.comment_create_date)) {
                commentDate = timeFormatter.format(DateTimeUtils.toDate(Long.valueOf(comment.getComment_create_date()) * 1000L));
            }
            dateView.setText(commentDate);

            // Filled and empty stars follow comment_star exactly as in MyCommentHolder.
            for (int i = 0; i < 5; i++) {
                if (i < Integer.valueOf(comment.comment_star)) {
                    starViews[i].setImageResource(R.drawable.ic_star_full);
                } else {
                    starViews[i].setImageResource(R.drawable.ic_star_empty);
                }
            }

            // A zero useful count shows as blank text.
            String useful = Integer.valueOf(comment.comment_useful_count) == 0 ?
                    "" : "" + comment.comment_useful_count;
            usefulView.setText(useful);
        }
    }
}
