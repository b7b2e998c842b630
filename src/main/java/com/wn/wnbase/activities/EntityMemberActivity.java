/*
 * Lists the members of the current entity from AppState, sorted by the pinyin of their names, with
 * a letter sidebar for jumping and a text box for filtering. Members are synced from the server in
 * pages of ten. Each non-empty page is saved to EntityMemberStore on a worker thread and advances
 * lastEntityMemberId, and saving a page triggers the next request. When an empty page arrives, the
 * whole local store is loaded and shown. The allMembers and sortModels lists are shared with
 * MemberAdapter, and each SortModel holds the index of its member in allMembers. Tapping a row
 * opens a chat or a profile, depending on the "function" intent extra.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;
import com.wn.wnbase.widgets.sortlistview.ClearEditText;
import com.wn.wnbase.widgets.sortlistview.NameComparator;
import com.wn.wnbase.widgets.sortlistview.PinyinHelper;
import com.wn.wnbase.widgets.sortlistview.SideBar;
import com.wn.wnbase.widgets.sortlistview.SortModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import merchant.account.AccountInfo;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.member.EntityMember;
import merchant.member.MemberListResponse;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.storage.EntityMemberStore;

public class EntityMemberActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback,PullToRefreshBase.OnRefreshListener{

    private static final String THIS_TAG = "EntityMemberActivity";
    /**
     * Sends the member page queries and is tied to this activity's lifecycle tracker.
     */
    private EntityManager memberRequester;
    /**
     * Members in the order the store returned them; SortModel positions index into this list. It
     * stays null until the first local load, which is how updateMemberList tells a first load from
     * a reload.
     */
    private ArrayList<EntityMember> allMembers;
    /**
     * One SortModel per member, sorted by nameComparator; it is the unfiltered source that
     * filterMembers searches.
     */
    private ArrayList<SortModel> sortModels;
    private PullToRefreshListView membersListView;
    private StateView stateView;
    private MemberAdapter memberAdapter;
    /**
     * The load or save task now running; each task clears it when it finishes.
     */
    private AsyncTask currentTask;
    private SideBar sideBar;
    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;

    private NameComparator nameComparator;
    private ClearEditText filterEdit;
    private TextView dialogText;
    /**
     * Cursor passed with each page request. It is seeded from the store's largest id in onCreate
     * and moved to each saved member's id by SaveMembersTask.
     */
    private int lastEntityMemberId = 0;
    /**
     * Only "create_new_chat_session" (any case) makes a tap open a chat; every other value,
     * including this default, opens the member's profile.
     */
    private String functionName = "default";
    private PinyinHelper pinyinHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_entity_members_list_form);
        setupActionBar();
        setTitle(getString(R.string.entity_members));

        if(getIntent().hasExtra("function")){
            functionName = getIntent().getStringExtra("function");
        }

        nameComparator = new NameComparator();
        pinyinHelper = PinyinHelper.getInstance();
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);
        imageLoader = ImageLoader.getInstance();
        // Rounded corners of radius 10, the default avatar when the URL is empty or loading fails,
        // and caching in both memory and disk.
        avatarOptions =  new DisplayImageOptions.Builder().
                showImageForEmptyUri(R.drawable.default_hd_avatar).
                showImageOnFail(R.drawable.default_hd_avatar).
                cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10))
                .build();
        memberRequester = new EntityManager(getLifecycleTracker());

        // Jumps to the first row whose sort letter matches the touched letter. Before the first
        // local load there is no adapter, so touches are ignored.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
        {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (memberAdapter == null) {
                    return;
                }
                int position = memberAdapter.getPositionForSection(s.charAt(0));
                // -1 means no visible row has that letter, so the list stays where it is.
                if (position != -1) {
                    membersListView.scrollToPosition(position);
                }
            }
        });

        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        // Refilters on every keystroke. Null is passed for the member list, so the adapter keeps
        // its members and only the visible rows change.
        filterEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (memberAdapter == null) {
                    return;
                }
                ArrayList<SortModel> filterData =  filterMembers(charSequence.toString());
                memberAdapter.updateData(null, filterData);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        initListView();

        // Starts the first request after the largest id already stored, so saved members are not
        // fetched again.
        lastEntityMemberId = EntityMemberStore.getInstance().getMaxMemberId();
    }

    /**
     * A model matches when its name contains the filter text or the name's pinyin starts with it;
     * both tests are case-sensitive as written. For example, "zh" keeps a member whose pinyin
     * begins with "zh".
     */
    private ArrayList<SortModel> filterMembers(String filterString){
        String name;
        ArrayList<SortModel> filteredDateList =  new ArrayList<SortModel>();
        if(TextUtils.isEmpty(filterString)){
            // An empty filter returns sortModels itself, not a copy, so the sort below reorders
            // that shared list in place.
            filteredDateList = sortModels;
        }else{
            filteredDateList.clear();
            for(SortModel model : sortModels){
                name = model.getName();
                if (name.indexOf(filterString.toString()) != -1 || pinyinHelper.getPinyin(name).startsWith(filterString.toString())) {
                    filteredDateList.add(model);
                }
            }
        }
        // Keeps the result in name order, which getPositionForSection relies on to find the first
        // row for a letter.
        Collections.sort(filteredDateList, nameComparator);
        return  filteredDateList;
    }

    @Override
    public void onStart(String tag){
        Log.d(THIS_TAG, "didStartRequest " + tag);
    }

    /**
     * Reads every stored member on the thread pool, so the store is not read on the main thread.
     */
    public void loadLocalMembers(){
        LocalMembersLoadTask localMembersLoadTask = new LocalMembersLoadTask();
        currentTask = localMembersLoadTask;
        localMembersLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResult(String tag, Boolean success, String error, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        membersListView.onRefreshComplete();

        if(!success) {
            showToastWithDuration(getString(R.string.load_members_failure), Toast.LENGTH_LONG);
            return;
        }
        MemberListResponse response = (MemberListResponse)data;
        if(!response.code.equalsIgnoreCase("success")){
            showToastWithDuration(getString(R.string.load_members_failure), Toast.LENGTH_LONG);
            return;
        }
        // An empty page means the sync has caught up, so the list is rebuilt from the store.
        if(response.membersList.size() == 0){
            loadLocalMembers();
            return;
        }
        // Saving runs off the main thread; its completion sends the request for the next page.
        SaveMembersTask saveMembersTask = new SaveMembersTask();
        currentTask = saveMembersTask;
        saveMembersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
    }

    @Override
    public void onFailure(String tag, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground resumes the sync from lastEntityMemberId.
        loadMembers();
    }


    @Override
    public void onStop() {
        super.onStop();
        stateView.setState(StateView.ViewState.STATE_NULL);
    }

    /**
     * A request is sent only when AppState has a current entity. The 10 is the page size. The
     * callback is held weakly, so a pending request does not keep the activity from being
     * collected.
     */
    private void loadMembers() {
        stateView.setState(StateView.ViewState.STATE_LOADING);
        if(AppState.getInstance().getEntity()!=null){
            int entityId = AppState.getInstance().getEntity().getEntity_id();
            memberRequester.queryEntityMembers(entityId,lastEntityMemberId,10,new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }


    private void initListView() {
        membersListView = (PullToRefreshListView) findViewById(R.id.entity_members_list);
        // Pulling up at the bottom of the list calls onRefresh, which runs another sync.
        membersListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Scrolls to the last row whenever the data changes.
        membersListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        membersListView.setOnRefreshListener(this);
        membersListView.setOnItemClickListener(this);
        RelativeLayout entityView = (RelativeLayout) findViewById(R.id.container_view);
        // The state view draws its loading state over container_view.
        stateView = new StateView(this, entityView);
    }


    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only reacts to the member list's own pull.
        if(refreshView.getId() == R.id.entity_members_list)
            loadMembers();
    }

    /**
     * The store is read in doInBackground, and the result is applied on the main thread in
     * onPostExecute.
     */
    private class LocalMembersLoadTask extends AsyncTask<Void,Void,ArrayList<EntityMember>> {

        @Override
        protected ArrayList<EntityMember> doInBackground(Void... arg0) {
            return EntityMemberStore.getInstance().getAllEntityMembers();
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<EntityMember >result){
            super.onPostExecute(result);
            // A null result leaves the current list untouched.
            if(result == null){
                currentTask = null;
                return;
            }
            Log.d(THIS_TAG, "Load message finish. count = " + result.size());
            currentTask = null;
            updateMemberList(result);
        }
        /**
         * Each member gets a SortModel carrying its index in result, so getItem can map a sorted
         * row back to its member. The filter text now in the box is reapplied, so a search typed
         * during a reload is kept.
         */
        private void updateMemberList(ArrayList<EntityMember > result) {
            stateView.setState(StateView.ViewState.STATE_NULL);
            if (result == null) {
                return;
            }
            String filterString = filterEdit.getText().toString().trim();
            // First load: the lists become the adapter's backing lists.
            if(allMembers ==null){
                allMembers = result;
                sortModels = new ArrayList<SortModel>();
                for(int index = 0; index < result.size(); index ++){
                    SortModel sortModel = createSortModel(result.get(index),index);
                    sortModels.add(sortModel);
                }
                Collections.sort(sortModels,nameComparator);
                ArrayList<SortModel> filterData;
                if(!TextUtils.isEmpty(filterString))  filterData = filterMembers(filterString);
                else  filterData  = sortModels;

                memberAdapter = new MemberAdapter(allMembers, filterData);
                membersListView.setAdapter(memberAdapter);

            }else{
                 // Later loads clear and refill the same list objects in place, because the
                 // adapter holds references to them.
                 allMembers.clear();
                sortModels.clear();
                for(int index = 0; index < result.size(); index ++){
                    SortModel sortModel = createSortModel(result.get(index),index);
                    sortModels.add(sortModel);
                }
                Collections.sort(sortModels,nameComparator);
                ArrayList<SortModel> filterData;
                if(!TextUtils.isEmpty(filterString))  filterData =  filterMembers(filterString);
                else filterData = sortModels;
                // Refilled in the same order as result, so the indexes stored in the new
                // SortModels line up with allMembers.
                allMembers.addAll(result);
                memberAdapter.updateData(allMembers,filterData);

            }

        }

    }

    // Stores a fetched page of members locally, then requests the next page.
    private class SaveMembersTask extends AsyncTask<MemberListResponse,Void,Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(MemberListResponse... params) {


            // Saves each member and moves the cursor to its id, so after the loop the cursor is
            // the id of the page's last member.
            int count = params[0].membersList.size();
            for(int index = 0; index < count; index ++) {
                EntityMember member = params[0].membersList.get(index);
                EntityMemberStore.getInstance().saveEntityMember(member);
                lastEntityMemberId = member.entityMemberID;
            }
            // Cancellation is checked only after the whole page is saved, so a page is never
            // stored partway.
            if (isCancelled()) {
                Log.d(THIS_TAG, "Save data was cancelled");
                return false;
            }
            return true;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // False ends the sync chain here.
            if(!result){
                currentTask = null;
                return;
            }
            Log.d(THIS_TAG, "Save data was finish, to get more sync data");
            currentTask = null;
            // Requests the page after the new cursor; this repeats until onResult sees an empty
            // page.
            loadMembers();

        }
    }
    /**
     * Finds the two child views once per inflated row and keeps them with the row via its tag.
     */
    class MemberViewHolder {
        ImageView avatarView;
        TextView nameView;
        MemberViewHolder(View root){
            avatarView = (ImageView)root.findViewById(R.id.avatar_image);
            nameView = (TextView)root.findViewById(R.id.user_name);
        }

        /**
         * A null or empty avatar sets the default drawable directly; otherwise the stored path is
         * made absolute and loaded with avatarOptions. A null name becomes "", so a reused row
         * never keeps the previous member's name.
         */
        public void bind(EntityMember member, ImageLoader imageLoader) {
            String avatarUrlString = member.entityMemberAvatar;
            if( avatarUrlString!= null && !TextUtils.isEmpty(avatarUrlString) ) {
                imageLoader.displayImage(ImageUrls.toAbsoluteUrl(avatarUrlString), avatarView, avatarOptions);
            } else {
                Drawable avatar = getResources().getDrawable(R.drawable.default_hd_avatar);
                avatarView.setImageDrawable(avatar);
            }
            if(member.entityMemberUserName != null)
                nameView.setText(member.entityMemberUserName);
            else
                nameView.setText("");

        }
    }

    /**
     * Rows are the visible, filtered SortModels; each row's member is found through the model's
     * stored index into members.
     */
    public class MemberAdapter extends BaseAdapter {

        private ArrayList<EntityMember> members;
        private  ArrayList<SortModel> sortModels;

        public MemberAdapter(ArrayList<EntityMember> showMembers,ArrayList<SortModel> filterModels){
            super();
            members = showMembers;
            sortModels = filterModels;
        }

        @Override
        public int getCount() {
            // Counts visible rows, which can be fewer than the members.
            return sortModels.size();
        }

        @Override
        public Object getItem(int position) {
            SortModel sortModel = sortModels.get(position);
            // For example, a row whose model holds position 3 shows members.get(3).
            return members.get(sortModel.getPosition());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            EntityMember member = (EntityMember)getItem(position);
            MemberViewHolder memberViewHolder;
            // A new row is inflated only when there is no old row to reuse; a reused row gets its
            // holder back from the tag.
            if(view == null){
                view = getLayoutInflater().inflate(R.layout.entity_member_list_item,null);
                memberViewHolder = new MemberViewHolder(view);
                view.setTag(memberViewHolder);
            }else{
                memberViewHolder = (MemberViewHolder)view.getTag();
            }
            memberViewHolder.bind(member, imageLoader);
            return view;
        }

        /**
         * Scans the rows in order and returns the first whose sort letter, upper-cased, equals the
         * section character. For example, 'M' gives the first "M" row, '#' gives the first row
         * whose name does not start with A–Z, and -1 means no match.
         */
        public int  getPositionForSection(int section){
            for (int i = 0; i < getCount(); i++) {
                String sortStr = sortModels.get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Null for showMembers keeps the current member list, while the visible models are always
         * replaced and the list is redrawn.
         */
        public void updateData(ArrayList<EntityMember> showMembers,ArrayList<SortModel> filterModels){
            if(showMembers != null){
                members = showMembers;
            }
            sortModels = filterModels;
            notifyDataSetChanged();

        }




    }

    /**
     * The sort letter is the first pinyin character in upper case, or "#" when it is not A–Z. For
     * example, a pinyin of "li" gives "L" and a name starting with "3" gives "#". The position is
     * the member's index in the list being built.
     */
    private SortModel createSortModel(EntityMember member,int position){
        SortModel model = new SortModel();
        model.setName(member.entityMemberUserName);
        String letter = pinyinHelper.getPinyin(member.entityMemberUserName).substring(0, 1).toUpperCase();
        if (letter.matches("[A-Z]")) {
            model.setSortLetters(letter.toUpperCase());
        } else {
            model.setSortLetters("#");
        }
        model.setPosition(position);
        return model;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The clicked position is reduced by one before the adapter lookup, so list position 1
        // maps to adapter row 0.
        EntityMember member = (EntityMember)memberAdapter.getItem(position-1);
        if(functionName.equalsIgnoreCase("create_new_chat_session")){
            // With an existing session the chat opens at once; otherwise the user confirms first.
            if(hasChatSession(member)){
               AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                if(accountInfo!=null){
                    // Auto-connect is enabled for this local and remote account pair, with entity
                    // id 0, before the chat screen opens.
                    XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()),member.entityMemberAccountID,0);
                    // RESULT_OK tells the caller a chat was opened, and finish closes this list.
                    setResult(RESULT_OK);
                    Intent chatIntent = new Intent(EntityMemberActivity.this,ChattingActivity.class);
                    chatIntent.putExtra("local_account_id",Integer.parseInt(accountInfo.getAccountId()));
                    chatIntent.putExtra("remote_account_id", member.entityMemberAccountID);
                    chatIntent.putExtra("entity_id", 0);
                    chatIntent.putExtra("remote_name", member.entityMemberUserName);
                    startActivity(chatIntent);
                    // With no account info in AppState, the tap does nothing.
                    finish();
                }
            }else{
            showCreateChatConfirm(member);
            }

        }else{
            // The profile screen is opened with the member's account id and the member_query flag
            // set.
            Intent profileIntent = new Intent(EntityMemberActivity.this,CustomerProfileActivity.class);
            profileIntent.putExtra("account_id", member.entityMemberAccountID);
            profileIntent.putExtra("member_query", true);
            startActivity(profileIntent);
        }

    }

    /**
     * True only when account info exists and XMPPChatManager already has a session for this local
     * account, the member's account and entity 0.
     */
    private boolean hasChatSession(EntityMember member){
        AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
        if(accountInfo!=null){
            if(XMPPChatManager.getInstance().getSession(NumberUtil.toInt(accountInfo.getAccountId()),member.entityMemberAccountID,0)!=null){
                return true;
            }
        }
        return false;
    }

    /**
     * "Yes" runs the same steps as the direct path in onItemClick; "no" only closes the dialog.
     */
    private void showCreateChatConfirm(final EntityMember member){

        // The builder's context is wrapped in the Holo light dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(EntityMemberActivity.this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.create_member_chat_session_confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                if(accountInfo!=null){
                    XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()),member.entityMemberAccountID,0);
                    setResult(RESULT_OK);
                    Intent chatIntent = new Intent(EntityMemberActivity.this,ChattingActivity.class);
                    chatIntent.putExtra("local_account_id",Integer.parseInt(accountInfo.getAccountId()));
                    chatIntent.putExtra("remote_account_id", member.entityMemberAccountID);
                    chatIntent.putExtra("entity_id", 0);
                    chatIntent.putExtra("remote_name", member.entityMemberUserName);
                    startActivity(chatIntent);
                    finish();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();

    }
}
