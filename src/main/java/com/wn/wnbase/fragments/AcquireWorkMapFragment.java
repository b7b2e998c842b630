/*
 * Shows open help requests near the user as map markers and cycles through them one at a time in
 * an info panel, giving each a fixed number of seconds. A nearby-helpers request through
 * HelperManager is answered in onResult, which replaces the stored list, redraws the markers and
 * starts the cycle. The cycle then moves on through showNextHelper and updateCountdown. When no
 * more helpers qualify, or a request fails, scheduleRefresh posts the next request after a normal
 * or short delay. The refresh status, list, cycle position and timestamps live in WorkMapState,
 * and the two Runnables on refreshHandler carry the timing.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AsyncDownloader;
import com.wn.wnbase.util.AudioCache;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import merchant.callback4.Callback;
import merchant.chat.ChatSession;
import merchant.account.AccountInfo;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.audio.AudioPlayer;
import merchant.map.LocationInfo;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import merchant.help.HelpAnswersAndHelpsPage;
import merchant.help.HelpInfo;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Receives HelperManager results through onStart, onResult and onFailure, telling requests apart
 * by their request name.
 */
public class AcquireWorkMapFragment extends CustomLocationMapFragment implements HttpDataManager.HttpCallback {

    protected StateView statusView;
    private ImageView filterButton;

    /**
     * The cast holds because createPersistentState always builds a WorkMapState.
     */
    public WorkMapState getState() {
        return (WorkMapState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new WorkMapState();
    }

    private HelperManager helperRequester;
    /**
     * Values kept in mRefreshStatus: idle means nothing is pending or cycling, waiting means a
     * nearby request is in flight, and active means the info panel is cycling through helpers.
     */
    private final int refreshIdle = 0;
    private final int refreshWaiting = 1;
    private final int refreshActive = 2;
    /**
     * Refresh delays in seconds, measured from mLastRefreshTime. The urgent value is used after a
     * failed request.
     */
    private final int normalRefreshInterval = 30;
    private final int urgentRefreshInterval = 5;
    /**
     * Seconds each helper stays in the info panel before updateCountdown moves on.
     */
    private final int helperStayDuration = 6;

    /**
     * Carries countdownRunnable and reloadRunnable. removeCallbacks on this handler is how a
     * pending countdown or reload is cancelled.
     */
    private Handler refreshHandler = new Handler();

    private TextView staySecondsView;

    /**
     * Builds the per-fragment helpers and resets the refresh status. A fresh helper list is
     * created only on first creation, when there is no saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState == null) {
            getState().mNearbyHelpers = new ArrayList<HelpInfo>();
        }
        helperRequester = new HelperManager(getLifecycleHelper());
        // Avatars fall back to the default avatar for an empty or failing URL and are drawn with
        // corner radius 10.
        avatarOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar).cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10)).build();

        // Given to AudioPlayer.play below. A MSG_PLAY_FINISHED message stops playback.
        audioHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case AudioPlayer.MSG_PLAY_FINISHED:
                        AudioPlayer.getInstance().stop();
                        break;
                }
            }
        };

        // Starting idle makes the next onResume go through scheduleRefresh and load helpers.
        getState().mRefreshStatus = refreshIdle;
    }

    /**
     * Inflates the layout and caches the info panel views that showHelperDetail fills in later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acquire_work_map, container, false);

        filterButton = (ImageView) view.findViewById(R.id.works_filter_button);

        statusView = new StateView(activity, (RelativeLayout) view.findViewById(R.id.container_view));

        // Paired with removeListener in onDestroyView, so the listener is held only while the view
        // exists.
        WNBaseApplication.getGlobalConfig().addListener(this);

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryFilter();
            }
        });

        infoPanel = (RelativeLayout) view.findViewById(R.id.work_info_panel);
        soundIcon = (ImageView) infoPanel.findViewById(R.id.work_icon_sound);
        avatarView = (ImageView) infoPanel.findViewById(R.id.work_avatar);

        helperContentView = (TextView) infoPanel.findViewById(R.id.work_helper_content);
        prizeView = (TextView) infoPanel.findViewById(R.id.coin_prize_amount);
        distanceView = (TextView) infoPanel.findViewById(R.id.distance_label);
        acquirePanel = (RelativeLayout) infoPanel.findViewById(R.id.acquire_button_panel);
        staySecondsView = (TextView) infoPanel.findViewById(R.id.stay_seconds);
        acquireCountView = (TextView) infoPanel.findViewById(R.id.acquire_count);
        publishTimeView = (TextView) infoPanel.findViewById(R.id.publish_time);

        return view;
    }

    /**
     * Shows a four-column grid of checkable categories in a dialog. Nothing happens while the
     * category list in AppState is null or empty, for example before the category request has
     * returned.
     */
    private void showCategoryFilter() {
        if ((AppState.getInstance().helperCategories != null)
                && (AppState.getInstance().helperCategories.size() > 0)) {
            GridView categoryGV = new GridView(getActivity());
            categoryGV.setAdapter(new HelperCategoryAdapter());
            categoryGV.setNumColumns(4);
            categoryGV.setColumnWidth(getResources()
                    .getDimensionPixelOffset(R.dimen.public_message_create_date_panel_height));
            categoryGV.setHorizontalSpacing(getResources().getDimensionPixelOffset(
                    R.dimen.page_title_left_margin));
            categoryGV.setVerticalSpacing(getResources().getDimensionPixelOffset(
                    R.dimen.customer_trade_history_title_left_margin));

            AlertDialog.Builder categoryChoiceAlert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                    android.R.style.Theme_Holo_Light_Dialog));
            categoryChoiceAlert.setView(categoryGV);
            categoryChoiceAlert.setTitle("");
            categoryChoiceAlert.setPositiveButton(getString(R.string.cancel), null);
            // Checkbox changes are already written into AppState while the dialog is open. This
            // button persists the selection and reloads helpers with the new filter.
            categoryChoiceAlert.setNegativeButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            helperRequester.saveCategorySelection();

                            requestNearbyHelpers();
                        }
                    });

            categoryChoiceAlert.show();
        }
    }

    /**
     * Feeds the category grid straight from AppState.helperCategories, so checking a box edits
     * that shared list.
     */
    private class HelperCategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero items, so the grid asks for no rows.
            return AppState.getInstance().helperCategories == null ? 0 : AppState.getInstance()
                    .helperCategories.size();

        }

        @Override
        public Object getItem(int index) {
            // No null check is needed here: with a null list getCount is 0, so the grid never asks
            // for an item.
            return AppState.getInstance().helperCategories.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its holder when one is given. Otherwise it inflates a row
            // and tags it with a new holder.
            CategoryInfo categoryInfo = AppState.getInstance().helperCategories.get(index);
            CategoryViewHolder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.helper_category_item,
                        null);
                holder = new CategoryViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            holder.bind(categoryInfo, index);
            return convertView;
        }
    }

    /**
     * Holds one grid cell's views and the index of the category it currently shows. The index
     * changes when the cell is recycled for another position.
     */
    private class CategoryViewHolder {
        protected CheckBox checkBox;
        private ImageView iconView;
        private TextView descView;
        private int position;

        public CategoryViewHolder(View convertView) {
            checkBox = (CheckBox) convertView.findViewById(R.id.category_checkbox);
            iconView = (ImageView) convertView.findViewById(R.id.category_image);
            descView = (TextView) convertView.findViewById(R.id.category_desc);
        }

        private int getPosition() {
            return position;
        }

        /**
         * Rebinds the recycled cell to the category at index, then attaches a listener that writes
         * the checked state back to that category.
         */
        public void bind(CategoryInfo categoryInfo, int index) {
            // Removing the old listener first keeps setChecked from writing this category's state
            // into the category the cell showed before.
            checkBox.setOnCheckedChangeListener(null);
            if (categoryInfo.selected) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);

            }
            descView.setText(categoryInfo.name);
            // Must be set before updateIcon and the new listener run, because both read the
            // category through getPosition.
            this.position = index;

            updateIcon();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener resolves the category through getPosition when it fires, so it
                    // always edits the category currently bound to this cell.
                    AppState.getInstance().helperCategories.get(getPosition()).selected =
                            CategoryViewHolder.this.checkBox.isChecked();
                }
            });

        }

        /**
         * Picks the icon from the category code. Codes "1" to "9" each select a drawable, and any
         * other code sets no image.
         */
        public void updateIcon() {
            CategoryInfo categoryInfo = AppState.getInstance().helperCategories.get(getPosition());
            if (categoryInfo.code.equals("1")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_iccodeand));
            } else if (categoryInfo.code.equals("2")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
            } else if (categoryInfo.code.equals("3")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_ichousekeeping));
            } else if (categoryInfo.code.equals("4")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icprivatetutor));
            } else if (categoryInfo.code.equals("5")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_imaintenance));
            } else if (categoryInfo.code.equals("6")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_ichandling));
            } else if (categoryInfo.code.equals("7")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icthe_rescue));
            } else if (categoryInfo.code.equals("8")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icinquiries));
            } else if (categoryInfo.code.equals("9")) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icother));
            }
        }
    }

    /**
     * Unregisters the listener added in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WNBaseApplication.getGlobalConfig().removeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The categories live in the shared AppState, so they are fetched only while no list
        // has been loaded.
        if (AppState.getInstance().getHelperCategories() == null) {
            // Handed over as a WeakReference, so the request keeps no strong reference to this
            // fragment.
            helperRequester.getHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Starts a nearby-helpers request and marks the refresh as waiting. Every call also hides the
     * info panel and cancels pending countdown and reload callbacks, so no timer fires while the
     * response is outstanding.
     */
    protected void requestNearbyHelpers() {
        infoPanel.setVisibility(View.GONE);
        refreshHandler.removeCallbacks(countdownRunnable);
        refreshHandler.removeCallbacks(reloadRunnable);
        String distanceFilter = AppState.getInstance().getDistanceFilter();
        double lat = 0;
        double lng = 0;
        // A chosen address in AppState takes priority over the device location from
        // LocationHelper.
        if (AppState.getInstance().currentAddressInfo == null) {
            lat = LocationHelper.getInstance().getLatitude();
            lng = LocationHelper.getInstance().getLongitude();
        } else {
            lat = AppState.getInstance().currentAddressInfo.getLat();
            lng = AppState.getInstance().currentAddressInfo.getLng();
        }
        // Without an entity in AppState the request sends entity id 0.
        int entity_id = 0;
        if (AppState.getInstance().getEntity() != null) {
            entity_id = AppState.getInstance().getEntity().getEntity_id();
        }

        getState().mRefreshStatus = refreshWaiting;
        // Time is kept in seconds. scheduleRefresh compares against this value to decide whether a
        // new request is due.
        getState().mLastRefreshTime = DateTimeUtils.now() / 1000;
        helperRequester.findNearbyGrabHelper(entity_id, 0, lat, lng, distanceFilter,
                AppState.getInstance().helperCategories, new WeakReference<HttpDataManager.HttpCallback>(
                this));
    }

    /**
     * Shows the loading state for every request except the category request, which runs without a
     * spinner.
     */
    @Override
    public void onStart(String requestName) {
        if (isAttached() && !requestName.equals("get_helper_category")) {
            statusView.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    /**
     * Ignores results once the fragment is detached. A category result rebuilds the shared
     * category list. A nearby-helpers result either schedules a quick retry on failure, or
     * refreshes markers and restarts the cycle on success.
     */
    @Override
    public void onResult(String requestName, Boolean success, String msg, Object result) {
        if (!isAttached()) {
            return;
        }
        if (requestName.equals("get_helper_category")) {
            if (success) {
                // The list is replaced rather than appended to, and stays empty if the response
                // carries no categories.
                AppState.getInstance().helperCategories = new ArrayList<CategoryInfo>();
                CategoriesResponse response = (CategoriesResponse) result;
                CategoryInfo[] helperCategories = response.categories;
                if (helperCategories != null) {
                    AppState.getInstance().helperCategories.addAll(Arrays.asList(helperCategories));
                }

                // Reapplies the saved checked states to the freshly loaded categories.
                helperRequester.restoreCategorySelection();

            }
            // The message is shown whether or not the category request succeeded.
            showToast(msg);
        } else {
            statusView.setState(StateView.ViewState.STATE_NULL);
            if (requestName.equalsIgnoreCase("find_nearby_grab_helper")) {
                if (!success) {
                    // Failure retries after the urgent interval.
                    scheduleRefresh(true);
                    showToast(msg);
                } else {
                    HelpAnswersAndHelpsPage page = (HelpAnswersAndHelpsPage) result;
                    // When the page has no helps array the previous list is kept, and markers and
                    // the cycle run over it again.
                    if (page.helps != null) {
                        getState().mNearbyHelpers.clear();
                        Collections.addAll(getState().mNearbyHelpers, page.helps);
                    }
                    addHelperMarkers();
                    // Redraws the current-position marker before the new cycle starts.
                    markCurrentLocation();
                    startHelperCycle();
                }
            }
        }
    }

    /**
     * Replaces all helper and answer markers with one marker per helper that passes the filters.
     * Each marker carries the helpID as userData for createView.
     */
    private void addHelperMarkers() {
        removeByTag("tag_helper");
        removeByTag("tag_answer");

        long currentTime = DateTimeUtils.toMillis(new Date()) / 1000;
        for (int i = 0; i < getState().mNearbyHelpers.size(); i++) {
            HelpInfo help = getState().mNearbyHelpers.get(i);
            // A help at exactly 0,0 has no usable address and is skipped.
            if ((help.helpContent.helpAddress.lat == 0) && (help.helpContent.helpAddress.lng == 0)) {
                continue;
            }
            // Helps posted by the current account and entity are not shown.
            if (UserAccountManager.isAccountAndEntity(help.accountID, help.entityID)) {
                continue;
            }

            // Example: status 3 with helpHasGrabbed 0 fails this test and is skipped. Status 2,
            // not grabbed, last updated 400 seconds ago passes here but fails the inner test.
            if ((help.helpStatus <= 2) || (NumberUtil.toInt(help.helpHasGrabbed) >= 1)) {

                // finished helps stay on the map for five minutes after their last update
                if ((help.helpStatus != 2) || (NumberUtil.toInt(help.helpHasGrabbed) >= 1)
                        || (help.helpLastUpdateTime + 300 >= currentTime)) {

                    LocationInfo helperInfo = new LocationInfo();
                    // The same id is later passed to focusLocation in showHelperDetail. userData
                    // carries helpID so createView can look the help up again.
                    String helpID = "tag_helper_" + help.helpID;

                    helperInfo.lat = help.helpContent.helpAddress.lat;
                    helperInfo.lng = help.helpContent.helpAddress.lng;
                    // helpLastUpdateTime is in seconds, so it is multiplied by 1000 before being
                    // turned into a date for PrettyTime.
                    helperInfo.content1 = timeFormatter.format(DateTimeUtils.toDate(help.helpLastUpdateTime * 1000));
                    helperInfo.title = help.userName + getString(R.string.send_help);
                    helperInfo.content = help.helpContent.contentText;
                    // The category code is turned into a string so categoryBubbleIcon can compare
                    // it.
                    helperInfo.bubbleDrawableID = categoryBubbleIcon("" + help.helpCategoryCode);

                    helperInfo.tag = "tag_helper";
                    helperInfo.id = helpID;
                    helperInfo.titleColorID = R.color.send_help_text_color_on_map;
                    helperInfo.contentColorID = R.color.app_content_text_color;
                    helperInfo.content1ColorID = R.color.app_content_text_color;
                    helperInfo.showInfo = true;
                    helperInfo.userData = help.helpID;
                    addLocation(helperInfo);
                }

            }
        }
    }

    /**
     * Requests helpers at once if the interval since the last request has passed. Otherwise it
     * goes idle and posts reloadRunnable for the remaining seconds. Example: last refresh at 100,
     * quick mode (5 s), now 103 gives 103 > 105 false, so the reload is posted after 100+5-103 = 2
     * seconds. At now 106 the request runs immediately.
     */
    private void scheduleRefresh(boolean quick) {
        infoPanel.setVisibility(View.GONE);
        long refreshInterval = normalRefreshInterval;
        if (quick) {
            refreshInterval = urgentRefreshInterval;
        }
        long now = DateTimeUtils.now() / 1000;
        if (now > getState().mLastRefreshTime + refreshInterval) {
            Log.d("NearbyHelperMapFragment", "current time " + now + " " + getState().mLastRefreshTime);
            requestNearbyHelpers();
        } else {
            // Idle rather than waiting while the delayed reload is pending, so onResume
            // reschedules instead of assuming a request is in flight.
            getState().mRefreshStatus = refreshIdle;
            // Clears any earlier reload so only one is ever queued.
            refreshHandler.removeCallbacks(reloadRunnable);
            long nextFind = getState().mLastRefreshTime + refreshInterval - now;
            refreshHandler.postDelayed(reloadRunnable, nextFind * 1000);
        }
    }

    /**
     * Maps a category code to its map bubble drawable. Codes "1" to "8" each have their own, and
     * anything else, including "9", gets the generic bubble.
     */
    private int categoryBubbleIcon(String category) {
        if (category.equals("1")) {
            return R.drawable.t_bubble_codeand;
        } else if (category.equals("2")) {
            return R.drawable.t_bubbledo_sth_for_sb;
        } else if (category.equals("3")) {
            return R.drawable.t_bubblehousekeeping;
        } else if (category.equals("4")) {
            return R.drawable.t_bubblesprivatetutor;
        } else if (category.equals("5")) {
            return R.drawable.t_bubbleimaintenance;
        } else if (category.equals("6")) {
            return R.drawable.t_bubblehandling;
        } else if (category.equals("7")) {
            return R.drawable.t_bubblethe_rescue;
        } else if (category.equals("8")) {
            return R.drawable.t_bubbleinquiries;
        } else {
            return R.drawable.t_bubbleother;
        }
    }

    /**
     * Transport failure. A failed category request is only logged. Any other request schedules a
     * quick retry and clears the loading state.
     */
    @Override
    public void onFailure(String requestName, int code) {
        Log.e("NearbyHelperMapFragment", getString(R.string.server_error)
                + ", " + requestName + "  " + "code:" + code);
        if (!requestName.equals("get_helper_category")) {
            scheduleRefresh(true);
            statusView.setState(StateView.ViewState.STATE_NULL);
        }
    }

    private TextView helperContentView;

    /**
     * Cancels requests, timers, playback and any audio download while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        helperRequester.cancelAll();
        statusView.setState(StateView.ViewState.STATE_NULL);
        refreshHandler.removeCallbacks(countdownRunnable);
        refreshHandler.removeCallbacks(reloadRunnable);
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }
        if (audioLoader != null) {
            audioLoader.cancel();
            audioLoader = null;
        }
        // An interrupted request will never report back, so waiting drops to idle and onResume can
        // request again. Active keeps its state so onResume resumes the countdown.
        if (getState().mRefreshStatus == refreshWaiting) {
            getState().mRefreshStatus = refreshIdle;
        }
    }

    private ImageView soundIcon;
    private ImageView avatarView;
    private DisplayImageOptions avatarOptions;
    private Handler audioHandler;
    private TextView prizeView;
    private TextView distanceView;

    /**
     * Linear search by helpID string. Returns null when no stored helper matches.
     */
    private HelpInfo findHelperById(String helperID) {

        for (int i = 0; i < getState().mNearbyHelpers.size(); i++) {
            HelpInfo help = getState().mNearbyHelpers.get(i);
            if (help.helpID.equals(helperID)) {
                return help;
            }
        }
        return null;
    }

    /**
     * Entity id 0 means a personal posting, which opens the customer profile. Otherwise the entity
     * page opens.
     */
    private void openHelperProfile(HelpInfo helperInfo) {
        if (helperInfo.entityID == 0) {
            Intent myIntent = new Intent(getActivity(), CustomerProfileActivity.class);
            myIntent.putExtra("account_id", helperInfo.accountID);
            myIntent.putExtra("member_query", false);
            startActivity(myIntent);
        } else {
            Intent myIntent = new Intent(getActivity(), EntityActivity.class);
            myIntent.putExtra("entity_id", helperInfo.entityID);
            startActivity(myIntent);
        }
    }

    /**
     * Builds the info window for a map marker, looking the helper up through the helpID kept in
     * userData. If the helper is no longer in the list, the inflated view is returned unfilled and
     * without listeners.
     */
    @Override
    public View createView(LocationInfo location) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.acquire_work_map_info_view, null);
        RelativeLayout acquirePanel = (RelativeLayout) view.findViewById(R.id.acquire_work_panel);
        ImageView imageView = (ImageView) view.findViewById(R.id.avatar_image);
        TextView contentTextView = (TextView) view.findViewById(R.id.helper_content);
        TextView distance = (TextView) view.findViewById(R.id.distance_label);
        TextView prize = (TextView) view.findViewById(R.id.coin_prize_amount);
        TextView acquireCount = (TextView) view.findViewById(R.id.workers_count);
        ImageView chatButton = (ImageView) view.findViewById(R.id.chat_icon);
        ImageView playButton = (ImageView) view.findViewById(R.id.audio_icon);
        TextView unreadCount = (TextView) view.findViewById(R.id.chat_badge);
        TextView acquireButton = (TextView) view.findViewById(R.id.acquire_button);
        final HelpInfo helperInfo = findHelperById(location.userData);
        if (helperInfo == null) {
            return view;
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelperProfile(helperInfo);
            }
        });

        acquirePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailIntent = new Intent(getActivity(), HelperDetailListActivity.class);
                // HelperDetailListActivity receives the id as an int, so the string helpID is
                // converted.
                detailIntent.putExtra("helper_id", NumberUtil.toInt(helperInfo.helpID));
                startActivity(detailIntent);
            }
        });

        String avatarUrl = ImageUrls.avatarUrl(helperInfo.accountID);
        ImageLoader.getInstance().displayImage(avatarUrl, imageView, avatarOptions);
        contentTextView.setText(helperInfo.helpContent.contentText);
        distance.setText(helperInfo.helpDistance);

        prize.setText("赏金" + helperInfo.helpCoinPrize);
        acquireCount.setText("共有" + helperInfo.workersCount + "人抢");

        // Only the first audio attachment is playable. Without attachments the play button is
        // hidden.
        if ((helperInfo.helpContent.contentAudios != null) && (helperInfo.helpContent.contentAudios.length > 0)) {
            final String audioPath = helperInfo.helpContent.contentAudios[0].file;
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    playAudio(audioPath);
                }
            });
        } else {
            playButton.setVisibility(View.GONE);
        }
        AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
        // With no account info there is no chat session, and the local account id below becomes 0.
        final ChatSession session = accountInfo == null ? null : XMPPChatManager.getInstance().getSession(
                NumberUtil.toInt(accountInfo.getAccountId()), helperInfo.accountID, helperInfo.entityID);
        final int remoteAccountID = helperInfo.accountID;
        final int entityID = helperInfo.entityID;
        final String remoteName = entityID > 0 ? helperInfo.entityName : helperInfo.userName;
        final int localAccountID = accountInfo == null ? 0 : NumberUtil.toInt(accountInfo.getAccountId());
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before login the values captured above were computed without an account, so the
                // login callback reads the account again and rebuilds them before opening the
                // chat.
                if (!AppState.getInstance().hasLogined()) {
                    BaseActivity currentActivity = (BaseActivity) getActivity();
                    currentActivity.requestLogin(new Callback() {
                        @Override
                        public void onAction() {
                            AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                            ChatSession session = accountInfo == null ? null : XMPPChatManager.getInstance().getSession(
                                    NumberUtil.toInt(accountInfo.getAccountId()), helperInfo.accountID,
                                    helperInfo.entityID);

                            final int remoteAccountID = helperInfo.accountID;
                            final int entityID = helperInfo.entityID;
                            final String remoteName = entityID > 0 ? helperInfo.entityName : helperInfo.userName;
                            final int localAccountID = accountInfo == null ? 0 : NumberUtil.toInt(accountInfo
                                    .getAccountId());
                            XMPPChatManager.getInstance().enableAutoConnect(localAccountID, remoteAccountID, entityID);
                            Intent intent = new Intent(getActivity(), ChattingActivity.class);
                            intent.putExtra("local_account_id", localAccountID);
                            intent.putExtra("remote_account_id", remoteAccountID);
                            intent.putExtra("entity_id", entityID);
                            if (remoteName != null) {
                                intent.putExtra("remote_name", remoteName);
                            }
                            startActivity(intent);
                        }
                    });
                } else {
                    XMPPChatManager.getInstance().enableAutoConnect(localAccountID, remoteAccountID, entityID);
                    Intent intent = new Intent(getActivity(), ChattingActivity.class);
                    intent.putExtra("local_account_id", localAccountID);
                    intent.putExtra("remote_account_id", remoteAccountID);
                    intent.putExtra("entity_id", entityID);
                    if (remoteName != null) {
                        intent.putExtra("remote_name", remoteName);
                    }
                    startActivity(intent);
                }
            }
        });
        // The unread badge appears only when a session exists and has a positive new-message
        // count.
        if ((session == null) || (session.mSessionNewMsgCount <= 0)) {
            unreadCount.setVisibility(View.GONE);
        } else {
            unreadCount.setText(session.mSessionNewMsgCount + "");
        }

        // Same rule as the info panel in showHelperDetail: fewer than 3 workers, not grabbed, and
        // status below 2.
        if ((helperInfo.workersCount < 3) && (NumberUtil.toInt(helperInfo.helpHasGrabbed) <= 0)
                && (helperInfo.helpStatus < 2)) {
            final String helpID = helperInfo.helpID;
            acquireButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppState.getInstance().hasLogined()) {
                        BaseActivity currentActivity = (BaseActivity) getActivity();
                        currentActivity.requestLogin(new Callback() {
                            @Override
                            public void onAction() {
                                refreshHandler.removeCallbacks(countdownRunnable);
                                // Zeroing the last refresh time and going idle makes the next
                                // onResume find the interval passed and reload helpers
                                // immediately, for example 0 + 30 < now.
                                getState().mLastRefreshTime = 0;
                                getState().mRefreshStatus = refreshIdle;

                                Intent detailIntent = new Intent(getActivity(), HelpAndAnswerActivity.class);
                                detailIntent.putExtra("HELP_ID_KEY", helpID);

                                // Started through the activity, so request code 4002 reaches the
                                // activity rather than this fragment.
                                getActivity().startActivityForResult(detailIntent, 4002);
                            }
                        });
                    } else {
                        refreshHandler.removeCallbacks(countdownRunnable);
                        getState().mLastRefreshTime = 0;
                        getState().mRefreshStatus = refreshIdle;

                        Intent detailIntent = new Intent(getActivity(), HelpAndAnswerActivity.class);
                        detailIntent.putExtra("HELP_ID_KEY", helpID);

                        getActivity().startActivityForResult(detailIntent, 4002);
                    }
                }
            });
        } else {
            acquireButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Idle, or a refresh requested through AppState, goes back through scheduleRefresh.
        // Active resumes the countdown. Waiting does nothing because a request is still pending.
        if ((getState().mRefreshStatus == refreshIdle) || (AppState.getInstance().mNeedRefreshHelpers)) {
            scheduleRefresh(false);
            // The AppState flag is cleared after use, so an external refresh request triggers one
            // reload only.
            AppState.getInstance().mNeedRefreshHelpers = false;
        } else {
            if (getState().mRefreshStatus == refreshActive) {
                updateCountdown();
            }
        }
    }

    /**
     * The pending audio download, if any, and the temp file last handed to the player.
     */
    private AsyncDownloader audioLoader;
    private File lastSoundFile;

    // copies the cached audio into a temporary file and plays it
    private void playSound(final AudioCache.CacheEntry cacheEntry) throws Exception {
        if (cacheEntry != null) {
            File targetDir = StorageUtil.getCacheDir(getActivity());
            // Deleting the previous temp file keeps at most one copied sound file on disk.
            // onDestroy removes the last one.
            if (lastSoundFile != null) {
                lastSoundFile.delete();
            }
            File soundFile = File.createTempFile("tmpSound", ".spx", targetDir);
            lastSoundFile = soundFile;
            cacheEntry.copyTo(soundFile);
            // audioHandler receives the finish message from the player.
            AudioPlayer.getInstance().play(soundFile.getAbsolutePath(), audioHandler);
        }
    }

    /**
     * Toggles playback. A tap while anything is playing only stops it. Otherwise the file is
     * played from the cache or downloaded first.
     */
    private void playAudio(String audioFileName) {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        } else {
            // Cancels an earlier download so a late result cannot start a second sound.
            if (audioLoader != null) {
                audioLoader.cancel();
                audioLoader = null;
            }
            // Names not starting with "http:" or "https:" are treated as ids and turned into a
            // download URL.
            if (!audioFileName.startsWith("http:") && !audioFileName.startsWith("https:")) {
                audioFileName = "http://media.example/apiv1/audio/download?audio=" + audioFileName;
            }

            AudioCache.CacheEntry cacheEntry;
            try {
                // Exceptions from the cache lookup or from copying abort the tap silently.
                cacheEntry = WNBaseApplication.getInstance().fileCache.get(audioFileName);
                if (cacheEntry != null) {
                    playSound(cacheEntry);
                    return;
                }
            } catch (Exception e) {
                return;
            }
            // After a successful download the cache is read again by the returned filePath and
            // played. A failed download does nothing.
            audioLoader = new AsyncDownloader(audioFileName, audioFileName,
                    new AsyncDownloader.DownloadListener() {
                        @Override
                        public void onDownloadResult(boolean result, String filePath) {
                            if (result) {
                                AudioCache.CacheEntry cacheEntry;
                                try {
                                    cacheEntry = WNBaseApplication.getInstance().fileCache.get(filePath);
                                    playSound(cacheEntry);

                                } catch (Exception e) {
                                    // playback failure is ignored
                                }

                            }
                        }
                    });
            audioLoader.start();
        }
    }

    private TextView acquireCountView;
    private TextView publishTimeView;

    // advances to the next helper that may still be shown in the info panel
    private HelpInfo nextHelperToShow() {
        // The scan starts just after the current index. Example: last shown at index 2 means the
        // scan begins at 3. With index -1 it begins at 0.
        getState().mCurrentShowHelperIndex += 1;

        if (getState().mCurrentShowHelperIndex < getState().mNearbyHelpers.size()) {
            long currentTime = DateTimeUtils.toMillis(new Date()) / 1000;
            for (int i = getState().mCurrentShowHelperIndex; i < getState().mNearbyHelpers.size(); i++) {
                HelpInfo help = getState().mNearbyHelpers.get(i);

                if ((help.helpContent.helpAddress.lat == 0) && (help.helpContent.helpAddress.lng == 0)) {
                    Log.d("NearbyHelperMapFragment", "skip id " + help.helpID + " invalid loc");
                    continue;
                }
                if (UserAccountManager.isAccountAndEntity(help.accountID, help.entityID)) {
                    continue;
                }

                // Example: status 1 with helpHasGrabbed 1 is skipped here. Status 0 with 3 workers
                // passes here, but the next test skips it unless it was updated within the last
                // 300 seconds.
                if ((help.helpStatus <= 2) && ((NumberUtil.toInt(help.helpHasGrabbed) <= 0) || (help.helpStatus != 1))) {
                    if (((help.workersCount < 3) && (help.helpStatus < 2)) || (help.helpLastUpdateTime + 300 >= currentTime)) {
                        // Stores the match's index so the next call continues after it.
                        getState().mCurrentShowHelperIndex = i;
                        return getState().mNearbyHelpers.get(getState().mCurrentShowHelperIndex);
                    } else {
                        Log.d("NearbyHelperMapFragment", "skip id " + help.helpID + " " + help.workersCount + " "
                                + NumberUtil.toInt(help.helpHasGrabbed) + help.helpStatus);
                    }
                } else {
                    Log.d("NearbyHelperMapFragment", "skip id " + help.helpID + " " + help.workersCount + " "
                            + NumberUtil.toInt(help.helpHasGrabbed) + help.helpStatus);
                }

            }
        }
        return null;
    }

    /**
     * An empty list schedules a normal refresh. Otherwise it cancels any pending reload, shows the
     * panel, marks the state active and resumes from the last shown helper.
     */
    private void startHelperCycle() {
        if (getState().mNearbyHelpers.size() <= 0) {
            scheduleRefresh(false);
        } else {
            refreshHandler.removeCallbacks(reloadRunnable);
            infoPanel.setVisibility(View.VISIBLE);
            getState().mRefreshStatus = refreshActive;
            getState().mCurrentShowHelperIndex = -1;
            // If the last shown helper is still in the new list, the cycle continues after it.
            // Otherwise the index stays -1 and the cycle starts from the first helper.
            if (getState().mLastShowHelperID > 0) {
                for (int i = 0; i < getState().mNearbyHelpers.size(); i++) {
                    HelpInfo help = getState().mNearbyHelpers.get(i);
                    if (NumberUtil.toInt(help.helpID) == getState().mLastShowHelperID) {
                        getState().mCurrentShowHelperIndex = i;
                        Log.d("NearbyHelperMapFragment", "index = " + i + " size = " + getState().mLastShowHelperID);
                        break;
                    }
                }
            }
            showNextHelper();
        }
    }

    /**
     * Shows the next qualifying helper. When none is left, it forgets the last shown id so the
     * next cycle starts from the beginning, and waits for a normal refresh.
     */
    private void showNextHelper() {
        HelpInfo help = nextHelperToShow();
        if (help == null) {
            getState().mLastShowHelperID = -1;
            scheduleRefresh(false);
        } else {
            showHelperDetail(help);
        }
    }

    /**
     * Fills the info panel for one helper, records when its stay started, starts the one-second
     * countdown and centres the map on its marker.
     */
    private void showHelperDetail(final HelpInfo helpInfo) {
        if ((helpInfo.helpContent.contentAudios == null) || (helpInfo.helpContent.contentAudios.length == 0)) {
            soundIcon.setVisibility(View.GONE);
        } else {
            soundIcon.setVisibility(View.VISIBLE);
            final String audioPath = helpInfo.helpContent.contentAudios[0].file;
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playAudio(audioPath);
                }
            });
        }

        String avatarUrl = ImageUrls.avatarUrl(helpInfo.accountID);
        ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarOptions);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelperProfile(helpInfo);
            }
        });

        helperContentView.setText(helpInfo.helpContent.contentText);
        prizeView.setText("赏金" + helpInfo.helpCoinPrize);
        distanceView.setText(helpInfo.helpDistance);
        acquireCountView.setText("共有" + helpInfo.helpAnswerCount + "人抢");
        // updateCountdown measures the stay from this second-based timestamp.
        getState().mHelperStartRefreshTime = DateTimeUtils.now() / 1000;
        staySecondsView.setText("" + helperStayDuration + "秒");
        publishTimeView.setText(timeFormatter.format(DateTimeUtils.toDate(helpInfo.helpLastUpdateTime * 1000)));
        // Recorded so startHelperCycle can continue after this helper when the list reloads.
        getState().mLastShowHelperID = NumberUtil.toInt(helpInfo.helpID);

        if ((helpInfo.workersCount < 3) && (NumberUtil.toInt(helpInfo.helpHasGrabbed) <= 0)
                && (helpInfo.helpStatus < 2)) {
            acquirePanel.setVisibility(View.VISIBLE);
            acquirePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshHandler.removeCallbacks(countdownRunnable);
                    getState().mLastRefreshTime = 0;
                    getState().mRefreshStatus = refreshIdle;

                    Intent detailIntent = new Intent(getActivity(), HelpAndAnswerActivity.class);
                    detailIntent.putExtra("HELP_ID_KEY", helpInfo.helpID);

                    getActivity().startActivityForResult(detailIntent, 4002);
                }
            });

        } else {
            // INVISIBLE rather than GONE keeps the panel's space in the layout.
            acquirePanel.setVisibility(View.INVISIBLE);
        }

        // Clearing before posting keeps a single countdown tick queued.
        refreshHandler.removeCallbacks(countdownRunnable);
        refreshHandler.postDelayed(countdownRunnable, 1000);

        // Uses the same id that addHelperMarkers gave this helper's marker.
        focusLocation("tag_helper_" + helpInfo.helpID);
    }

    private RelativeLayout infoPanel;
    private RelativeLayout acquirePanel;

    /**
     * Posted on refreshHandler. One ticks the stay countdown, the other reloads helpers when a
     * scheduled delay ends.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
        }
    };

    Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            requestNearbyHelpers();
        }
    };

    // ticks the stay countdown every second and moves on when it runs out
    private void updateCountdown() {
        // Example: stay started at 200, now 202 gives 6-2 = 4, so the label shows 4 and the tick
        // repeats after 1 s. At now 206 left is 0, so the label shows 0 and the next helper is
        // posted.
        long now = DateTimeUtils.now() / 1000;
        long passTime = now - getState().mHelperStartRefreshTime;
        long left = helperStayDuration - passTime;
        if (left <= 0) {
            staySecondsView.setText("0秒");
            refreshHandler.removeCallbacks(countdownRunnable);
            // Posting instead of calling showNextHelper directly lets the current tick return
            // first.
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNextHelper();
                }
            });
        } else {
            staySecondsView.setText("" + left + "秒");
            refreshHandler.removeCallbacks(countdownRunnable);
            refreshHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * Refresh and cycle state kept across recreation through PersistentState. mRefreshStatus holds
     * one of the refresh constants, times are in seconds, mCurrentShowHelperIndex is -1 before the
     * first helper of a cycle, and mLastShowHelperID is -1 once a cycle has run out.
     */
    protected static class WorkMapState extends PersistentState {
        protected int mRefreshStatus;
        protected long mHelperStartRefreshTime;
        protected ArrayList<HelpInfo> mNearbyHelpers;
        protected int mCurrentShowHelperIndex;
        protected long mLastRefreshTime;
        protected int mLastShowHelperID;
    }

    /**
     * One PrettyTime instance formats relative publish times for all markers and panels.
     */
    private static final PrettyTime timeFormatter = new PrettyTime();

    /**
     * Removes the last temp sound file, which onStop leaves in place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("NearbyHelperMapFragment", "on Destroy");
        if (lastSoundFile != null) {
            lastSoundFile.delete();
            lastSoundFile = null;
        }
    }

}
