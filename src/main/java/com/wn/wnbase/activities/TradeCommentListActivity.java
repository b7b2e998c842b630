/*
 * Shows a pull-to-refresh list of trade comments for the entity passed in the "entity_id" extra,
 * with section titles, per-comment star ratings and author avatars. Two requests fill one shared
 * list: "query_your_comments" (sent by loadComments) and the paged "query_comments" (sent by
 * loadMyComments, ten per call, with lastCommentId as the cursor). When isTestMode() is true, the
 * first request runs once and its result chains into the paged one; otherwise only the paged
 * request runs. The activity appends to the comments list, which the adapter also reads, then
 * calls notifyDataSetChanged. An Otto event raises a flag in AppState, and onResume checks it to
 * clear the list and reload from the first page.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.comment.TradeComment;
import merchant.comment.TradeCommentListResponse;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.event.Tagged;
import com.wn.merchant.R;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class TradeCommentListActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener {

    private PullToRefreshListView listView;
    private CommentAdapter adapter;
    /**
     * Backing list shared by reference with the adapter, so rows appear only after
     * notifyDataSetChanged. It holds title rows and comment rows together, in display order.
     */
    private ArrayList<TradeComment> comments;

    private int entityId;
    /**
     * True until a "query_your_comments" response succeeds; loadComments sends that request only
     * while this is set.
     */
    private boolean firstPage;
    /**
     * When true, loadComments sends nothing and loading goes straight to the paged query. Set at
     * start when isTestMode() is false, and after the first-section response succeeds.
     */
    private boolean myCommentsLoaded;

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;

    private StateView statusView;
    private PrettyTime prettyTime = new PrettyTime();
    /**
     * Paging cursor: 0 means the first page (which also gets the section title), otherwise the
     * commentID of the last row appended by the previous page.
     */
    private int lastCommentId;
    private TradeManager commentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent; it is sent with every query and passed on to the
        // composer.
        entityId = getIntent().getIntExtra("entity_id", 0);
        setContentView(R.layout.page_trade_comments_list_form);
        setupActionBar();
        setTitle(getString(R.string.trade_comment_title));

        imageLoader = ImageLoader.getInstance();
        // Avatars get rounded corners (radius 10) and are cached in memory and on disk; an empty
        // URI or a failed load shows the default avatar.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10)).build();

        commentManager = new TradeManager(getLifecycleTracker());
        lastCommentId = 0;
        comments = new ArrayList<TradeComment>();
        // Here and in onResume the same rule holds: the first-section request is made only when
        // isTestMode() returns true.
        myCommentsLoaded = false;
        if (!WNBaseApplication.getInstance().isTestMode())
            myCommentsLoaded = true;
        initViews();
        firstPage = true;
        // Clears any pending refresh request, since a full load is about to run anyway.
        AppState.getInstance().mNeedRefreshTradeCommentFlag = false;
        if (!WNBaseApplication.getInstance().isTestMode()) {
            loadMyComments();
        } else {
            loadComments();
        }
        // Registers for bus events so dataChange can receive them; onDestroy unregisters.
        WNBaseApplication.getGlobalConfig().register(this);
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.trade_comments_list);
        adapter = new CommentAdapter(comments);
        // Pulling from the bottom triggers onRefresh, which loads the next page; transcript mode
        // keeps the list scrolled to the end as rows are appended.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ListView lv = listView.getRefreshableView();
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.container_view);
        // StateView draws its loading and empty states over the container layout; it is switched
        // to LOADING before each request and back to NULL on every response or failure.
        statusView = new StateView(this, contentView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean bReturn;
        // When isTestMode() returns true, the menu is cleared and rebuilt on each prepare, and the
        // compose item is added only if the intent has no "function" extra.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            bReturn = super.onPrepareOptionsMenu(menu);
        } else {
            menu.clear();
            if (getIntent().hasExtra("function")) {
                bReturn = super.onPrepareOptionsMenu(menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_comment, menu);
                bReturn = super.onPrepareOptionsMenu(menu);
            }
        }
        return bReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compose_button) {
            openComposer();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openComposer() {
        AccountInfo account = AppState.getInstance().getAccountInfo();
        if (account != null) {
            Intent intent = new Intent(this, TradeCommentActivity.class);
            // Integer.parseInt throws NumberFormatException if the account id string is not
            // numeric. A trade id of 0 is passed along with the entity to the composer.
            int accountID = Integer.parseInt(account.getAccountId());
            intent.putExtra("account_id", accountID);
            intent.putExtra("entity_id", entityId);
            intent.putExtra("trade_id", 0);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only the comment list's pull gesture loads more; each pull requests the next page from
        // the current lastCommentId.
        if (refreshView.getId() == R.id.trade_comments_list) {
            loadMyComments();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any loading indicator left visible when the activity goes off screen.
        statusView.setState(StateView.ViewState.STATE_NULL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WNBaseApplication.getGlobalConfig().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TradeCommentListActivity", "onResume");
        // Consumes the flag set by dataChange, so each change event triggers one reload. The
        // paging state is reset to match onCreate, and the list is cleared because responses only
        // append to it.
        if (AppState.getInstance().mNeedRefreshTradeCommentFlag) {
            AppState.getInstance().mNeedRefreshTradeCommentFlag = false;
            lastCommentId = 0;
            myCommentsLoaded = !WNBaseApplication.getInstance().isTestMode();
            firstPage = true;
            comments.clear();
            if (myCommentsLoaded) {
                loadMyComments();
            } else {
                loadComments();
            }
        }
    }


    @com.squareup.otto.Subscribe
    public void dataChange(Tagged event) {
        // Only events tagged 6 matter; they set a flag rather than reloading at once, so the
        // reload happens in onResume when the activity is next shown.
        if (event.getTag() != 6) {
            Log.d("TradeCommentListActivity", "event.getDataType() != Constants.TRADE_COMMENT_CHANGE");
            return;
        }
        if (event.getTag() == 6) {
            AppState.getInstance().mNeedRefreshTradeCommentFlag = true;
        }
    }

    private void loadComments() {

        statusView.setState(StateView.ViewState.STATE_LOADING);
        // Sends nothing once the first section is loaded or after the first page, so calling this
        // twice does not duplicate that section.
        if (!myCommentsLoaded) {
            if (firstPage)
                commentManager.queryYourComments(entityId, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void loadMyComments() {
        statusView.setState(StateView.ViewState.STATE_LOADING);
        int accountId;
        // The account id is 0 unless isTestMode() returns true, in which case it is parsed from
        // the current account; that path throws if the account info is null or the id is not
        // numeric.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            accountId = 0;
        } else {
            accountId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        }
        // Asks for up to 10 comments starting at the lastCommentId cursor.
        commentManager.queryComments(accountId, entityId, lastCommentId, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TradeComment comment = comments.get(position - 1);
    }

    @Override
    public void onStart(String requestName) {
    }

    @Override
    public void onResult(String requestName, Boolean success, String data, Object result) {
        // The loading state and the pull-to-refresh spinner are reset before any branch, so they
        // stop even when a branch returns early with a toast.
        statusView.setState(StateView.ViewState.STATE_NULL);
        listView.onRefreshComplete();
        if (requestName.equalsIgnoreCase("query_your_comments")) {
            if (!success) {
                showToastWithDuration(getString(R.string.load_trade_comments_failure), Toast.LENGTH_LONG);
                return;
            }

            TradeCommentListResponse resp = (TradeCommentListResponse) result;
            if (resp.isSuccess()) {
                firstPage = false;
                TradeComment title = new TradeComment();
                // The title row is added only when there are results, so an empty first section
                // leaves no heading. The loop inserts at i + 1 and relies on the title being at
                // index 0, which holds after a fresh start or a clear. For example, three results
                // give title at 0 and comments at 1, 2, 3.
                if (resp.tradeCommentsList.size() > 0){
                    title.commentContent = getString(R.string.my_comments_title);
                    title.commentType = "comment_title";
                    comments.add(title);
                }
                int i;
                for (i = 0; i < resp.tradeCommentsList.size(); i++) {
                    TradeComment comment = resp.tradeCommentsList.get(i);
                    comments.add(i + 1, comment);
                }
                myCommentsLoaded = true;

                // Chains straight into the first paged query; lastCommentId is still 0 here, so
                // that response adds its own section title after these rows.
                loadMyComments();
            } else {
                String message = getString(R.string.load_trade_comments_failure);
                showToastWithDuration(message + resp.error_message, Toast.LENGTH_LONG);
            }
        }

        if (requestName.equalsIgnoreCase("query_comments")) {
            if (!success) {
                String message = getString(R.string.load_trade_comments_failure);
                showToastWithDuration(message, Toast.LENGTH_LONG);
                return;
            }

            TradeCommentListResponse resp = (TradeCommentListResponse) result;
            if (resp.isSuccess()) {
                TradeComment title = new TradeComment();
                // The section title is added only for the first non-empty page. Example: a fresh
                // load returning ids 50 down to 41 adds the title, then ten rows, and leaves
                // lastCommentId at 41 for the next pull. An empty page leaves the cursor
                // unchanged, so the next pull sends the same request again.
                if(resp.tradeCommentsList.size() > 0 && lastCommentId == 0){
                    title.commentContent = getString(R.string.all_comments_title);
                    title.commentType = "comment_title";
                    comments.add(title);
                }
                for (int i = 0; i < resp.tradeCommentsList.size(); i++) {
                    TradeComment comment = resp.tradeCommentsList.get(i);
                    comments.add(comment);
                    lastCommentId = comment.commentID;
                }
            } else {
                String message = getString(R.string.load_trade_comments_failure);
                showToastWithDuration(message + resp.error_message, Toast.LENGTH_LONG);
            }
        }
        // Runs for both request names, and also when a server-side error was only reported by a
        // toast.
        adapter.notifyDataSetChanged();
        return;
    }

    @Override
    public void onFailure(String requestName, int code) {
        // Transport-level failure: stops both indicators and shows the HTTP code; the list and the
        // paging cursor are left as they were.
        statusView.setState(StateView.ViewState.STATE_NULL);
        listView.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    /**
     * Renders the shared comment list with three row layouts chosen from each row's commentType.
     */
    public class CommentAdapter extends BaseAdapter {
        private ArrayList<TradeComment> comments;

        public CommentAdapter(ArrayList<TradeComment> comments) {
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return comments != null ? comments.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return comments != null ? comments.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType can return (0, 1, 2), so
            // ListView recycles each layout only for rows of the same type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            TradeComment comment = comments.get(position);

            // Matching ignores case; any unknown or null type falls back to the title layout (0),
            // which shows only commentContent.
            if ("comment_title".equalsIgnoreCase(comment.commentType)) {
                return 0;
            } else if ("my_comments".equalsIgnoreCase(comment.commentType)) {
                return 1;
            } else if ("all_comments".equalsIgnoreCase(comment.commentType)) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TradeComment comment = comments.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case 0: {
                    TitleViewHolder holder = null;
                    // Because getItemViewType separates the layouts, a recycled convertView always
                    // came from the same case, so casting its tag to this holder matches.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.trade_comment_list_title, null);
                        holder = new TitleViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (TitleViewHolder) convertView.getTag();
                    }
                    holder.bind(comment);
                    break;
                }
                case 1: {
                    MyCommentViewHolder holder = null;
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.my_trade_comment_list_item, null);
                        holder = new MyCommentViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (MyCommentViewHolder) convertView.getTag();
                    }
                    holder.bind(comment);
                    break;
                }
                case 2: {
                    CommentViewHolder holder = null;
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.trade_comment_list_item, null);
                        holder = new CommentViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (CommentViewHolder) convertView.getTag();
                    }
                    holder.bind(comment);
                    break;
                }
            }
            return convertView;
        }
    }

    /**
     * Caches the title TextView of a section heading row.
     */
    class TitleViewHolder {
        TextView titleView;

        TitleViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.comment_list_title);
        }

        public void bind(TradeComment comment) {
            titleView.setText(comment.commentContent);
        }
    }

    /**
     * Caches the views of a row in the viewer's own comment layout: content, date, five stars and
     * useful count.
     */
    class MyCommentViewHolder {
        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        TextView usefulView;
        ImageView[] stars;

        MyCommentViewHolder(View view) {
            panel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
            contentView = (TextView) view.findViewById(R.id.last_comment_content);
            dateView = (TextView) view.findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view.findViewById(R.id.comment_useful);

            stars = new ImageView[5];
            stars[0] = (ImageView) panel.findViewById(R.id.star_1);
            stars[1] = (ImageView) panel.findViewById(R.id.star_2);
            stars[2] = (ImageView) panel.findViewById(R.id.star_3);
            stars[3] = (ImageView) panel.findViewById(R.id.star_4);
            stars[4] = (ImageView) panel.findViewById(R.id.star_5);
        }

        public void bind(TradeComment comment) {
            panel.setVisibility(View.VISIBLE);
            contentView.setText(comment.commentContent);
            String date = "";
            // A null or empty createDate shows no date; otherwise PrettyTime formats it as a
            // relative time.
            if (null != comment.createDate && !"".equals(comment.createDate)) {
                date = prettyTime.format(comment.createDate);
            }
            dateView.setText(date);
            int i = 0;
            // Fills stars up to commentStar. For example, a rating of 3 gives full, full, full,
            // empty, empty; ratings of 0 or below leave all five empty, and 5 or above fills all
            // five.
            for (; i < 5; i++) {
                if (i < comment.commentStar) {
                    stars[i].setImageResource(R.drawable.ic_star_full);
                } else {
                    stars[i].setImageResource(R.drawable.ic_star_empty);
                }
            }
            String usefulText = "";
            // A zero count shows blank text instead of "0".
            if (comment.usefulCount != 0) {
                usefulText = "" + comment.usefulCount;
            }
            usefulView.setText(usefulText);
        }
    }

    /**
     * Like MyCommentViewHolder, plus the author's avatar, name and medal icons, which open the
     * author's profile when tapped.
     */
    class CommentViewHolder {
        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        TextView usefulView;
        ImageView[] stars;

        ImageView avatarView;
        TextView userNameView;
        ImageView[] medalViews;

        CommentViewHolder(View view) {
            panel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
            contentView = (TextView) view.findViewById(R.id.last_comment_content);
            dateView = (TextView) view.findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view.findViewById(R.id.comment_useful);

            stars = new ImageView[5];
            stars[0] = (ImageView) panel.findViewById(R.id.star_1);
            stars[1] = (ImageView) panel.findViewById(R.id.star_2);
            stars[2] = (ImageView) panel.findViewById(R.id.star_3);
            stars[3] = (ImageView) panel.findViewById(R.id.star_4);
            stars[4] = (ImageView) panel.findViewById(R.id.star_5);

            avatarView = (ImageView) view.findViewById(R.id.last_comment_avatar_image);
            userNameView = (TextView) view.findViewById(R.id.last_comment_user_name);
            medalViews = new ImageView[5];
            medalViews[0] = (ImageView) view.findViewById(R.id.medal_1);
            medalViews[1] = (ImageView) view.findViewById(R.id.medal_2);
            medalViews[2] = (ImageView) view.findViewById(R.id.medal_3);
            medalViews[3] = (ImageView) view.findViewById(R.id.medal_4);
            medalViews[4] = (ImageView) view.findViewById(R.id.medal_5);

        }

        public void bind(final TradeComment comment) {
            panel.setVisibility(View.VISIBLE);

            userNameView.setText(comment.commentUserName);
            // show the first four medals, hide the last one
            for (int i = 0; i < 5; i++) {
                if (i < 4) {
                    medalViews[i].setVisibility(View.VISIBLE);
                } else {
                    medalViews[i].setVisibility(View.GONE);
                }
            }

            contentView.setText(comment.commentContent);
            String date = "";
            if (null != comment.createDate && !"".equals(comment.createDate)) {
                date = prettyTime.format(comment.createDate);
            }
            dateView.setText(date);
            int i = 0;
            for (; i < 5; i++) {
                if (i < comment.commentStar) {
                    stars[i].setImageResource(R.drawable.ic_star_full);
                } else {
                    stars[i].setImageResource(R.drawable.ic_star_empty);
                }
            }
            String usefulText = "";
            if (comment.usefulCount != 0) {
                usefulText = "" + comment.usefulCount;
            }
            usefulView.setText(usefulText);

            String url = ImageUrls.avatarUrl(comment.accountID);
            // The image is requested only for a non-empty URL; otherwise the recycled ImageView
            // keeps whatever it showed before.
            if (null != url && !"".equals(url)) {
                imageLoader.displayImage(url, avatarView, avatarOptions);
            }
            // Listeners are replaced on every bind so a recycled row opens the profile of the
            // comment it now shows. Integer.valueOf(...) is unboxed against the int accountID, so
            // the comparison is numeric, and tapping your own comment does nothing.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Integer.valueOf(AppState.getInstance().getAccountInfo().getAccountId()) != comment.accountID) {
                        Intent intent = new Intent(TradeCommentListActivity.this, CustomerProfileActivity.class);
                        intent.putExtra("account_id", comment.accountID);
                        intent.putExtra("member_query", false);
                        startActivity(intent);
                    }
                }
            });

            // Tapping the user name follows the same rule as tapping the avatar.
            userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Integer.valueOf(AppState.getInstance().getAccountInfo().getAccountId()) != comment.accountID) {
                        Intent intent = new Intent(TradeCommentListActivity.this, CustomerProfileActivity.class);
                        intent.putExtra("account_id", comment.accountID);
                        intent.putExtra("member_query", false);
                        startActivity(intent);
                    }
                }
            });
        }
    }
}
