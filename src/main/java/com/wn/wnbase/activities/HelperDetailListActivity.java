package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HelperMessageNotifier;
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
import merchant.chat.ChatSession;
import merchant.common.StateView;
import merchant.help.AnswerInfo;
import merchant.help.HelpAnswersResponse;
import merchant.help.HelpDetailResponse;
import merchant.help.HelpInfo;
import merchant.help.HelperMessage;
import merchant.chat.holder.AnswerHolder;
import merchant.chat.holder.HelpPostItem;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.session.BaseResponse;
import merchant.storage.HelperMessageStore;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Shows one help post with its answers below it. List row 0 is always the post and rows 1 to n are
 * the loaded answers, so every index conversion in this class shifts by one.
 */
public class HelperDetailListActivity
        extends BaseActivity
        implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener,
        AnswerHolder.OnAnswerActionListener, HelpPostItem.OnActionListener {

    public PullToRefreshListView refreshListView;

    private StateView stateView;

    private HelperAnswerAdapter adapter;

    private HelperManager helperManager;

    private ImageLoader imageLoader;

    private DisplayImageOptions avatarOptions;

    private DisplayImageOptions placeholderOptions;

    private ChatEventReceiver chatReceiver;

    private IntentFilter chatFilter;

    private Handler handler;

    /**
     * Kept through getPersistence(), so the post and the answers already loaded survive
     * recreation. onCreate reads the intent extras only on a fresh start.
     */
    private static class HelperDetailState extends PersistenceState {

        protected HelpInfo mHelper;
        /**
         * Holds the status asked for in a close or delete request. It is copied into mHelper only
         * when the server confirms, so the post never shows a status that failed.
         */
        protected int mHelperStatus;
        /**
         * Row to scroll to after answers load. loadAnswers resets it to 0, so each load returns to
         * the top.
         */
        private int mCurrentIndex;
        private ArrayList<AnswerInfo> mHelperAnswers;

        protected int mHelperID;

        /**
         * Answer waiting for an assign or reward reply. It is set before the request and reset to
         * 0 after success; 0 means nothing is pending.
         */
        private int mCurrentAnswerID;
    }

    private PrettyTime prettyTime = new PrettyTime();

    public HelperDetailState getDetailState() {
        return (HelperDetailState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new HelperDetailState();
    }

    /**
     * Updates unread counts only on answer rows that are on screen. getChildAt returns null for
     * rows outside the visible window, and those rows are skipped.
     */
    private void refreshUnreadBadges() {
        ArrayList<AnswerInfo> helperAllAnswers = getDetailState().mHelperAnswers;
        if (helperAllAnswers == null) return;
        if (refreshListView == null) return;
        ListView listView = refreshListView.getRefreshableView();
        for (int i = 0; i < helperAllAnswers.size(); i++) {
            AnswerInfo info = helperAllAnswers.get(i);
            // The first list row is the help itself, answers start at row 1
            View itemView = listView.getChildAt(1 + i - listView.getFirstVisiblePosition());
            if (itemView != null) {
                View badgeView = itemView.findViewById(R.id.chat_badge);
                if (badgeView != null) {
                    TextView badge = (TextView) badgeView;
                    // Get chat session
                    AccountInfo selfAccountInfo = AppState.getInstance().getAccountInfo();
                    ChatSession chatSession = XMPPChatManager.getInstance().getSession(
                            NumberUtil.toInt(selfAccountInfo.getAccountId()),
                            info.answerAccountID,
                            info.entityID);
                    // With no session, or no new messages, the badge is hidden with INVISIBLE
                    // rather than GONE, so the row layout does not shift.
                    if (chatSession != null) {
                        if (chatSession.mSessionNewMsgCount > 0) {
                            badge.setText("" + chatSession.mSessionNewMsgCount);
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            badge.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        badge.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_detail_list);
        setupActionBarForBack(true);
        if (AppState.getInstance().isAssignWorkNow) {
            setTitle(getString(R.string.assign_work));
        } else {
            setTitle(getString(R.string.acquire_work));
        }
        Intent intent = getIntent();
        // The screen needs either a full post or its ID. Without either there is nothing to show,
        // so it closes at once.
        if (!intent.hasExtra("helper") && !intent.hasExtra("helper_id")) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            // When both extras are present, helper_id wins and the post is fetched from the
            // server.
            if (intent.hasExtra("helper_id")) {
                getDetailState().mHelperID = intent.getIntExtra("helper_id", 0);
            } else {
                getDetailState().mHelper = (HelpInfo) intent.getSerializableExtra("helper");
            }
            getDetailState().mHelperAnswers = new ArrayList<AnswerInfo>();
        }
        refreshListView = (PullToRefreshListView) findViewById(R.id.helper_list);
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Set transcript mode
        ListView listView = refreshListView.getRefreshableView();
        // New rows appended at the end pull the list down with them.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        refreshListView.setOnRefreshListener(this);
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container_view));
        adapter = new HelperAnswerAdapter(this);
        refreshListView.setAdapter(adapter);
        // Prepare ImageLoader
        imageLoader = ImageLoader.getInstance();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        placeholderOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        helperManager = new HelperManager(getLifecycleTracker());
        if (intent.hasExtra("page_flag") && "myhelper".equals(intent.getStringExtra("page_flag"))) {
            int unreadHelpID = getDetailState().mHelper != null ? Integer.parseInt(getDetailState().mHelper.helpID) : getDetailState().mHelperID;
            HelperMessage unreadHelperMessage = HelperMessageStore.getInstance().getUnreadHelperMessage(unreadHelpID);
            if (unreadHelperMessage != null) {
                HelperMessageNotifier.getInstance().onNewHelperMessage(unreadHelperMessage);
            }
        }
        // A post passed in the intent can load answers straight away. A bare ID first needs the
        // post, and the QUERY_ACTION result then calls loadAnswers.
        if (getDetailState().mHelper != null) {
            loadAnswers();
        } else {
            requestHelperDetail();
        }
        // Handler to update ui
        handler = new Handler();
    }

    private void requestHelperDetail() {
        helperManager.queryHelp("" + getDetailState().mHelperID, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String action) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean can_continue, String msg, Object data) {
        // Every result ends the loading state first, whatever the action and outcome.
        stateView.setState(StateView.ViewState.STATE_NULL);

        if (action.equalsIgnoreCase(HelperManager.ALL_ANSWER_ACTION)) {

            if (can_continue) {
                HelpAnswersResponse answersResponse = (HelpAnswersResponse) data;
                if (answersResponse == null) return;
                // Appends rather than replaces. loadAnswers asks for answers starting at the
                // current list size, so each page continues after the ones already loaded.
                getDetailState().mHelperAnswers.addAll(Arrays.asList(answersResponse.answers));
                // Try to notify the list view to show new answers
                adapter.notifyDataSetChanged();
                // Setting the adapter again rebuilds all rows, including the header, whose buttons
                // are chosen only when its view is inflated.
                refreshListView.setAdapter(adapter);
                // Scroll to position
                refreshListView.scrollToPosition(getDetailState().mCurrentIndex);
            } else {
                showToast(msg);
            }
            // Runs on success and failure alike so the pull spinner always stops. onFailure does
            // the same for network errors.
            refreshListView.onRefreshComplete();

        } else if (action.equalsIgnoreCase(HelperManager.QUERY_ACTION)) {
            if (can_continue) {
                getDetailState().mHelper = ((HelpDetailResponse) data).help;
                loadAnswers();
            } else {
                showToast(msg);
            }

        } else if (action.equalsIgnoreCase(HelperManager.CREATE_ANSWER_ACTION)) {
            if (can_continue) {
                BaseResponse resp = (BaseResponse) data;
                // Marked locally so the post shows as taken without refetching. The AppState flags
                // tell other screens to reload their lists.
                getDetailState().mHelper.helpHasGrabbed = "1";
                adapter.notifyDataSetChanged();
                refreshListView.setAdapter(adapter);
                refreshListView.scrollToPosition(getDetailState().mCurrentIndex);
                AppState.getInstance().mNeedRefreshHelpers = true;
                AppState.getInstance().refreshAnswerMap = true;
            } else {
                showToast(msg);
            }

        } else if (action.equalsIgnoreCase("update_helper_status")) {
            if (can_continue) {
                getDetailState().mHelper.helpStatus = getDetailState().mHelperStatus;
                adapter.notifyDataSetChanged();

            } else {
                showToast(msg);
            }
        } else if (action.equalsIgnoreCase(HelperManager.ACCEPT_ACTION)) {
            if (can_continue) {
                // A result with no answer pending is ignored.
                if (getDetailState().mCurrentAnswerID > 0) {
                    // Only the first answer with the matching ID is marked accepted.
                    for(int i=0; i<getDetailState().mHelperAnswers.size(); i++) {
                        AnswerInfo answer = getDetailState().mHelperAnswers.get(i);
                        if (answer.answerID == getDetailState().mCurrentAnswerID) {
                            answer.answerIsAccept = 1;
                            break;
                        }
                    }
                    // Status 2 means assigned. getView shows post buttons only while the status is
                    // below 2.
                    getDetailState().mHelper.helpStatus = 2;
                    getDetailState().mCurrentAnswerID = 0;
                    AppState.getInstance().mNeedRefreshHelpers = true;
                    AppState.getInstance().refreshAnswerMap = true;

                    adapter.notifyDataSetChanged();
                    // Show feedback
                    showAcceptedDialog();
                }
            } else {
                showToast(msg);
            }
        } else if (action.equalsIgnoreCase(HelperManager.REWARD_ACTION)) {
            if (can_continue) {
                // Status 3 means completed and paid.
                getDetailState().mHelper.helpStatus = 3;
                getDetailState().mCurrentAnswerID = 0;
                AppState.getInstance().mNeedRefreshHelpers = true;
                AppState.getInstance().refreshAnswerMap = true;
                adapter.notifyDataSetChanged();
                showCompletedDialog();
            } else {
                BaseResponse resp = (BaseResponse) data;
                // A balance shortfall gets the recharge dialog. Other failures show a toast only
                // when a message exists.
                if (resp.getCode().equalsIgnoreCase("insufficient_balance")) {
                    showRechargeDialog();
                } else if (msg != null) {
                    showToast(msg);
                }
            }
        }
    }

    private void showAcceptedDialog() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView tv = (TextView) dialog.findViewById(R.id.text_title);
        tv.setText("温馨提示");
        tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText("已指派该用户去完成活，活完成后请点击\"完成并支付赏金\"按钮");
        TextView btn = (TextView) dialog.findViewById(R.id.button1);
        btn.setVisibility(View.GONE);
        btn = (TextView) dialog.findViewById(R.id.button2);
        btn.setText(getString(R.string.confirm));
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void showRechargeDialog() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView tv = (TextView) dialog.findViewById(R.id.text_title);
        tv.setText("账户余额不足");
        tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText("账户余额不足,请点击充值进行充值.");
        TextView btn = (TextView) dialog.findViewById(R.id.button1);
        btn.setText(getString(R.string.cancel));
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        btn = (TextView) dialog.findViewById(R.id.button2);
        btn.setText("充值");
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void showCompletedDialog() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView tv = (TextView) dialog.findViewById(R.id.text_title);
        tv.setText("活已完成");
        tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText("你派出的活已完成,派发赏金的通知已发给抢活的用户.");
        TextView btn = (TextView) dialog.findViewById(R.id.button1);
        btn.setVisibility(View.GONE);
        btn.setText("取消");
        btn = (TextView) dialog.findViewById(R.id.button2);
        btn.setText("确认");
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onFailure(String action, int code) {
        Log.e("HelperDetailListActivity", getString(R.string.server_error) + ", " + action + "  code:" + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        if (action.equalsIgnoreCase(HelperManager.ALL_ANSWER_ACTION)) {
            refreshListView.onRefreshComplete();
        }
    }

    public class HelperAnswerAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public HelperAnswerAdapter(Context ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Empty until the post is known; afterwards it is the post plus one row per answer.
            return getDetailState().mHelper == null ? 0 : getDetailState().mHelperAnswers.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? getDetailState().mHelper : getDetailState().mHelperAnswers.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions, so they change when rows are added.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            View convertView = view;
            AnswerHolder holder = null;
            HelpPostItem postItem = null;

            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = inflater.inflate(R.layout.work_item_layout, null);
                    // Button visibility is decided only when the header view is inflated. A
                    // recycled header keeps the choice made then.
                    if (UserAccountManager.isAccountAndOptionalEntity(getDetailState().mHelper.accountID,
                            getDetailState().mHelper.entityID)) {
                        // For the case of work created by yourself, you can not show buttons
                        postItem = new HelpPostItem(HelperDetailListActivity.this, true, false, convertView, avatarOptions, placeholderOptions, HelperDetailListActivity.this);
                    } else {
                        // Other users get action buttons only while the post is not yet assigned
                        // and they have not answered it yet.
                        postItem = new HelpPostItem(HelperDetailListActivity.this, true, getDetailState().mHelper.helpStatus < 2 && !hasOwnAnswer(), convertView, avatarOptions, placeholderOptions, HelperDetailListActivity.this);
                    }
                    convertView.setTag(postItem);
                } else {
                    convertView = inflater.inflate(R.layout.helper_reply_item_layout, null);
                    holder = new AnswerHolder(HelperDetailListActivity.this, convertView, avatarOptions, placeholderOptions, HelperDetailListActivity.this);
                    convertView.setTag(holder);
                }
            } else {
                if (getItemViewType(position) == 0)
                    postItem = (HelpPostItem) convertView.getTag();
                else
                    holder = (AnswerHolder) convertView.getTag();
            }

            if (getItemViewType(position) == 0) {
                if (postItem != null)
                    postItem.bind(helperManager, getDetailState().mHelper, position, false);

            } else {
                if (holder != null) {
                    AnswerInfo answer = getDetailState().mHelperAnswers.get(position - 1);
                    // The flag tells the answer row whether the viewer owns the post.
                    holder.bind(answer, getDetailState().mHelper, HelperManager.isOwnerOfAnswer(getDetailState().mHelper), position);
                }
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }


    /**
     * Checks only answers already loaded, so an own answer on a page not yet fetched is not found.
     */
    private boolean hasOwnAnswer() {
        if (getDetailState().mHelperAnswers != null) {
            for (int i = 0; i < getDetailState().mHelperAnswers.size(); i++) {
                AnswerInfo answer = getDetailState().mHelperAnswers.get(i);
                if (UserAccountManager.isAccountAndOptionalEntity(answer.answerAccountID, answer.entityID)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshBase view) {
        // Ignores the pull while a request is still loading.
        if (stateView.getState() != StateView.ViewState.STATE_LOADING) {
            loadAnswers();
        }
    }

    protected void loadAnswers() {
        getDetailState().mCurrentIndex = 0;
        // The offset is the number of answers already held. For example, with 20 loaded, the
        // request starts at 20.
        helperManager.searchAllAnswer(
                getDetailState().mHelper.helpID,
                getDetailState().mHelperAnswers.size(),
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onAnswerAction(String action, AnswerInfo answer, int position) {
        if (action.equals("chat")) {
            AccountInfo selfInfo = AppState.getInstance().getAccountInfo();
            if (selfInfo == null) {
                // Return for lacking of self account info
                return;
            }
            XMPPChatManager chatManager = XMPPChatManager.getInstance();
            chatManager.enableAutoConnect(
                    Integer.parseInt(selfInfo.getAccountId()),
                    answer.answerAccountID,
                    answer.entityID);
            // Go to chat activity
            Intent intent = new Intent(this, ChattingActivity.class);
            intent.putExtra("local_account_id",
                    Integer.parseInt(selfInfo.getAccountId()));
            intent.putExtra("remote_account_id",
                    answer.answerAccountID);
            intent.putExtra("entity_id",
                    answer.entityID);
            // Entity ID 0 means the answer came from a personal account, so the user name is shown
            // instead of an entity name.
            if(answer.entityID==0)
                intent.putExtra("remote_name",
                        answer.answerUserName);
            else
                intent.putExtra("remote_name",
                        answer.entityName);
            startActivityForResult(intent, 4002);
            // This screen closes right after starting the chat.
            finish();
        } else if (action.equals("finish")) {
            // Stored before the request so the REWARD_ACTION result can clear it.
            getDetailState().mCurrentAnswerID = answer.answerID;
            helperManager.rewardHelp(answer.answerID, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (action.equals("assign")) {
            // Stored before the request so the ACCEPT_ACTION result knows which answer to mark
            // accepted.
            getDetailState().mCurrentAnswerID = answer.answerID;
            helperManager.acceptHelp(answer.answerID, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (action.equals("profile")) {
            if (UserAccountManager.isAccountAndEntity(answer.answerAccountID, answer.entityID)) {
                // If it is oneself, then return
                return;
            }
            // Entity ID 0 opens the personal profile; otherwise the entity page opens.
            if (answer.entityID == 0) {
                Intent intent = new Intent(HelperDetailListActivity.this, CustomerProfileActivity.class);
                intent.putExtra("account_id", answer.answerAccountID);
                intent.putExtra("member_query", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, EntityActivity.class);
                intent.putExtra("entity_id", answer.entityID);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4002 is shared by the answer chat and the reply screen. RESULT_OK means the
        // post was answered, so it is marked taken and newer answers are fetched.
        if (requestCode == 4002 && resultCode == RESULT_OK) {
            // Set flag to update answer state
            getDetailState().mHelper.helpHasGrabbed = "1";
            AppState.getInstance().mNeedRefreshHelpers = true;
            AppState.getInstance().refreshAnswerMap = true;
            loadAnswers();
        }
    }

    @Override
    public void onAction(String action, HelpInfo helper, int position) {
        // Close and delete only record the wanted status here. It is applied in onResult under
        // update_helper_status.
        if (action.equals("close")) {
            if (stateView.getState() != StateView.ViewState.STATE_LOADING) {
                getDetailState().mHelperStatus = HelpInfo.HELP_STATUS_CLOSED;
                helperManager.updateHelperStatus(helper.helpID, HelpInfo.HELP_STATUS_CLOSED, new WeakReference<HttpDataManager.HttpCallback>(this));
            }

        } else if (action.equals("delete")) {
            if (stateView.getState() != StateView.ViewState.STATE_LOADING) {
                getDetailState().mHelperStatus = HelpInfo.HELP_STATUS_DELETED;
                helperManager.updateHelperStatus(helper.helpID, HelpInfo.HELP_STATUS_DELETED, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else if (action.equals("reply")) {
            String helpID = helper.helpID;

            //实现跳到HelpAndAnswer页面的功能
            Intent intent = new Intent(HelperDetailListActivity.this, HelpAndAnswerActivity.class);
            intent.putExtra("HELP_ID_KEY", helpID);
            startActivityForResult(intent, 4002);
        } else if (action.equals("chat")) {
            AccountInfo selfInfo = AppState.getInstance().getAccountInfo();
            if (selfInfo == null) {
                // Return for lacking of self account info
                return;
            }
            // 0 stands for no entity, matching entity ID 0 on posts from personal accounts.
            int selfEntityID = 0;
            if (AppState.getInstance().getEntity() != null) {
                selfEntityID = AppState.getInstance().getEntity().getEntity_id();
            }
            // Chat is refused only when both the account and the entity match the post's author.
            if (Integer.parseInt(selfInfo.getAccountId()) == helper.accountID
                    && selfEntityID == helper.entityID) {
                // When entity or user is owned by yourself, you can't initiate
                // chatting.
                return;
            }
            XMPPChatManager chatManager = XMPPChatManager.getInstance();
            chatManager.enableAutoConnect(
                    Integer.parseInt(selfInfo.getAccountId()),
                    helper.accountID,
                    helper.entityID);
            // Go to chat activity
            Intent intent = new Intent(this, ChattingActivity.class);
            intent.putExtra("local_account_id",
                    Integer.parseInt(selfInfo.getAccountId()));
            intent.putExtra("remote_account_id",
                    helper.accountID);
            intent.putExtra("entity_id",
                    helper.entityID);
            if(helper.entityID==0) {
                intent.putExtra("remote_name",
                        helper.userName);
            } else {
                intent.putExtra("remote_name",
                        helper.entityName);
            }
            // Request code 4003 has no branch in onActivityResult, so returning from this chat
            // changes nothing here.
            startActivityForResult(intent, 4003);
        } else if (action.equals("profile")) {
            if (UserAccountManager.isAccountAndEntity(helper.accountID, helper.entityID)) {
                // If it is oneself, then return
                return;
            }
            if (helper.entityID == 0) {
                Intent intent = new Intent(HelperDetailListActivity.this, CustomerProfileActivity.class);
                intent.putExtra("account_id", helper.accountID);
                intent.putExtra("member_query", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, EntityActivity.class);
                intent.putExtra("entity_id", helper.entityID);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chat receiver is registered only for a logged-in user. A null chatReceiver means
        // none is registered.
        if (AppState.getInstance().hasLogined() && chatReceiver == null) {
            // Register receiver for chat events.
            chatReceiver = new ChatEventReceiver();
            chatFilter = new IntentFilter("wn.weneber.chat_event_action");
            LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, chatFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister chat events receiver
        if (chatReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
            // Cleared so a later onStop does not unregister it twice.
            chatReceiver = null;
        }
    }

    private class ChatEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("wn.weneber.chat_event_action")) {
                String action = intent.getStringExtra("chat_event_name");
                if (action == null) {
                    return;
                }
                // chatActive events are received but change nothing.
                if (action.equals("chatActive")) {

                } else if (action.equals("newMessageGot")) {
                    // Posted to the handler, which runs the badge refresh as a later main-thread
                    // task rather than inside onReceive.
                    handler.post(
                            new Runnable() {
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
