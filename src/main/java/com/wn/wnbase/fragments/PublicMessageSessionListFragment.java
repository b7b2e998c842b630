/*
 * Shows the logged-in account's public-message sessions, one row per session, next to the entity
 * each session belongs to. An AsyncTask reads the sessions and looks up each entity off the main
 * thread. It returns two index-aligned lists, entities first and sessions second. The adapter, the
 * row click and the empty view all rely on that index pairing. Loading starts from onResume while
 * needsReload is set, from a Tagged bus event, or from outside through loadSessions. A local
 * broadcast receiver refreshes one row in place when a matching chat event arrives, or sets
 * needsReload if the fragment is detached.
 */
package com.wn.wnbase.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.PublicMessageListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import merchant.account.AccountInfo;
import merchant.account.EntityDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.otto.Subscribe;
import merchant.common.StateView;
import merchant.event.Tagged;
import merchant.messagelist.PublicMessageStats;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.session.EntityResponse;
import merchant.storage.EntityStore;
import merchant.storage.PublicMessageSessionStore;

import org.ocpsoft.prettytime.PrettyTime;

public class PublicMessageSessionListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {

    private ViewStub emptyStub;
    private ListView sessionList;

    private StateView stateView;
    /**
     * Starts true so the first onResume after login loads the list; the chat receiver sets it
     * again when events arrive while detached.
     */
    private boolean needsReload = true;
    /**
     * Index-aligned with sessions: the entity at position i belongs to the session at position i,
     * and may be null when the entity store has no match.
     */
    private ArrayList<EntityDetail> followedEntities;
    /**
     * Null until the first load completes; after that the same list object is refilled in place,
     * because the adapter holds this exact reference.
     */
    private ArrayList<PublicMessageStats> sessions;
    private SessionAdapter sessionAdapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private AvatarManager avatarLoader;
    private ChatEventReceiver chatEventReceiver;
    /**
     * Created in onCreate on the main thread, so the receiver's posted row updates run on the UI
     * thread where sessions and the adapter are touched.
     */
    private Handler handler;

    IntentFilter chatEventFilter;
    private PrettyTime prettyTime = new PrettyTime();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();

        // Rounded-corner avatars with a fallback drawable for both a null URI and a failed load;
        // bind relies on the null-URI case to blank a recycled row.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        avatarLoader = new AvatarManager(getLifecycleHelper());

        handler = new Handler();
        chatEventReceiver = new ChatEventReceiver();
        chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
        // Registered here and unregistered in onDestroy rather than in onResume/onPause, so events
        // still arrive while paused and can set needsReload.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatEventReceiver, chatEventFilter);
        // Paired with unregister(this) in onDestroy.
        WNBaseApplication.getGlobalConfig().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.page_entity_public_msg_session_form, container, false);
        initViews(contentView);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a login there is no account id to query, so loading waits until a later resume
        // or bus event.
        if (needsReload && AppState.getInstance().hasLogined()) {
            loadSessions();
        }
    }

    private void initViews(View view) {
        RelativeLayout contentView = (RelativeLayout) view.findViewById(R.id.container_view);

        emptyStub = (ViewStub) view.findViewById(R.id.inflate_stub);
        // The stub is inflated once up front and hidden; applySessions toggles it after each load
        // depending on whether any entity came back.
        emptyStub.inflate();
        emptyStub.setVisibility(View.GONE);

        sessionList = (ListView) view.findViewById(R.id.entities_public_msg_sessions_list);
        // The fragment can outlive its view, so a recreated view reattaches the adapter from an
        // earlier load instead of waiting for a reload.
        if (sessionAdapter != null) {
            sessionList.setAdapter(sessionAdapter);
            sessionList.setOnItemClickListener(this);
        }

        stateView = new StateView(getActivity(), contentView);
    }

    /**
     * Holds the running task so onPause can cancel it; the task clears it itself when it finishes.
     */
    SessionLoadTask loadTask;

    public void loadSessions() {
        stateView.setState(StateView.ViewState.STATE_LOADING);

        AccountInfo account = AppState.getInstance().getAccountInfo();
        loadTask = new SessionLoadTask();
        // The account id is passed as a string and parsed back to an int inside the task; the
        // thread pool lets this load run alongside other AsyncTasks instead of queuing behind
        // them.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account.getAccountId());

    }

    private class SessionLoadTask extends AsyncTask<String, Void, ArrayList[]> {

        @Override
        protected void onPreExecute() {
            // execute before doInBackground()
        }

        @Override
        protected ArrayList[] doInBackground(String... params) {
            ArrayList[] result = loadSessionsInBackground(params);

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // execute when call publishProgress()
        }

        @Override
        protected void onPostExecute(ArrayList[] result) {
            // execute after doInBackground(), result is the return value
            onSessionsLoaded(result);
        }

        protected ArrayList[] loadSessionsInBackground(String... params) {

            // Integer.parseInt throws on a non-numeric id, which would fail the background task.
            int accountIntID = Integer.parseInt(params[0]);

            ArrayList[] result = null;
            ArrayList<EntityDetail> entities = new ArrayList<EntityDetail>();

            ArrayList<PublicMessageStats> sessions = PublicMessageSessionStore.getInstance().getSessionsByAccount(accountIntID);
            if(sessions!=null&&sessions.size()>0){
                for (int i = 0; i < sessions.size(); i++) {

                    // Checked once per session, so cancelling from onPause stops the entity
                    // lookups early and yields null.
                    if (isCancelled()) {
                        return null;
                    }
                    int entityId = sessions.get(i).entityId;
                    // One lookup per session in the same order, so entities.get(i) pairs with
                    // sessions.get(i); for example, three sessions give three entities.
                    EntityDetail entity=EntityStore.getInstance().getEntity(entityId);
                    entities.add(entity);
                }
                result = new ArrayList[]{entities, sessions};
                Log.d("EntityPublicMessageSessionListActivity", "Load followed entity " + entities.size());
                return  result;
            }else{
                Log.d("EntityPublicMessageSessionListActivity", "Load entity public message session was empty");
                // With no sessions, both slots get the same empty list, so the UI shows the empty
                // view and an adapter with zero rows.
                result = new ArrayList[]{entities, entities};
                return  result;
            }

        }

        protected void onSessionsLoaded(ArrayList[] result) {
            super.onPostExecute(result);

            // Clears the loading indicator whether or not a result arrived.
            stateView.setState(StateView.ViewState.STATE_NULL);

            // Null comes only from the cancellation check in the background loop.
            if (result == null) {
                loadTask = null;
                return;
            }

            Log.d("EntityPublicMessageSessionListActivity", "Load entities finish");

            loadTask = null;

            applySessions(result);
        }

        private void applySessions(ArrayList[] results) {

            // Replaced on every load; the adapter reads this field on each getView, so it always
            // sees the newest entities.
            followedEntities = results[0];

            // The first load builds the adapter around the returned list. Later loads copy into
            // that list and notify, so the ListView keeps the same adapter.
            if (sessions == null) {
                sessions = results[1];
                sessionAdapter = new SessionAdapter(sessions);
                sessionList.setAdapter(sessionAdapter);
                sessionList.setOnItemClickListener(PublicMessageSessionListFragment.this);
            } else {
                sessions.clear();
                sessions.addAll(results[1]);
                sessionAdapter.notifyDataSetChanged();
            }

            // The entity count always equals the session count, so this shows the empty view
            // exactly when there are no sessions.
            if (followedEntities.size() <= 0) {
                emptyStub.setVisibility(View.VISIBLE);
            } else {
                emptyStub.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position indexes the entity list, which is aligned with the adapter's sessions.
        EntityDetail entity = followedEntities.get(position);
        Intent intent = new Intent(getActivity(),
                PublicMessageListActivity.class);
        intent.putExtra("entity_id",
                entity.mEntityId);
        startActivity(intent);
    }

    /**
     * Caches one row's views in the row's tag. It also receives avatar download results, forwarded
     * from the callback created in bind.
     */
    class SessionViewHolder implements HttpDataManager.HttpCallback {

        public TextView titleView;
        public ImageView avatarView;
        public ImageView badgeView;
        public TextView lastMessageView;
        public TextView dateView;
        public String avatarUrl;
        /**
         * The only strong reference to the current download callback, since downloadAvatar gets it
         * through a WeakReference. Replacing it on rebind lets the old one be collected and
         * ignored.
         */
        private HttpDataManager.HttpCallback avatarCallback;

        SessionViewHolder(View view) {

            avatarView = (ImageView) view.findViewById(
                    R.id.item_img);
            titleView = (TextView) view.findViewById(
                    R.id.item_title);
            lastMessageView = (TextView) view.findViewById(
                    R.id.last_msg_content);
            dateView = (TextView) view.findViewById(
                    R.id.last_msg_date);
            badgeView = (ImageView) view.findViewById(
                    R.id.badge_public_msg);
        }

        /**
         * Called for every fresh or recycled row. The title, avatar, badge, message and date are
         * all reset here so nothing from a previously bound session remains.
         */
        public void bind(EntityDetail entity, PublicMessageStats session) {

            titleView.setText(entity != null ? entity.mEntityName : "");
            // Clears the recycled row's avatar at once, showing the empty-URI drawable until the
            // new download reports back.
            avatarUrl = null;
            imageLoader.displayImage(null, avatarView, avatarOptions);
            avatarCallback = null;
            if (entity != null) {
                avatarCallback = new HttpDataManager.HttpCallback() {
                    @Override
                    public void onStart(String tag) {
                    }

                    @Override
                    public void onResult(String id, Boolean success,
                                         String errorMessage, Object result) {
                        // Only the download for the currently bound entity updates the row.
                        if (avatarCallback == this) {
                            SessionViewHolder.this.onResult(id, success, errorMessage, result);
                        }
                    }

                    @Override
                    public void onFailure(String id, int code) {
                    }
                };
                // A null entity skips the download, so the row keeps the placeholder and an empty
                // title.
                avatarLoader.downloadAvatar("download_remote_avatar", entity.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(avatarCallback));
            }
            lastMessageView.setText(session.lastMsgContent);

            // set badge view, depending on the do-not-disturb and public update settings
            if (session.newMsgFlag > 0) {
                // The badge shows only when the session has new messages and the public-update
                // flag is 1. The do-not-disturb flag must also be 0, or be 2 outside night. For
                // example, newMsgFlag 3 with flags 2 and 1 hides the badge at night; any other
                // do-not-disturb value hides it.
                if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {
                    if (AppState.getInstance().getAccountInfo().getNewMsgPublicUpdateFlag() == 1) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }

                } else if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {
                    // hidden at night
                    if (AppState.getInstance().getAccountInfo().getNewMsgPublicUpdateFlag() == 1) {
                        if (!"night".equalsIgnoreCase(
                                DateTimeUtils.getDayOrNight())) {
                            badgeView.setVisibility(View.VISIBLE);
                        } else {
                            badgeView.setVisibility(View.GONE);
                        }

                    } else {
                        badgeView.setVisibility(View.GONE);
                    }

                } else {
                    badgeView.setVisibility(View.GONE);
                }

            } else {
                badgeView.setVisibility(View.GONE);
            }

            // lastMsgTime is in seconds and is a long, so the product in milliseconds cannot
            // overflow int: for example, 1,500,000,000 s is 1,500,000,000,000 ms, far above
            // 2,147,483,647.
            Date messageDate = DateTimeUtils.toDate(
                    session.lastMsgTime * 1000);
            // The same PrettyTime instance serves every row and renders the date relative to now
            // rather than as an absolute time.
            String formattedDateStr = prettyTime.format(messageDate);
            dateView.setText(formattedDateStr);
        }

        @Override
        public void onStart(String tag) {

        }

        @Override
        public void onResult(String id, Boolean success,
                             String errorMessage, Object result) {

            // Only results tagged with the avatar request id are handled; an unsuccessful result
            // leaves avatarUrl null from bind, so the fallback drawable is shown.
            if (id.equalsIgnoreCase("download_remote_avatar")){
                if (success) {
                    if (result instanceof EntityResponse) {
                        avatarUrl = ((EntityResponse) result).entity_avatar;
                    } else {
                        // raw string response: trim the wrapping characters and drop backslashes
                        avatarUrl = (String) result;
                        // For a 10-character string, substring(1, 8) keeps characters 1 to 7,
                        // dropping the first character and the last two, before backslashes are
                        // removed.
                        avatarUrl = avatarUrl.substring(1, avatarUrl.length() - 2).replace("\\", "");
                    }
                }

                imageLoader.displayImage(avatarUrl,avatarView,avatarOptions);
            }

        }

        @Override
        public void onFailure(String id, int code) {

        }
    }

    public class SessionAdapter extends BaseAdapter {

        /**
         * Refers to the fragment's sessions list itself, so clearing and refilling that list in
         * applySessions changes what this adapter reports.
         */
        private ArrayList<PublicMessageStats> sessions;

        public SessionAdapter(ArrayList<PublicMessageStats> sessions) {
            this.sessions = sessions;
        }

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids because sessions have no id exposed to the list here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SessionViewHolder viewHolder;
            View view;
            if (convertView == null) {
                // Inflated without a parent, and the new holder is stored in the tag so recycled
                // rows skip the findViewById calls.
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.entity_public_message_session_item, null);
                viewHolder = new SessionViewHolder(view);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (SessionViewHolder) view.getTag();
            }

            PublicMessageStats session = sessions.get(position);
            // Entities come from the outer fragment's list at the same position as the session.
            EntityDetail entity = followedEntities.get(position);
            viewHolder.bind(entity, session);

            return view;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread; the cancellation check in the loop
            // then returns null.
            loadTask.cancel(true);
        }
        loadTask = null;
        stateView.setState(StateView.ViewState.STATE_NULL);

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(
                getActivity()).unregisterReceiver(chatEventReceiver);
        WNBaseApplication.getGlobalConfig().unregister(this);
        super.onDestroy();
    }

    /**
     * Listens for the single chat action in chatEventFilter and reacts to two event names, one for
     * a new message and one for a cleared count.
     */
    private class ChatEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("wn.weneber.chat_event_action")) {
                String chatEvent = intent.getStringExtra("chat_event_name");
                if (chatEvent != null && (chatEvent.equals("public_msg_new_message_get") || chatEvent.equals("public_msg_new_message_count_clear"))) {
                    // A detached fragment has no view to update, so it only marks the list for a
                    // full reload on the next onResume.
                    if (!isAttached()) {
                        needsReload = true;
                    } else {
                        // Defaults to 0 when the extra is missing, which then matches only a
                        // session whose rowId is 0.
                        final int sessionId = intent.getIntExtra(
                                "entity_public_message_session_id", 0);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Guarded by the null check so events arriving before the first
                                // load finishes do nothing; only the first session with a matching
                                // rowId is updated.
                                for (int i = 0; sessions != null && i < sessions.size(); ++i) {
                                    if (sessions.get(i).rowId == sessionId) {
                                        PublicMessageStats updated = PublicMessageSessionStore
                                                .getInstance().getSession(sessionId);
                                        // Replaces the row with a fresh copy read from the session
                                        // store, so the row picks up the new last message, time
                                        // and unread flag.
                                        sessions.set(i, updated);
                                        sessionAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }

                            }

                        });
                    }
                }
            }
        }
    }

    @Subscribe
    public void dataChange(Tagged event) {
        // Only this tag triggers a reload; other Tagged events are ignored.
        if (event.getTag() == 7) {
            loadSessions();
        }
    }


}
