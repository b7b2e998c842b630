/*
 * Shows one message type's pre-messages for the current entity in a pull-to-refresh list, keeping
 * a local database copy and the server in step. LoadMessagesTask reads pages of up to ten rows
 * from PreMessageDao and merges them into ListState. On a cold start this triggers a server query,
 * whose batches mergeMessages queues into pendingMessages, paging by update time until it finds
 * nothing newer. SaveMessagesTask then writes the queue to the database and reloads from it.
 * ListState holds the list, an id-to-update-time map, the paging cursor and the delete flags,
 * shared by the tasks, adapter, row holders and pull handlers. A busy spinner state gates new
 * requests, and the function extra decides whether a tap opens a type-specific editor or returns
 * the chosen message to the caller.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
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

import com.wn.wnbase.activities.DiscountMessageActivity;
import com.wn.wnbase.activities.ImageTextMessageActivity;
import com.wn.wnbase.activities.MoneyMessageActivity;
import com.wn.wnbase.activities.PreMessageEditActivity;
import com.wn.wnbase.activities.PreMessageListActivity;
import com.wn.wnbase.activities.RecommendMessageActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.message.Message2;
import merchant.premsg.PreMessage;
import merchant.premsg.PreMessageList;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.storage.PreMessageDao;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Serves as its own item-click, pull and HTTP callback; the HTTP callbacks can arrive after the
 * fragment has detached, so each one checks isAttached before touching views or state.
 */
public class PreMessageListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private static final String TAG = "PreMessageListFragment";
    Context context;
    private PullToRefreshListView listView;
    private MessageListAdapter adapter;

    /**
     * Entity whose messages are listed, read once from AppState in onCreate and passed to every
     * database and server read.
     */
    private int entityId;
    private ViewStub emptyStub;
    /**
     * Its LOADING state doubles as a busy flag: the refresh entry points do nothing while it is
     * set, and the completion handlers set it back to NULL.
     */
    private StateView stateView;
    private PreMessageManager messageManager;
    /**
     * Server messages waiting to be written to the database; it grows across the pages of one sync
     * and is cleared before each fresh server query, but not before the follow-up page requests
     * made in handleMessageBatch.
     */
    private ArrayList<PreMessage> pendingMessages;
    /**
     * Message type taken from the fragment arguments; it filters both the database reads and the
     * server queries.
     */
    private String messageType;
    /**
     * When true, rows show a checkbox and item taps are ignored; it is changed only through
     * setSelectMode.
     */
    private boolean selectMode;

    // 选择模式
    private String function = "default";

    /**
     * Formats each row's creation date as a relative phrase.
     */
    private PrettyTime prettyTime = new PrettyTime();

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    /**
     * The database task most recently started, kept so onDestroyView can cancel it; both tasks
     * reset it to null when they finish.
     */
    private AsyncTask currentTask;

    /**
     * Casts the fragment's persistent state to ListState, which is the type createPersistentState
     * returns, so the cast holds.
     */
    public ListState getState(){
        return (ListState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new ListState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's function extra is read first, so a function value in the fragment
        // arguments, read below, takes precedence over it.
        if(activity.getIntent().hasExtra("function")){
            function = activity.getIntent().getStringExtra("function");
        }
        imageLoader = ImageLoader.getInstance();
        // Rows load images with small rounded corners and show the placeholder when the URL is
        // empty or loading fails; images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        Bundle bundle = getArguments();
        // Arguments must be supplied, since the bundle is dereferenced here without a null check.
        messageType = bundle.getString("message_type");
        if(bundle.containsKey("function")){
            function = bundle.getString("function");
        }
        context = getActivity();
        // The manager is built on the lifecycle helper; onDestroyView calls cancelAll on it to
        // drop requests still in flight.
        messageManager = new PreMessageManager(getLifecycleHelper());
        entityId = AppState.getInstance().getEntity().getEntity_id();
        pendingMessages = new ArrayList<PreMessage>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_pre_message_list, container, false);
        setupViews(mainView);
        return mainView;
    }

    private void setupViews(View mainView) {
        RelativeLayout containerView = (RelativeLayout) mainView.findViewById(R.id.container_view);
        emptyStub = (ViewStub) mainView.findViewById(R.id.inflate_stub);
        // The empty-state view is inflated at once and then hidden; after inflation, setVisibility
        // on the stub is applied to the inflated view, which is how applyLoadedMessages toggles it
        // later.
        emptyStub.inflate();
        emptyStub.setVisibility(View.GONE);
        listView = (PullToRefreshListView) mainView.findViewById(R.id.pre_messages_list);
        // BOTH enables pull-down, which fetches the newest messages in onPullDownToRefresh, and
        // pull-up, which fetches older ones in onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView refView = listView.getRefreshableView();
        // The list scrolls to its bottom whenever its data changes.
        refView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        stateView = new StateView(getActivity(), containerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No cached list means a cold start: the cursor is reset and firstLoad is set, so that
        // applyLoadedMessages follows the first database page with a server sync. A cached list is
        // attached to a new adapter instead, and only newer server data is requested.
        if(getState().messageList == null){
            getState().firstMessageUpdateTime = 0;
            getState().firstLoad = true;
            loadMessages();
        }else{
            adapter = new MessageListAdapter(activity, getState().messageList);
            listView.setAdapter(adapter);
            refreshForNewMessage();
        }
    }

    /**
     * Reads the next database page off the main thread, starting from the current cursor; the rows
     * are merged in applyLoadedMessages.
     */
    public void loadMessages(){
        stateView.setState(StateView.ViewState.STATE_LOADING);
        LoadMessagesTask task = new LoadMessagesTask();
        this.currentTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestMessages(){
        stateView.setState(StateView.ViewState.STATE_LOADING);
        // Asks the server for up to ten messages in descending order from the cursor. The callback
        // is wrapped in a WeakReference, so the pending request alone does not keep the fragment
        // reachable.
        messageManager.queryPreMessages(entityId, messageType, "desc",  getState().firstMessageUpdateTime, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String apiName) {
        // Nothing is done when a request starts, beyond the attachment check.
        if(!isAttached()){
            return;
        }
    }

    @Override
    public void onResult(String apiName, Boolean success, String errMsg, Object result) {
        // Responses that land after the fragment detaches are dropped here.
        if(!isAttached()){
            return;
        }
        if(apiName.equalsIgnoreCase("query_pre_message")){
            // A failed query clears the spinner and ends the pull animation, so the user can pull
            // again.
            if(!success){
                stateView.setState(StateView.ViewState.STATE_NULL);
                listView.onRefreshComplete();
                showToast(errMsg);
            }else{
                handleMessageBatch((PreMessageList) result);
            }
        }else if(apiName.equalsIgnoreCase("delete_pre_message")){
            // The cast further down requires the host activity to be a PreMessageListActivity.
            stateView.setState(StateView.ViewState.STATE_NULL);
            if(!success){
                showToast(errMsg);
            }else{
                removeSelectedLocally();
            }
            ((PreMessageListActivity)activity).exitDeleteMode();
        }
    }

    @Override
    public void onFailure(String apiName, int code) {
        if(!isAttached()){
            return;
        }
        // Transport failures append the code to the server error text; for example, code 502 gives
        // the text followed by ", code:502".
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    /**
     * An empty batch means the server has nothing more for this cursor, so the queued messages are
     * written out. Otherwise, while mergeMessages reports newer data, the cursor moves to the last
     * queued message's update time and the next page is requested. Once it reports nothing newer,
     * the queue is saved.
     */
    private void handleMessageBatch(PreMessageList preMessageList){
        if(preMessageList.mMessageArrayList == null || preMessageList.mMessageArrayList.size() <= 0){
            Log.d(TAG, "Sync with server finish");
            saveMessages();
            return;
        }
        boolean isNewData = mergeMessages(preMessageList);
        if (isNewData == false) {
            saveMessages();
        }else{
            // The next query continues from the update time of the message queued last, which for
            // descending pages is the oldest one queued so far.
            getState().firstMessageUpdateTime = pendingMessages.get(pendingMessages.size() - 1).message_update_time;
            requestMessages();
        }
    }

    /**
     * Queues each batch message whose id is unseen, recording its update time, or whose update
     * time is later than the recorded one; for a known id the recorded time is left as is until
     * applyLoadedMessages reloads it. Returns false when the listed first message is at least as
     * new as the batch's first. For example, with a listed time of 500, a batch starting at 500
     * gives false and one starting at 600 gives true. An empty list always gives true.
     */
    private boolean mergeMessages(PreMessageList preMessageList){
        int size = preMessageList.mMessageArrayList.size();
        for(int i = 0; i < size; i++){
            PreMessage message = preMessageList.mMessageArrayList.get(i);
            Integer messageId = new Integer(message.message_id);
            if(!getState().loadedMessageIDs.containsKey(messageId)){
                pendingMessages.add(message);
                getState().loadedMessageIDs.put(messageId, message.getMessage_update_time());
            }else {
                long lastUpdateTime = getState().loadedMessageIDs.get(messageId);
                if (lastUpdateTime < message.getMessage_update_time()){
                    pendingMessages.add(message);
                }
            }
        }

        ArrayList<PreMessage> origin = getState().messageList;
        if(origin.size() > 0){
            long originMessageUpdateTime = origin.get(0).getMessage_update_time();
            long newMessageUpdateTime = preMessageList.mMessageArrayList.get(0).getMessage_update_time();
            if(originMessageUpdateTime >= newMessageUpdateTime){
                return false;
            }
        }
        Log.d(TAG, "Sync message " + pendingMessages.size());
        return true;
    }

    /**
     * Writes the queue in a background task, which then reloads from the database; with nothing
     * queued it just clears the spinner and ends the pull animation.
     */
    private void saveMessages(){
        if(pendingMessages.size() > 0){
            stateView.setState(StateView.ViewState.STATE_LOADING);
            SaveMessagesTask task = new SaveMessagesTask();
            this.currentTask = task;
            // The live pendingMessages list is handed to the task as its single parameter, not a
            // copy.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingMessages);
        }else{
            Log.d(TAG, "Sync message is empty");
            stateView.setState(StateView.ViewState.STATE_NULL);
            listView.onRefreshComplete();
        }
    }

    /**
     * Persists the queued messages through PreMessageDao, then returns the same list, or null if
     * the task was cancelled while saving.
     */
    private class SaveMessagesTask extends AsyncTask<ArrayList<PreMessage>, Void, ArrayList<PreMessage>>{

        protected void onPreExecute(){
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        @Override
        protected ArrayList<PreMessage> doInBackground(ArrayList<PreMessage>... params) {
            return saveToDatabase(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PreMessage> result) {
            onSaveFinished(result);
        }

        protected void onProgress(Void... values) {
        }

        /**
         * Records are saved one by one, and cancellation is checked only after the loop, so a
         * cancelled task has still written every record.
         */
        protected ArrayList<PreMessage> saveToDatabase(ArrayList<PreMessage>... params){
            PreMessageDao dao = PreMessageDao.getInstance();
            int size = params[0].size();
            for(int i = 0; i< size; i++ ){
                PreMessage record = params[0].get(i);
                dao.savePreMessage(record);
                Log.d(TAG, "Save record update time " + record.getMessage_update_time());
            }
            if(isCancelled()){
                Log.d(TAG, "Save data was cancelled");
            }else{
                return  params[0];
            }
            return null;
        }

        /**
         * If nothing is listed, or the saved batch starts newer than the listed first message, the
         * list, id map and cursor are reset so the reload rebuilds from the top. For example, a
         * listed time of 500 against a saved first of 600 clears the list, while 700 keeps the
         * list and reloads from the current cursor.
         */
        protected void onSaveFinished(ArrayList<PreMessage> result){
            super.onPostExecute(result);
            if(!isAttached()){
                return;
            }
            stateView.setState(StateView.ViewState.STATE_NULL);
            if(result == null){
                currentTask = null;
            }else{
                Log.d(TAG, "Save data was finish, to get more sync data");
                currentTask = null;
                ArrayList<PreMessage> messages = getState().messageList;
                if(messages.size() <= 0 || messages.size() > 0 && messages.get(0).message_update_time < result.get(0).message_update_time){
                    // Clearing in place keeps the list object the adapter already holds, so
                    // applyLoadedMessages refills it through its merge branch instead of building
                    // a new adapter.
                    messages.clear();
                    getState().loadedMessageIDs.clear();
                    getState().firstMessageUpdateTime = 0;
                }
                loadMessages();
            }
        }
    }


    /**
     * Reads one page of up to ten rows from PreMessageDao in the background and merges it into the
     * list on the main thread.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<PreMessage>>{
        protected void onPreExecute(){
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        @Override
        protected ArrayList<PreMessage> doInBackground(Void... params) {
            return loadFromDatabase(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PreMessage> result) {
            onLoadFinished(result);
        }

        protected void onProgress(Void... values) {

        }

        protected ArrayList<PreMessage> loadFromDatabase(Void... params){
            PreMessageDao dao = PreMessageDao.getInstance();
            // The shared state is read here on the worker thread; callers set the cursor before
            // starting the task.
            ArrayList<PreMessage> dataList = dao.getPreMessages(entityId, false, messageType, getState().firstMessageUpdateTime, 10);
            Log.d("PreMessageListFragment", "LOAD message entity = " + entityId + " last update time =" + getState().firstMessageUpdateTime);
            if(dataList == null || dataList.size() <= 0){
                Log.d("PreMessageListFragment", "Load message was empty");
            }
            return dataList;
        }

        /**
         * A null page only clears currentTask; any non-null page, even an empty one, is merged.
         */
        protected void onLoadFinished(ArrayList<PreMessage> result){
            super.onPostExecute(result);
             if(!isAttached()){
                return;
            }
            if(result == null){
                currentTask = null;
            }else{
                Log.d("PreMessageListFragment", "Load message finish. count = " + result.size());
                currentTask = null;
                applyLoadedMessages(result);
            }
        }

        /**
         * Swaps in the reloaded copy at the index of the first entry with the same message_id; an
         * id with no entry changes nothing.
         */
        private void replaceMessage(PreMessage preMessage){
            int count = getState().messageList.size();
            for(int i = 0; i < count; i++){
                Message2 item = getState().messageList.get(i);
                if(item.message_id == preMessage.message_id){
                    getState().messageList.set(i, preMessage);
                    break;
                }
            }
        }

        /**
         * Orders newest first by comparing right to left; for example, update times 100 and 200
         * end up ordered 200, 100.
         */
        private void sortMessages(){
            Collections.sort(getState().messageList , new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return compareByUpdateTime((PreMessage) first, (PreMessage) second);
                }

                public int compareByUpdateTime(PreMessage left, PreMessage right) {
                    return Long.valueOf(right.message_update_time).compareTo(left.message_update_time);
                }
            });
        }

        /**
         * Snapshots the selected ids before merging, because appending and sorting can move rows
         * away from their flagged indexes.
         */
        private void applyLoadedMessages(ArrayList<PreMessage> dataList){
            stateView.setState(StateView.ViewState.STATE_NULL);
            if(dataList == null) return;
            ArrayList<Integer> selectedIds = selectedMessageIds();
            // First page: builds the list, the id map and a new adapter over that same list
            // object.
            if(getState().messageList == null){
                getState().messageList = new ArrayList<PreMessage>();
                getState().loadedMessageIDs = new HashMap<Integer, Long>();
                for(int i = 0; i < dataList.size(); i ++){
                    PreMessage message = dataList.get(i);
                    getState().messageList.add(message);
                    getState().loadedMessageIDs.put(message.message_id, message.getMessage_update_time());
                }
                adapter = new MessageListAdapter(activity, getState().messageList);
                listView.setAdapter(adapter);
            }else{
                // Later pages replace known ids in place and append new ones, record each update
                // time, then re-sort so the order holds whichever page arrived.
                if(dataList.size() > 0) {
                    for (int i = 0; i < dataList.size(); i++) {
                        PreMessage message = dataList.get(i);
                        if (getState().loadedMessageIDs.containsKey(message.message_id)) {
                            replaceMessage(message);
                        } else {
                            getState().messageList.add(message);
                        }
                        getState().loadedMessageIDs.put(message.message_id, message.getMessage_update_time());
                    }
                    //Sort by message_update_time;
                    sortMessages();
                }

            }
            // The empty view follows the list size after the merge.
            if (getState().messageList.size() <= 0){
                emptyStub.setVisibility(View.VISIBLE);
            }else{
                emptyStub.setVisibility(View.GONE);
            }

            restoreSelection(selectedIds);
            adapter.notifyDataSetChanged();
            // Once the first database page is on screen, a server sync starts from cursor 0 with
            // an empty queue; its save-and-reload cycle returns here with firstLoad false.
            if(getState().firstLoad){
                getState().firstLoad = false;
                getState().firstMessageUpdateTime = 0;
                pendingMessages.clear();
                requestMessages();
            }else{
                // A cursor of 0 means the reload started over from the top, so the list is
                // scrolled back to the first row.
                if(getState().firstMessageUpdateTime == 0){
                    listView.scrollToPosition(0);
                }
                listView.onRefreshComplete();
            }
        }
    }


    /**
     * Shows the list it is given directly; it holds the same ArrayList as ListState, so changes
     * made there appear after notifyDataSetChanged.
     */
    public class MessageListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<PreMessage> messages;

        public MessageListAdapter(Context context, ArrayList<PreMessage> messageList) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.messages = messageList;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        /**
         * Item ids are simply positions; rows are looked up by position, never by message_id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through the holder stored as the view's tag and rebinds it to the current
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageItemHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pre_message_item_cell, null);
                holder = new MessageItemHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (MessageItemHolder)convertView.getTag();
            }
            holder.bind(messages.get(position), position);
            return convertView;
        }
    }

    /**
     * Taps are ignored in select mode. With the default function, a tap opens the editor for the
     * message's type, and any other type does nothing; with any other function, the tap goes to
     * selectMessage.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         if(selectMode) return;
         PreMessage item  = getState().messageList.get(position-1); // Remove header
         if (function.equals("default")){
             if (item.getMessage_type().equalsIgnoreCase("pic_text")){
                 openImageTextEditor(item);
             }
             else if (item.getMessage_type().equalsIgnoreCase("cash")){
                 openMoneyEditor(item);
             }
             else if (item.getMessage_type().equalsIgnoreCase("coupon")){
                 openDiscountEditor(item);
             }
             else if (item.getMessage_type().equalsIgnoreCase("recom")){
                 openRecommendEditor(item);
             }

         }else{
             selectMessage(item);
         }

    }

    /**
     * Only the two select functions show a confirmation; any other non-default function ignores
     * the tap.
     */
    private void selectMessage(final PreMessage item){
        if(function.equalsIgnoreCase("select_money_message")) {
            showConfirmDialog(item);
        }else if(function.equalsIgnoreCase("select_pre_message")){
            showConfirmDialog(item);
        }
    }

    /**
     * On yes, the host activity returns RESULT_OK and finishes. A money selection sends the
     * message id and its first price as amount, and any other selection sends the whole message as
     * a serializable extra. No just closes the dialog.
     */
    private void showConfirmDialog(final  PreMessage item){
        // The dialog uses a Holo light dialog theme wrapped around the activity.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.select_confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                if(function.equalsIgnoreCase("select_money_message")) {
                    intent.putExtra("message_id", item.getMessage_id());
                    intent.putExtra("amount", item.getFirstPriceValue());
                }else{
                    intent.putExtra("pre_message", item);
                }
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each editor is started with request code 1002, the code onActivityResult checks; the image
     * name is added only when it is non-empty.
     */
    private void openImageTextEditor(PreMessage messageToEdit){
        Intent intent = new Intent(activity, ImageTextMessageActivity.class);
        intent.putExtra("title", messageToEdit.getMessageTitle());
        intent.putExtra("content", messageToEdit.getMessageContent());
        intent.putExtra("summary", messageToEdit.getMessageSummary());
        intent.putExtra("link", messageToEdit.getMessageLink());
        intent.putExtra("enable_edit", true);
        intent.putExtra("message", messageToEdit);


        String imagePath = messageToEdit.getDefaultImagePath();
        if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
            intent.putExtra("image_name", imagePath);
        }

        getActivity().startActivityForResult(intent, 1002);
    }

    /**
     * Start and end dates are sent only when the message's expiry flag is set; the stamps are
     * multiplied by 1000L, so a value of 1,000,000 becomes 1,000,000,000.
     */
    private void openMoneyEditor(PreMessage messageToEdit){
        Intent intent = new Intent(activity, MoneyMessageActivity.class);
        intent.putExtra("title", messageToEdit.getMessageTitle());
        intent.putExtra("content", messageToEdit.getMessageContent());
        intent.putExtra("enable_edit", true);

        String imagePath = messageToEdit.getDefaultImagePath();
        if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
            intent.putExtra("image_name", imagePath);
        }

        intent.putExtra("summary", messageToEdit.getMessageSummary());
        intent.putExtra("expire_date", messageToEdit.getExpireDateFlag());
        intent.putExtra("template_type", messageToEdit.getTemplateType());

        intent.putExtra("message", messageToEdit);

        if (messageToEdit.getExpireDateFlag()) {
            intent.putExtra("start_date", messageToEdit.getMessageStartDateTimeStamp() * 1000L);
            intent.putExtra("end_date", messageToEdit.getMessageEndDateTimeStamp() * 1000L);
        }

        getActivity().startActivityForResult(intent, 1002);
    }

    /**
     * Sends the same set of extras as the money editor, but to DiscountMessageActivity.
     */
    private void openDiscountEditor(PreMessage messageToEdit){
        Intent intent = new Intent(activity, DiscountMessageActivity.class);
        intent.putExtra("title", messageToEdit.getMessageTitle());
        intent.putExtra("content", messageToEdit.getMessageContent());
        intent.putExtra("summary", messageToEdit.getMessageSummary());
        intent.putExtra("enable_edit", true);

        String imagePath = messageToEdit.getDefaultImagePath();
        if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
            intent.putExtra("image_name", imagePath);
        }

        intent.putExtra("expire_date", messageToEdit.getExpireDateFlag());
        intent.putExtra("template_type", messageToEdit.getTemplateType());

        intent.putExtra("message", messageToEdit);

        if (messageToEdit.getExpireDateFlag()) {
            intent.putExtra("start_date", messageToEdit.getMessageStartDateTimeStamp() * 1000L);
            intent.putExtra("end_date", messageToEdit.getMessageEndDateTimeStamp() * 1000L);
        }

        getActivity().startActivityForResult(intent, 1002);
    }
    /**
     * Sends the discount editor's extras without the summary, to RecommendMessageActivity.
     */
    private void openRecommendEditor(PreMessage messageToEdit){
        Intent intent = new Intent(activity, RecommendMessageActivity.class);
        intent.putExtra("title", messageToEdit.getMessageTitle());
        intent.putExtra("content", messageToEdit.getMessageContent());
        intent.putExtra("enable_edit", true);

        String imagePath = messageToEdit.getDefaultImagePath();
        if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
            intent.putExtra("image_name", imagePath);
        }

        intent.putExtra("expire_date", messageToEdit.getExpireDateFlag());
        intent.putExtra("template_type", messageToEdit.getTemplateType());

        intent.putExtra("message", messageToEdit);

        if (messageToEdit.getExpireDateFlag()) {
            intent.putExtra("start_date", messageToEdit.getMessageStartDateTimeStamp() * 1000L);
            intent.putExtra("end_date", messageToEdit.getMessageEndDateTimeStamp() * 1000L);
        }

        getActivity().startActivityForResult(intent, 1002);
    }

    /**
     * Holds one row's views. position is reassigned on every bind, so the checkbox listener, set
     * once in the constructor, always toggles the flag of the row currently shown.
     */
    class MessageItemHolder {
        private ImageView selectBox;
        private ImageView mainImage;
        private ImageView maskImage;

        private TextView titleText;
        private TextView contentText;
        private TextView dateRangeText;
        private TextView couponText;
        private TextView createTimeText;

        private int position;

        MessageItemHolder(View cell) {
            selectBox = (ImageView) cell.findViewById(R.id.select_input_box);
            mainImage = (ImageView) cell.findViewById(R.id.pre_message_main_image);
            maskImage = (ImageView) cell.findViewById(R.id.pre_message_mask_image);
            titleText = (TextView) cell.findViewById(R.id.pre_message_title);
            contentText = (TextView) cell.findViewById(R.id.pre_message_content);
            dateRangeText = (TextView) cell.findViewById(R.id.pre_message_effective_date_range);
            createTimeText = (TextView) cell.findViewById(R.id.pre_message_create_time);
            couponText = (TextView) cell.findViewById(R.id.pre_message_text_for_coupon);

            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag array must cover this position; setSelectMode and restoreSelection
                    // size it to the list.
                    boolean old = getState().dataSelectedForDeleteFlagList[position];
                    getState().dataSelectedForDeleteFlagList[position] = !old;
                    updateSelectBox();
                }
            });
        }

        private void updateSelectBox(){
            if(getState().dataSelectedForDeleteFlagList[position]){
                selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
            }else{
                selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
            }
        }

        /**
         * The checkbox shows only in select mode. A null image path shows the placeholder;
         * otherwise the path is made absolute and loaded. Image-text messages hide the tag, label
         * and date range; other types show a start-end range, a type label and a template tag.
         */
        public void bind(PreMessage messageItem, int position) {

            if(selectMode){
                selectBox.setVisibility(View.VISIBLE);
            }else{
                selectBox.setVisibility(View.GONE);
            }

            this.position = position;
            if(selectMode){
                updateSelectBox();
            }

            contentText.setText(messageItem.getMessageContent());
            titleText.setText(messageItem.getMessageTitle());

            String imagePath = messageItem.getDefaultImagePath();
            if(imagePath != null){
                imagePath = ImageUrls.toAbsoluteUrl(imagePath);
                imageLoader.displayImage(imagePath, mainImage, imageOptions, null);
            }else{
                Drawable image = getResources().getDrawable(R.drawable.ic_image_placeholder);
                mainImage.setImageDrawable(image);
            }

            // The creation date is shown as a relative phrase through PrettyTime.
            createTimeText.setText(prettyTime.format(messageItem.getMessageCreateDate()));
            if (messageItem.getMessage_type().equals("pic_text")){
                maskImage.setVisibility(View.GONE);
                couponText.setVisibility(View.GONE);
                dateRangeText.setVisibility(View.GONE);
                dateRangeText.setText("");

            }else{
                maskImage.setVisibility(View.VISIBLE);
                couponText.setVisibility(View.VISIBLE);
                dateRangeText.setVisibility(View.VISIBLE);
                String startDateStr = "";
                // Each side of the range stays empty when its date is missing, so a message with
                // only an end date shows "-" followed by that date. Stamps are multiplied by 1000L
                // and formatted with a pattern of two-digit year, month and day fields.
                if (messageItem.getMessageStartDate() != null ){
                    startDateStr = DateTimeUtils.formatMillis(messageItem.getMessageStartDateTimeStamp()
                            * 1000L,
                            "yy\u5e74MM\u6708dd\u65e5");
                }


                String endDateStr = "";
                if (messageItem.getMessageEndDate() != null) {
                    endDateStr = DateTimeUtils.formatMillis(messageItem.getMessageEndDateTimeStamp() * 1000L, "yy\u5e74MM\u6708dd\u65e5");
                }

                dateRangeText.setText(startDateStr + "-" + endDateStr);
                AppState.getInstance().getAccountInfo();

                if (messageItem.getMessage_type().equals("cash")){
                    couponText.setText(getString(R.string.money_message));

                }else if (messageItem.getMessage_type().equals("coupon")){
                    couponText.setText(getString(R.string.discount_message));

                }else if (messageItem.getMessage_type().equals("recom")){
                    couponText.setText(getString(R.string.recommend_message));
                }
                updateTemplateLabel(messageItem);
            }

        }

        /**
         * Red and yellow templates, matched ignoring case, get their own tag drawable; every other
         * value gets the orange one.
         */
        private void updateTemplateLabel(PreMessage messageItem) {
            String templateType = messageItem.getTemplateType();

            if (templateType.equalsIgnoreCase("red")) {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.redlabel));
            } else if (templateType.equalsIgnoreCase("yellow")) {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.yellowlabel));
            } else {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.orangelabel));
            }
        }

    }

    /**
     * Handles editor results under code 1002: only an "edit" action opens the full editor with the
     * returned message, and a missing action is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            String action = data.getStringExtra("action");
            if (action == null){
                return;
            }
            if (action.equalsIgnoreCase("edit")) {
                PreMessage messageToEdit =  (PreMessage)data.getSerializableExtra("message");
                startPreMessageEdit(messageToEdit);
            }
        }
    }


    /**
     * Started without a result, so nothing from this editor comes back through onActivityResult.
     */
    private void startPreMessageEdit(PreMessage messageToEdit){
        Intent intent = new Intent(activity, PreMessageEditActivity.class);
        intent.putExtra("message_type", messageToEdit.getMessage_type());
        intent.putExtra("message", messageToEdit);
        startActivity(intent);
    }

    /**
     * Only logs clicks whose view id is holder.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.holder){
            Log.e(TAG, "onClick v="+v);
        }
    }

    /**
     * Rebinds the rows so the checkboxes appear or hide. On entering select mode with a list, it
     * starts a fresh all-false flag array sized to the list, which drops any earlier selection. It
     * must be called with true before deleteSelectedMessages, which reads that array.
     */
    public void setSelectMode(boolean mode) {
        this.selectMode = mode;
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        if(selectMode && getState().messageList != null){
            getState().dataSelectedForDeleteFlagList = new boolean[getState().messageList.size()];
        }
    }

    /**
     * Collects the message ids of the flagged rows and sends them to the server as one
     * comma-joined string; for example, flags true, false, true over ids 7, 9 and 12 give "7,12".
     * If nothing is flagged, a fixed prompt is shown instead.
     */
    public void deleteSelectedMessages(){
        ArrayList idList = new ArrayList();
        for(int i = 0; i < getState().dataSelectedForDeleteFlagList.length; i++){
            if (getState().dataSelectedForDeleteFlagList[i]){
                PreMessage message = getState().messageList.get(i);
                // Rows are deleted from the local database and the list in onResult only when the
                // server reports success; delete mode ends either way.
                idList.add(message.getMessage_id() + "");
            }
        }

        if(idList.size() <= 0){
            showToastWithDuration("\u8bf7\u9009\u62e9\u60a8\u8981\u5220\u9664\u7684\u6587\u4ef6", 1);
        }else{
            String ids = TextUtils.join(",", idList);
            int entityId = AppState.getInstance().getEntity().getEntity_id();
            messageManager.deletePreMessage(entityId, ids, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Walks backward so that removing a row never shifts rows not yet checked; for example, with
     * rows 1 and 3 flagged, removing 3 first leaves row 1 at its index. The flags are then reset
     * to the new size, all false.
     */
    private void removeSelectedLocally(){
        for(int i = getState().dataSelectedForDeleteFlagList.length - 1; i>=0; i--){
            if(getState().dataSelectedForDeleteFlagList[i]){
                PreMessageDao.getInstance().deletePreMessage(getState().messageList.get(i).getMessage_id());
                getState().messageList.remove(i);
            }
        }
        getState().dataSelectedForDeleteFlagList = new boolean[getState().messageList.size()];
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps flagged indexes back to message ids, bounded by both lengths, because the list may have
     * grown since the flags were sized.
     */
    private ArrayList<Integer> selectedMessageIds(){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        boolean[] flags = getState().dataSelectedForDeleteFlagList;
        ArrayList<PreMessage> messages = getState().messageList;
        if(flags != null && messages != null){
            for(int i = 0; i < flags.length && i < messages.size(); i++){
                if(flags[i]){
                    ids.add(messages.get(i).message_id);
                }
            }
        }
        return ids;
    }

    /**
     * Rebuilds the flags for the merged order by id; for example, a selected id that moved from
     * index 2 to index 0 after sorting is flagged at 0. Does nothing outside select mode.
     */
    private void restoreSelection(ArrayList<Integer> selectedIds){
        if(!selectMode || getState().messageList == null){
            return;
        }
        boolean[] flags = new boolean[getState().messageList.size()];
        for(int i = 0; i < flags.length; i++){
            flags[i] = selectedIds.contains(getState().messageList.get(i).message_id);
        }
        getState().dataSelectedForDeleteFlagList = flags;
    }

    /**
     * Clears the spinner and cancels pending HTTP requests and the running database task; a
     * cancelled AsyncTask skips onPostExecute, so its finish handler does not run.
     */
    @Override
    public void onDestroyView() {
        stateView.setState(StateView.ViewState.STATE_NULL);
        if(messageManager != null){
            messageManager .cancelAll();
        }
        if(currentTask != null){
            currentTask.cancel(true);
            currentTask = null;
        }
        super.onDestroyView();
    }

    /**
     * Skipped while loading; otherwise resets the cursor and queue, rebinds the rows and asks the
     * server for the newest page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if(stateView.getState() != StateView.ViewState.STATE_LOADING){
            getState().firstMessageUpdateTime = 0;
            pendingMessages.clear();
            adapter.notifyDataSetChanged();
            requestMessages();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
       // Skipped while loading. The cursor becomes the update time of the last listed message, or
       // 0 for an empty list. If the database already has older rows, they are loaded from there;
       // otherwise the server is asked for the page beyond the cursor.
       if(stateView.getState() != StateView.ViewState.STATE_LOADING) {
           ArrayList<PreMessage> messages = getState().messageList;
            if(messages != null && messages.size() > 0) {
                PreMessage message = messages.get(messages.size() - 1);
                getState().firstMessageUpdateTime = message.getMessage_update_time();
            }else{
                getState().firstMessageUpdateTime = 0;
            }
           /**
            * Check data in sqlite first
            */
           PreMessageDao dao = PreMessageDao.getInstance();
           if(dao.hasOlderPreMessage(entityId, messageType, getState().firstMessageUpdateTime)){
                Log.d(TAG, "Earlier message found in DB");
                loadMessages();
            }else {
               /**
                * Load earlier message from server
                */
               pendingMessages.clear();
               requestMessages();
           }
       }
    }

    /**
     * Get newer message from server
     */
    public void refreshForNewMessage(){
        // Also called when a cached list is reattached. Skipped while loading; otherwise it resets
        // the cursor and queue and queries the server for the newest page.
        Log.d(TAG, "refreshForNewMessage");
        if(stateView.getState() != StateView.ViewState.STATE_LOADING){
            getState().firstMessageUpdateTime = 0;
            pendingMessages.clear();
            requestMessages();
        }
    }


    /**
     * Data kept as the fragment's persistent state; messageList is the same list object the
     * adapter shows.
     */
    private static class ListState extends BaseFragment.PersistentState{
        // cached data
        public ArrayList<PreMessage> messageList;
        /**
         * Maps each message id to the update time last merged into messageList; mergeMessages uses
         * it to tell new or changed messages from known ones.
         */
        public HashMap<Integer, Long> loadedMessageIDs;
        /**
         * Paging cursor by update time, used for both database and server reads; it is set to 0
         * whenever reading should start over from the top.
         */
        public long firstMessageUpdateTime;

        // temporary data
        public boolean firstLoad;
        /**
         * One flag per messageList index, marking rows chosen for deletion; it stays null until
         * select mode is first entered with a list present.
         */
        public boolean[] dataSelectedForDeleteFlagList;

    }
}
