/*
 * Shows the logged-in account's public message sessions as a list, one row per followed entity,
 * with its avatar, name, last message, relative time and an unread badge. loadSessions starts a
 * background task that reads the account's sessions from PublicMessageSessionStore and looks up
 * each session's entity in EntityStore, building two lists in the same order. The results are
 * installed on the main thread, and the adapter pairs row i of both lists. Local chat-event
 * broadcasts patch single rows in place, an event-bus message with tag 7 reloads everything,
 * onResume reloads when needsRefresh is set, and onPause cancels any running load.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import merchant.account.EntityDetail;
import merchant.account.AccountInfo;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.event.Tagged;
import merchant.messagelist.PublicMessageStats;
import merchant.session.AppState;
import merchant.session.EntityResponse;
import merchant.storage.EntityStore;
import merchant.storage.PublicMessageSessionStore;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * 公共消息会话列表
 */
public class PublicMessageSessionListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**entity 列表*/
    private ArrayList<EntityDetail> entities;
    /** 会话 列表*/
    private ArrayList<PublicMessageStats> sessions;
    private SessionAdapter adapter;
    private SessionEventReceiver receiver;

    /**
     * Starts true so the first onResume after login loads; the broadcast receiver sets it again
     * when an event arrives while the activity is not active. No code here resets it to false, so
     * every onResume while logged in triggers a load.
     */
    private boolean needsRefresh = true;
    private StateView stateView;
    private ListView listView;
    private ViewStub emptyStub;
    private Handler handler;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private AvatarManager avatarDownloader;
    /**
     * PrettyTime formats dates relative to now, for example "3 minutes ago", which is what the
     * rows show as the message time.
     */
    private PrettyTime timeFormatter = new PrettyTime();
    Context context;
    IntentFilter chatEventFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_entity_public_msg_session_form);

        avatarDownloader = new AvatarManager(getLifecycleTracker());
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources()
                        .getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();
        setupActionBar();
        setTitle("我的关注");
        context = this;
        // Created on the main thread in onCreate, so runnables posted from the broadcast receiver
        // change sessions and the adapter on the UI thread.
        handler = new Handler();
        receiver = new SessionEventReceiver();
        chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
        // Only broadcasts with this action reach the receiver; it stays registered until
        // onDestroy, so events can arrive while paused, which is why the receiver checks isActive.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, chatEventFilter);

        setTitle(getString(R.string.public_message_entity));
        initViews();

        // Paired with getGlobalConfig().unregister(this) in onDestroy.
        WNBaseApplication.getGlobalConfig().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading needs a logged-in account because loadSessions reads the account id from
        // AppState's account info.
        if (needsRefresh && AppState.getInstance().hasLogined()){
            loadSessions();
        }
    }

    private void initViews() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container_view);
        emptyStub = (ViewStub) findViewById(R.id.inflate_stub);
        // The stub is inflated once at start and then hidden; updateLists toggles its visibility
        // to show the empty state when no entities were loaded.
        emptyStub.inflate();
        emptyStub.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.entities_public_msg_sessions_list);
        stateView = new StateView(this, container);
    }

    /**
     * Shows the loading state and starts a new SessionLoadTask on the shared thread pool, passing
     * the account id as text; the loadTask field tracks the latest task so onPause can cancel it.
     */
    public void loadSessions() {
        stateView.setState(StateView.ViewState.STATE_LOADING);
        AccountInfo account = AppState.getInstance().getAccountInfo();
        loadTask = new SessionLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account.getAccountId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows and entities share indexes because the load task builds entities in session order,
        // so position selects the entity whose message list is opened.
        EntityDetail entity = entities.get(position);
        Intent intent = new Intent(this, PublicMessageListActivity.class);
        intent.putExtra("entity_id", entity.mEntityId);
        startActivity(intent);
    }

    SessionLoadTask loadTask;

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling makes doInBackground stop at its next isCancelled check and return null;
        // AsyncTask then calls onCancelled instead of onPostExecute, so a cancelled load never
        // updates the lists.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
        stateView.setState(StateView.ViewState.STATE_NULL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        WNBaseApplication.getGlobalConfig().unregister(this);
    }


    /**
     * Loads in the background and returns a two-element array: index 0 holds the entity details,
     * index 1 the session stats, in matching order.
     */
    private class SessionLoadTask extends AsyncTask<String, Void, ArrayList[]> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected ArrayList[] doInBackground(String... params) {
            // The account id arrives as text from loadSessions; a non-numeric id throws
            // NumberFormatException on the worker thread.
            int accountId = Integer.parseInt(params[0]);
            ArrayList<EntityDetail> entityList = new ArrayList<>();

            ArrayList<PublicMessageStats> statsList = PublicMessageSessionStore.getInstance().getSessionsByAccount(accountId);
            // With no sessions, both slots hold the same empty list, which leads updateLists to
            // show the empty view.
            if (statsList == null || statsList.size() <= 0) {
                Log.d("EntityPublicMessageSessionListActivity", "Load entity public message session was empty");
                return new ArrayList[]{entityList, entityList};
            }

            for (int i = 0; i < statsList.size(); i++) {
                // Checked once per session so a cancel from onPause stops the per-entity lookups
                // early; the null result is handled in finishLoading.
                if (isCancelled()) {
                    return null;
                }

                int id = statsList.get(i).entityId;
                // Each getEntity result is added as returned, so entityList.size() equals
                // statsList.size(); three stats with entity ids 4, 9 and 2 give entities for 4, 9
                // and 2 at indexes 0 to 2.
                entityList.add(EntityStore.getInstance().getEntity(id));
            }

            ArrayList[] lists = new ArrayList[]{entityList, statsList};

            Log.d("EntityPublicMessageSessionListActivity", "Load followed entity " + entityList.size());
            return lists;
        }


        @Override
        protected void onPostExecute(ArrayList[] result) {
            finishLoading(result);
        }

        /**
         * Runs on the main thread; it clears the loading state in every case and releases loadTask
         * before applying results, so a later onPause has nothing to cancel.
         */
        protected void finishLoading(ArrayList[] result) {
            super.onPostExecute(result);
            stateView.setState(StateView.ViewState.STATE_NULL);

            if (result == null) {
                loadTask = null;
                return;
            }

            Log.d("EntityPublicMessageSessionListActivity", "Load entities finish");
            loadTask = null;
            updateLists(result);
        }

        /**
         * The first result creates the adapter around the sessions list itself and wires item
         * clicks; later results refill that same list object in place, so the adapter, which holds
         * a reference to it, sees the change after notifyDataSetChanged.
         */
        private void updateLists(ArrayList[] lists) {
            entities = lists[0];

            if (sessions == null) {
                sessions = lists[1];
                adapter = new SessionAdapter(sessions);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(PublicMessageSessionListActivity.this);
            } else {
                sessions.clear();
                sessions.addAll(lists[1]);
                adapter.notifyDataSetChanged();
            }

            // The empty view follows the entity count, which matches the session count.
            if (entities.size() <= 0) {
                emptyStub.setVisibility(View.VISIBLE);
            } else {
                emptyStub.setVisibility(View.GONE);
            }

        }
    }

    /**
     * 会话Item Adapter
     */
    public class SessionAdapter extends BaseAdapter {
        /**
         * Holds the activity's sessions list itself, so changes made by updateLists and the
         * receiver show up here.
         */
        private ArrayList<PublicMessageStats> items;

        public SessionAdapter(ArrayList<PublicMessageStats> list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; no stable ids are derived from session rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            SessionViewHolder holder;

            // Rows are recycled: a new view gets a holder stored as its tag, and a reused view
            // gets its holder back, so bind must reset every field it shows.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.entity_public_message_session_item, null);
                holder = new SessionViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SessionViewHolder) view.getTag();
            }

            PublicMessageStats stats = items.get(position);
            // Reads entities by the same position, relying on the two lists being aligned.
            holder.bind(entities.get(position), stats);

            return view;
        }
    }

    /**
     * 会话 ViewHolder
     * 显示entity头像，名字，最近一条消息，以及最近一条消息时间
     */
    class SessionViewHolder implements HttpCallback {
        public ImageView avatarView;
        public TextView titleView;
        /**
         * Avatar address from the latest download result for the current bind; it is reset on
         * every bind.
         */
        private String avatarUrl;
        /**
         * Strong reference to the callback of the most recent bind; it keeps that callback
         * reachable while AvatarManager only gets a weak reference, and it marks which callback is
         * current.
         */
        private HttpCallback avatarRequest;
        public TextView lastMsgView,dateView;
        public ImageView badgeView;
        
        SessionViewHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.item_img);
            titleView = (TextView) view.findViewById(R.id.item_title);
            lastMsgView = (TextView) view.findViewById(R.id.last_msg_content);
            dateView = (TextView) view.findViewById(R.id.last_msg_date);
            badgeView = (ImageView) view.findViewById(R.id.badge_public_msg);
        }

        public void bind(EntityDetail entity, PublicMessageStats stats) {
            titleView.setText(entity.mEntityName);
            
            // The request tag must match the one checked in onResult. Each bind makes its own
            // request callback, held by the holder and passed weakly; a callback from an earlier
            // bind is ignored.
            avatarUrl = null;
            final HttpCallback request = new HttpCallback() {
                @Override
                public void onStart(String tag) {
                }

                @Override
                public void onResult(String tag, Boolean success, String message, Object data) {
                    if (avatarRequest == this) {
                        SessionViewHolder.this.onResult(tag, success, message, data);
                    }
                }

                @Override
                public void onFailure(String tag, int code) {
                }
            };
            avatarRequest = request;
            avatarDownloader.downloadAvatar("download_remote_avatar", entity.mEntityId, new WeakReference<HttpCallback>(request));
            lastMsgView.setText(stats.lastMsgContent);
            // The badge shows only when the session has new messages and the public-update flag is
            // 1, and then either the do-not-disturb flag is 0, or it is 2 and
            // DateTimeUtils.getDayOrNight does not report night. Every other combination hides it,
            // which also clears a badge left on a recycled row.
            if (stats.newMsgFlag > 0) {
                if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {
                    if (AppState.getInstance().getAccountInfo().getNewMsgPublicUpdateFlag() == 1) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }
                }else if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {
                    if (AppState.getInstance().getAccountInfo().getNewMsgPublicUpdateFlag() == 1) {
                        if (!"night".equalsIgnoreCase(DateTimeUtils.getDayOrNight())){
                            badgeView.setVisibility(View.VISIBLE);
                        } else {
                            badgeView.setVisibility(View.GONE);
                        }
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }

                }  else {
                    badgeView.setVisibility(View.GONE);
                }
            } else {
                badgeView.setVisibility(View.GONE);
            }
            // lastMsgTime is in seconds; multiplying by 1000L makes the product a long, so
            // 1,500,000,000 becomes 1,500,000,000,000 ms instead of overflowing an int.
            Date d = DateTimeUtils.toDate(stats.lastMsgTime * 1000L);
            String dateString = timeFormatter.format(d);
            dateView.setText(dateString);
        }


        @Override
        public void onStart(String tag) {

        }

        @Override
        public void onResult(String tag, Boolean success, String message, Object data) {
            // Only avatar download results are handled, and the tag comparison ignores case.
            if (tag.equalsIgnoreCase("download_remote_avatar")) {
                if (success) {
                    if (data instanceof EntityResponse){
                        EntityResponse response = (EntityResponse) data;
                        avatarUrl = response.entity_avatar;
                    }else {
                        // A plain string result has its first character and last two characters
                        // dropped and all backslashes removed; for a 10-character result, the
                        // characters at indexes 1 through 7 are kept before the replace.
                        avatarUrl = (String) data;
                        avatarUrl = avatarUrl.substring(1, avatarUrl.length() - 2).replace("\\", "");
                    }

                }
                // The image load runs even on failure, using the avatarUrl of the current bind,
                // which is null when the download failed.
                imageLoader.displayImage(avatarUrl, avatarView, displayOptions);
            }
        }

        @Override
        public void onFailure(String tag, int code) {

        }
    }

    private class SessionEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!intent.getAction().equals("wn.weneber.chat_event_action")) {
                return;
            }

            String chatEvent = intent.getStringExtra("chat_event_name");
            if (chatEvent == null) {
                return;
            }

            // Both the new-message and the count-cleared events refresh a single row. While
            // inactive, the change is deferred, and needsRefresh makes the next onResume reload
            // everything instead.
            if (chatEvent.equals("public_msg_new_message_get") || chatEvent.equals("public_msg_new_message_count_clear")) {
                if (!isActive()) {
                    needsRefresh = true;
                    return;
                }

                // A missing extra yields 0, which then matches only a session whose rowId is 0.
                final int sessionId = intent.getIntExtra("entity_public_message_session_id", 0);
                // Posted to the main-thread handler so the list and adapter are changed on the UI
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // sessions stays null until the first load finishes, so events before then
                        // are dropped.
                        if (sessions == null) {
                            return;
                        }

                        for (int i = 0; i < sessions.size(); i++) {
                            if (sessions.get(i).rowId == sessionId) {
                                // Re-reads the session from the store on the UI thread; only the
                                // first row with a matching rowId is replaced, and its entity
                                // entry is left unchanged.
                                PublicMessageStats stats = PublicMessageSessionStore.getInstance().getSession(sessionId);

                                sessions.set(i, stats);

                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
            }

        }
    }
    
    /**
     * Otto subscriber, receiving events while the activity is registered with the global bus
     * between onCreate and onDestroy; a tag of 7 reloads the whole list.
     */
    @com.squareup.otto.Subscribe
    public void dataChange(Tagged tagged){
        if (tagged.getTag() == 7){
            loadSessions();
        }
    }
}
