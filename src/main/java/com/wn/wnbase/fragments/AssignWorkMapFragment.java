/*
 * Shows one help request and the answers posted to it as markers on a map, and lets the requester
 * assign the work to one answerer. On a fresh create the request comes from the "helper" argument.
 * loadHelperAnswers then asks HelperManager for the answers, and the HttpCallback methods store
 * the reply in AssignWorkState and call addMapMarkers, which builds one LocationInfo for the
 * request and one for each located answer. createView, an override of the base map fragment, turns
 * a marker into an info view bound from the stored state. The StateView also acts as the in-flight
 * flag: loads run only while it is STATE_NULL, onStart sets loading, and results, failures and
 * onStop reset it.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HelperManager;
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
import java.util.Date;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.callback4.Callback;
import merchant.chat.ChatSession;
import merchant.map.LocationInfo;
import merchant.audio.AudioPlayer;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.help.AnswerInfo;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import merchant.help.HelpAnswersResponse;
import merchant.help.HelpInfo;
import merchant.common.ImageUrls;
import merchant.common.StateView;

import org.ocpsoft.prettytime.PrettyTime;

public class AssignWorkMapFragment extends CustomLocationMapFragment implements HttpDataManager.HttpCallback {

    /**
     * Marker tag for the single help-request marker; createView sends any marker with this tag to
     * the request view and every other tag to the answer view.
     */
    private static final String TAG_HELPER = "tag_helper";
    /**
     * Prefix for a request marker id; the help id is appended in addMapMarkers.
     */
    private static final String TAG_HELPER_PREFIX = TAG_HELPER + "_";

    /**
     * Marker tag shared by all answer markers, so removeByTag can clear them together before a
     * redraw.
     */
    private static final String TAG_ANSWER = "tag_answer";
    /**
     * Prefix for an answer marker id; the answer id is appended so each answer marker gets its own
     * id.
     */
    private static final String TAG_ANSWER_PREFIX = TAG_ANSWER + "_";

    private static final String LOG_TAG = AssignWorkMapFragment.class.getSimpleName();

    public AssignWorkMapFragment() {
        super();
    }

    /**
     * State kept across recreation through PersistentState: the request being shown, its answers
     * and whether a location fix existed on first creation.
     */
    protected static class AssignWorkState extends PersistentState {
        private boolean mLocationGotten;
        private HelpInfo mHelper;
        /**
         * Refilled as a whole on each successful answer load; findAnswerById and addMapMarkers
         * read from it.
         */
        private ArrayList<AnswerInfo> mHelperAnswers;
    }

    /**
     * The cast holds because createPersistentState below always builds an AssignWorkState.
     */
    public AssignWorkState getState() {
        return (AssignWorkState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new AssignWorkState();
    }

    /**
     * Also serves as the busy flag that loadHelperAnswers checks before starting a request.
     */
    protected StateView stateManager;
    private HelperManager helperRequestManager;
    /**
     * Built once in onCreate and shared by the avatars in both kinds of info view.
     */
    private DisplayImageOptions avatarDisplayOptions;
    /**
     * Holds the pending clip download so a new playback request or onStop can cancel it.
     */
    private AsyncDownloader audioDownloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // fresh create
            Bundle params = getArguments();
            // getArguments must be non-null on a fresh create, or this lookup throws; a missing
            // "helper" key leaves mHelper null, and loadHelperAnswers then does nothing.
            if (params.containsKey("helper")) {
                getState().mHelper = (HelpInfo) params.getSerializable("helper");
            }
            // Set only on a fresh create; after recreation the list is expected to come back with
            // the persisted state.
            getState().mHelperAnswers = new ArrayList<AnswerInfo>();
        }
        helperRequestManager = new HelperManager(getLifecycleHelper());
        // Missing or failed avatar URLs fall back to the default avatar, and images are cached in
        // memory and on disk and drawn with rounded corners of radius 10.
        avatarDisplayOptions =
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.default_hd_avatar)
                        .showImageOnFail(R.drawable.default_hd_avatar)
                        .cacheInMemory(true).cacheOnDisk(true)
                        .displayer(new RoundedBitmapDisplayer(10))
                        .build();
        // Passed to AudioPlayer in playRecording. MSG_PLAY_FINISHED stops the player.
        mediaHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // playback finished
                    case AudioPlayer.MSG_PLAY_FINISHED: {
                        AudioPlayer.getInstance().stop();
                        break;
                    }
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_helper_map, parent, false);
        stateManager = new StateView(getActivity(),
                (RelativeLayout) view.findViewById(R.id.container_view));
        // Starts idle so that the first loadHelperAnswers call passes its STATE_NULL check.
        stateManager.setState(StateView.ViewState.STATE_NULL);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WNBaseApplication.getGlobalConfig().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the last temp playback copy; later plays create a fresh one.
        if (tmpSoundFile != null) {
            tmpSoundFile.delete();
            tmpSoundFile = null;
        }


    }

    /**
     * Loads the full answer list for the current request. The STATE_NULL check skips the call
     * while another request is running, because onStart moves the view to loading and only a
     * result, failure or onStop moves it back.
     */
    public void loadHelperAnswers() {
        if (stateManager.getState() == StateView.ViewState.STATE_NULL &&
                getState().mHelper != null) {

            // get map pin
            getState().mHelperAnswers.clear();
            // The list was just cleared, so the offset passed here is always 0 and the search
            // starts from the first answer.
            helperRequestManager.searchAllAnswer(getState().mHelper.helpID, getState().mHelperAnswers.size(),
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            // Records whether LocationHelper already had a fix when the fragment was first set up;
            // it is not refreshed later.
            if (LocationHelper.getInstance().isLocated())
                getState().mLocationGotten = true;
            else
                getState().mLocationGotten = false;

            // Runs only on a fresh create; after recreation no reload starts here.
            loadHelperAnswers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared flag is cleared before reloading, so one raised flag triggers one reload.
        if (AppState.getInstance().mNeedRefreshHelpers) {
            AppState.getInstance().mNeedRefreshHelpers = false;
            loadHelperAnswers();
        }
    }

    @Override
    public void onStart(String tag) {
        // Callbacks that arrive after the fragment is detached are ignored, so no view is touched
        // then.
        if (isAttached()) {
            Log.d(LOG_TAG, "didStartRequest " + tag);
            // Category fetches run in the background and do not show the loading state; onResult
            // and onFailure skip these tags as well.
            if (!tag.equals("get_helper_category")) {
                stateManager.setState(StateView.ViewState.STATE_LOADING);
            }
        }
    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object result) {

        // Results that arrive after detach are dropped without updating state.
        if (isAttached()) {

            if (tag.equals("get_helper_category")) {

                if (success) {

                    // Replaces the shared category list. A reply with a null array leaves an empty
                    // list rather than the old entries.
                    AppState.getInstance().helperCategories = new ArrayList<CategoryInfo>();
                    CategoryInfo categories[] = ((CategoriesResponse) result).categories;
                    if (categories != null)
                        AppState.getInstance().helperCategories.addAll(Arrays.asList(categories));
                    helperRequestManager.restoreCategorySelection();
                }
                // Returns before the view reset below, so a category reply never clears a loading
                // state owned by an answer or accept request.
                return;
            }

            // Reset before any branch, so the loadHelperAnswers call in the accept branch sees
            // STATE_NULL and is not skipped.
            stateManager.setState(StateView.ViewState.STATE_NULL);

            // Tags are compared without regard to case here, while the category tag above is
            // compared exactly.
            if (tag.equalsIgnoreCase(HelperManager.ALL_ANSWER_ACTION)) {
                if (success) {
                    HelpAnswersResponse answerResults = (HelpAnswersResponse) result;
                    if (answerResults != null) {
                        // Replaces the list rather than appending, so a reload never duplicates
                        // answers or their markers.
                        getState().mHelperAnswers.clear();
                        getState().mHelperAnswers.addAll(Arrays.asList(answerResults.answers));
                        addMapMarkers();
                    }
                } else {
                    showToast(message);
                }
            } else if (tag.equalsIgnoreCase(HelperManager.ACCEPT_ACTION)) {
                if (success) {
                    // Marks the request as assigned locally; createAnswerInfoView hides the assign
                    // button once helpStatus is 2 or more.
                    getState().mHelper.helpStatus = 2;
                    // get map pin
                    loadHelperAnswers();


                    // The dialog's confirm button opens the request's detail list, identified by
                    // the help id as an int.
                    showAssignedDialog();
                }
            }
        }
    }

    /**
     * Builds a one-button notice from the coupon-confirm layout. Its title and body are fixed
     * text, the cancel button is hidden and the confirm button dismisses the dialog and opens the
     * detail page.
     */
    private void showAssignedDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        // The no-title feature is requested before setContentView, which must come first for it to
        // take effect.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView titleText = (TextView) dialog.findViewById(R.id.text_title);
        titleText.setText("温馨提示");

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText("已指派该用户去完成活，活完成后请点击详情页面中\"完成并支付赏金\"按钮");

        TextView okButton = (TextView) dialog.findViewById(R.id.button2);
        okButton.setText(getString(R.string.confirm));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
                intent.putExtra("helper_id", NumberUtil.toInt(getState().mHelper.helpID));
                startActivity(intent);
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(R.id.button1);
        cancelButton.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Redraws every marker from state: both tags are cleared, then the request marker and one
     * marker per answer are added. With no request nothing is drawn after the clear.
     */
    private void addMapMarkers() {
        // clear markers first
        removeByTag(TAG_HELPER);
        removeByTag(TAG_ANSWER);
        HelpInfo helpInfo = getState().mHelper;

        if (helpInfo != null) {
            LocationInfo location = new LocationInfo();
            String helpId = TAG_HELPER_PREFIX + helpInfo.helpID;
            location.lat = helpInfo.helpContent.helpAddress.lat;
            location.lng = helpInfo.helpContent.helpAddress.lng;
            // Seconds to milliseconds. helpLastUpdateTime is a long, so the multiply does not
            // overflow. For example, 1,500,000,000 s becomes 1,500,000,000,000 ms.
            Date date = DateTimeUtils.toDate(helpInfo.helpLastUpdateTime * 1000);
            location.content1 = prettyTimeFormatter.format(date);
            // Posts by an entity are titled with the entity name when entityID is positive;
            // otherwise the poster's user name is used.
            location.title = (helpInfo.entityID > 0 ? helpInfo.entityName : helpInfo.userName) + getString(R.string.send_help);
            location.content = helpInfo.helpContent.contentText;
            location.bubbleDrawableID = R.drawable.help_location_blue_me;
            location.tag = TAG_HELPER;
            location.id = helpId;
            location.titleColorID = R.color.send_help_text_color_on_map;
            location.contentColorID = R.color.app_content_text_color;
            location.content1ColorID = R.color.app_content_text_color;
            location.showInfo = true;
            // The request marker is added before any answer marker.
            addLocation(location);

            // Answers are added in list order, so on a reload markers appear in the order the
            // server returned them.
            for (int i = 0; i < getState().mHelperAnswers.size(); ++i) {
                AnswerInfo answerInfo = getState().mHelperAnswers.get(i);
                // An answer at exactly 0,0 is treated as having no location and gets no marker,
                // but it stays in mHelperAnswers.
                if (answerInfo.answerContent.helpAddress.lat == 0 &&
                        answerInfo.answerContent.helpAddress.lng == 0)
                    continue;
                location = new LocationInfo();
                String answerId = TAG_ANSWER_PREFIX + answerInfo.answerID;
                location.lat = answerInfo.answerContent.helpAddress.lat;
                location.lng = answerInfo.answerContent.helpAddress.lng;
                // Answer timestamps are also in seconds and are converted the same way as the
                // request time.
                date = DateTimeUtils.toDate(answerInfo.answerLastUpdateTime * 1000);
                location.content1 = prettyTimeFormatter.format(date);
                // Here the test is reversed: entityID 0 selects the answerer's user name, and any
                // other value selects the entity name.
                location.title = (answerInfo.entityID == 0 ? answerInfo.answerUserName : answerInfo.entityName) + getString(R.string.answer_help);
                location.content = answerInfo.answerContent.contentText;
                location.bubbleDrawableID = R.drawable.panda;
                location.tag = TAG_ANSWER;
                location.id = answerId;
                // The answer id is stored as a string so that createAnswerInfoView can parse it
                // back and find the answer in state.
                location.userData = "" + answerInfo.answerID;
                location.titleColorID = R.color.answer_text_color_on_map;
                location.contentColorID = R.color.app_content_text_color;
                location.content1ColorID = R.color.app_content_text_color;
                location.showInfo = true;
                addLocation(location);
            }
        }
    }

    @Override
    public void onFailure(String tag, int errorCode) {
        // Failures are logged with the tag and error code; no toast is shown.
        Log.e(LOG_TAG, getString(R.string.server_error) + ", " + tag + "  code:" + errorCode);
        // Category errors leave the view state alone, matching onStart.
        if (!tag.equals("get_helper_category"))
            stateManager.setState(StateView.ViewState.STATE_NULL);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are cancelled, so their results will not arrive; the view is reset to
        // idle so that the next load is not blocked.
        helperRequestManager.cancelAll();
        stateManager.setState(StateView.ViewState.STATE_NULL);

        // Stops any clip still playing and any pending download, so playback does not continue
        // after the fragment is stopped.
        if ( AudioPlayer.getInstance().isPlaying() ) {
            AudioPlayer.getInstance().stop();
        }
        if (audioDownloader != null) {
            audioDownloader.cancel();
            audioDownloader = null;
        }
    }

    /**
     * Created in onCreate on the main thread, so playback-finished messages are handled there.
     */
    private Handler mediaHandler;

    // Temp file of the last playback, removed when the next one is made or at destroy.
    private File tmpSoundFile;

    /**
     * Static and shared by every instance; it turns dates into relative phrases for the marker
     * info text.
     */
    private static final PrettyTime prettyTimeFormatter = new PrettyTime();

    /**
     * Builds the request's info view from mHelper in state; the marker passed in is not read.
     * Avatar, text, distance, prize and worker count are filled, and tapping the panel opens the
     * request detail list.
     */
    private View createHelperInfoView(LocationInfo locationInfo) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.assign_work_map_info_view, null);
        RelativeLayout contentPanel = (RelativeLayout) view.findViewById(R.id.assign_work_panel);
        ImageView imageView = (ImageView) view.findViewById(R.id.avatar_image);
        TextView contentText = (TextView) view.findViewById(R.id.helper_content);
        TextView distanceTextView = (TextView) view.findViewById(R.id.distance_label);
        TextView coinTextView = (TextView) view.findViewById(R.id.coin_prize_amount);
        TextView workersCountTextView = (TextView) view.findViewById(R.id.workers_count);
        final ImageView audioIcon = (ImageView) view.findViewById(R.id.audio_icon);

        String helperImageUrl = ImageUrls.avatarUrl(getState().mHelper.accountID);
        ImageLoader.getInstance().displayImage(helperImageUrl, imageView, avatarDisplayOptions);
        contentText.setText(getState().mHelper.helpContent.contentText);
        distanceTextView.setText(getState().mHelper.helpDistance);
        coinTextView.setText("赏金" + getState().mHelper.helpCoinPrize);
        workersCountTextView.setText("共有" + getState().mHelper.workersCount + "人抢");

        // Only the first attached audio clip is playable; with none, the audio icon is hidden.
        if (getState().mHelper.helpContent.contentAudios != null &&
                getState().mHelper.helpContent.contentAudios.length > 0) {
            final String audioPath = getState().mHelper.helpContent.contentAudios[0].file;
            audioIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAudioPlayback(audioPath);
                }
            });
        } else {
            audioIcon.setVisibility(View.GONE);
        }
        contentPanel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
                intent.putExtra("helper_id", NumberUtil.toInt(getState().mHelper.helpID));
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Linear scan of the stored answers by id; returns null if no answer matches.
     */
    private AnswerInfo findAnswerById(int answerID) {
        int i;
        for (i = 0; i < getState().mHelperAnswers.size(); ++i) {
            AnswerInfo answerInfo = getState().mHelperAnswers.get(i);
            if (answerID == answerInfo.answerID)
                return answerInfo;
        }
        return null;
    }

    /**
     * An answer with entityID 0 opens the answerer's customer profile; otherwise it opens the
     * entity page.
     */
    private void openAnswererProfile(AnswerInfo answerInfo) {
        if (answerInfo.entityID == 0) {
            Intent intent = new Intent(getActivity(), CustomerProfileActivity.class);
            intent.putExtra("account_id", answerInfo.answerAccountID);
            intent.putExtra("member_query", false);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), EntityActivity.class);
            intent.putExtra("entity_id", answerInfo.entityID);
            startActivity(intent);
        }
    }

    /**
     * Builds an answer marker's info view. The answer is found through the id kept in userData; if
     * it is no longer in state, the layout is returned without listeners or data.
     */
    private View createAnswerInfoView(LocationInfo locationInfo) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.answer_work_map_info_view, null);
        RelativeLayout answerWorkPanel = (RelativeLayout) view.findViewById(R.id.answer_work_panel);
        ImageView imageView = (ImageView) view.findViewById(R.id.avatar_image);

        TextView contentText = (TextView) view.findViewById(R.id.helper_content);
        TextView distanceTextView = (TextView) view.findViewById(R.id.distance_label);
        TextView assignedToHimTextView = (TextView) view.findViewById(R.id.assigned_to_him);

        final ImageView chatImage = (ImageView) view.findViewById(R.id.chat_icon);
        final ImageView audioIcon = (ImageView) view.findViewById(R.id.audio_icon);
        TextView newMsgCountView = (TextView) view.findViewById(R.id.chat_badge);
        TextView assignButton = (TextView) view.findViewById(R.id.assign_button);

        // Parses the string written by addMapMarkers, for example "42" gives 42, which is then
        // looked up in the stored answers.
        int answerId = NumberUtil.toInt(locationInfo.userData);

        final AnswerInfo answerInfo = findAnswerById(answerId);
        if (answerInfo != null) {

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAnswererProfile(answerInfo);
                }
            });

            // Accepted answers show a label saying whether the work went to the current account,
            // and the assign button is hidden.
            if (answerInfo.answerIsAccept > 0) {
                assignedToHimTextView.setVisibility(View.VISIBLE);
                if (UserAccountManager.isAccountAndEntity(answerInfo.answerAccountID, answerInfo.entityID)) {
                    assignedToHimTextView.setText("已指派给我");
                } else {
                    assignedToHimTextView.setText("已指派给该用户");
                }
                assignButton.setVisibility(View.GONE);
            } else {
                assignButton.setVisibility(View.VISIBLE);
                assignedToHimTextView.setVisibility(View.GONE);
                // Unaccepted answers keep the assign button only while the request is below status
                // 2. Once it reaches 2, for example after a successful accept, the button stays in
                // the layout but is invisible.
                if (getState().mHelper.helpStatus < 2) {
                    assignButton.setVisibility(View.VISIBLE);
                } else {
                    assignButton.setVisibility(View.INVISIBLE);
                }
                assignedToHimTextView.setVisibility(View.INVISIBLE);
            }
            // A tap sends an accept for this answer. The result comes back through onResult, which
            // marks the request assigned, reloads answers and shows the notice.
            assignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helperRequestManager.acceptHelp(answerInfo.answerID, new WeakReference<HttpDataManager.HttpCallback>(AssignWorkMapFragment.this));
                }
            });

            String helperImageUrl = ImageUrls.avatarUrl(answerInfo.answerAccountID);
            ImageLoader.getInstance().displayImage(helperImageUrl, imageView, avatarDisplayOptions);
            contentText.setText(answerInfo.answerContent.contentText);
            distanceTextView.setText(answerInfo.answerDistance);
            if ( answerInfo.answerContent.contentAudios != null &&
                    answerInfo.answerContent.contentAudios.length > 0 ) {
                final String audioPath = answerInfo.answerContent.contentAudios[0].file;
                audioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleAudioPlayback(audioPath);
                    }
                });
            } else {
                audioIcon.setVisibility(View.GONE);
            }
            // These values are captured when the view is built; a user who was logged out then
            // gets local account id 0.
            AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
            final int remoteAccountId = answerInfo.answerAccountID;
            final int entityId = answerInfo.entityID;
            final String remoteName = entityId > 0 ? answerInfo.entityName : answerInfo.answerUserName;
            // A missing account info gives local id 0.
            final int localAccountId = (accountInfo == null) ?
                    0 : NumberUtil.toInt(accountInfo.getAccountId());

            chatImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When logged out, login is requested first. The callback recomputes the ids
                    // after login, because the local id captured above would still be 0.
                    if (!AppState.getInstance().hasLogined()) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.requestLogin(new Callback() {
                            @Override
                            public void onAction() {
                                AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                                int remoteAccountId = answerInfo.answerAccountID;
                                int entityId = answerInfo.entityID;
                                String remoteName = entityId > 0 ? answerInfo.entityName : answerInfo.answerUserName;
                                int localAccountId = (accountInfo == null) ?
                                        0 : NumberUtil.toInt(accountInfo.getAccountId());
                                // The session is created before ChattingActivity starts, with the
                                // same three ids that are passed in the intent.
                                XMPPChatManager.getInstance().createSession(localAccountId, remoteAccountId, entityId);
                                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                                intent.putExtra("local_account_id", localAccountId);
                                intent.putExtra("remote_account_id", remoteAccountId);
                                intent.putExtra("entity_id", entityId);
                                if (remoteName != null)
                                    intent.putExtra("remote_name", remoteName);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Logged in: the values captured when the view was built are used
                        // directly.
                        XMPPChatManager.getInstance().createSession(localAccountId, remoteAccountId, entityId);
                        Intent intent = new Intent(getActivity(), ChattingActivity.class);
                        intent.putExtra("local_account_id", localAccountId);
                        intent.putExtra("remote_account_id", remoteAccountId);
                        intent.putExtra("entity_id", entityId);
                        if (remoteName != null)
                            intent.putExtra("remote_name", remoteName);
                        startActivity(intent);
                    }
                }
            });

            // The badge shows the session's unread count only when the session exists and the
            // count is positive; otherwise it is hidden.
            ChatSession chatSession = XMPPChatManager.getInstance().getSession(localAccountId, remoteAccountId, entityId);
            if (chatSession != null && chatSession.mSessionNewMsgCount > 0) {
                newMsgCountView.setText(chatSession.mSessionNewMsgCount + "");
            } else {
                newMsgCountView.setVisibility(View.GONE);
            }

            // Tapping anywhere on the answer panel opens the request's detail list, not the
            // answer.
            answerWorkPanel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
                    intent.putExtra("helper_id", NumberUtil.toInt(getState().mHelper.helpID));
                    startActivity(intent);
                }
            });

        }
        return view;
    }

    @Override
    public View createView(LocationInfo locationInfo) {
        // Any tag other than TAG_HELPER, including TAG_ANSWER, is treated as an answer marker.
        if (locationInfo.tag.equals(TAG_HELPER)) {
            return createHelperInfoView(locationInfo);
        } else {
            return createAnswerInfoView(locationInfo);
        }
    }

    /**
     * Plays a cached clip from a fresh temp copy. A null entry does nothing; errors from creating
     * or copying the file reach the caller.
     */
    private void playRecording( AudioCache.CacheEntry cacheEntry ) throws Exception {

        if ( cacheEntry != null) {
            // copy the cached audio to a temp file for playback
            if (tmpSoundFile != null) {
                tmpSoundFile.delete();
            }
            // The temp file is created in the app cache directory with a .spx suffix.
            File tmpFile = File.createTempFile("tmpSound", ".spx", StorageUtil.getCacheDirectory(getActivity()));
            // Tracked before the copy, so a file left by a failed copy is still deleted on the
            // next play or in onDestroy.
            tmpSoundFile = tmpFile;
            cacheEntry.copyTo(tmpFile);
            // mediaHandler receives the finish message and stops the shared player.
            AudioPlayer.getInstance().play(tmpFile.getAbsolutePath(), mediaHandler);
        }
    }

    /**
     * Acts as a toggle: if any clip is playing, it is stopped, whichever icon started it.
     * Otherwise a pending download is cancelled, the path is turned into a URL, and the clip is
     * played from cache or downloaded first.
     */
    private void toggleAudioPlayback(String audioPath) {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        } else {
            if (audioDownloader != null) {
                audioDownloader.cancel();
                audioDownloader = null;
            }
            // Paths not starting with "http:" or "https:" are treated as audio names and wrapped
            // into the download URL.
            if (!audioPath.startsWith("http:") && !audioPath.startsWith("https:")) {
                audioPath = "http://media.example/apiv1/audio/download?audio=" + audioPath;
            }
            try {
                // The URL is the cache key; a hit plays at once without downloading.
                AudioCache.CacheEntry cacheEntry = WNBaseApplication.getInstance().fileCache.getEntry(audioPath);
                if (cacheEntry != null) {
                    playRecording(cacheEntry);
                    return;
                }
            } catch (Exception e) {
                // If the cache lookup or playback throws, nothing is played and no download
                // starts.
                return;
            }
            // The URL serves as both the download source and the cache id, so the lookup in the
            // listener finds what was just stored.
            audioDownloader = new AsyncDownloader(audioPath, audioPath, new AsyncDownloader.DownloadListener() {
                @Override
                public void onDownloadResult(boolean success, String cacheId) {
                    // A failed download does nothing; errors while playing the downloaded clip are
                    // swallowed.
                    if (success) {
                        try {
                            AudioCache.CacheEntry cacheEntry = WNBaseApplication.getInstance().fileCache.getEntry(cacheId);
                            playRecording(cacheEntry);
                        } catch (Exception ex) {
                        }

                    }
                }
            });
            // The downloader stays in audioDownloader until it is replaced or cancelled by a later
            // tap or by onStop.
            audioDownloader.start();
        }
    }
}
