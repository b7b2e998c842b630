/*
 * Runs a one-to-one chat screen: it resolves a ChatSession from intent extras, shows stored
 * messages in a pull-to-refresh list loaded one page at a time, and sends text, preset, location,
 * image and voice messages through XMPPChatManager. Stored messages are first loaded through
 * refreshMessages, which onResult calls once both avatar URLs are known and onFailure calls on any
 * failed request; the list adapter is built only when that first page arrives. Incoming events
 * arrive as local broadcasts handled by ChatEventReceiver, which either switches to another
 * session or appends a matching new message. Voice input records on a background thread, and the
 * recorder's callback posts the duration to eventHandler; the message is then built, shown
 * locally, uploaded, and sent as a download URL. The emoji keyboard is a ViewPager of grids with a
 * blank page at each end, and its dot indicators follow the pages.
 */
package com.wn.wnbase.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.adapters.ChattingAdapter;
import com.wn.wnbase.adapters.FaceAdapter;
import com.wn.wnbase.adapters.ViewPagerAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.FileUploader;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.ScreenUtil;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.VoiceInputIndicatorView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import merchant.account.AccountInfo;
import merchant.audio.AudioPlayer;
import merchant.audio.AudioRecorder;
import merchant.callback.RecordCallback;
import merchant.chat.ChatMessage;
import merchant.chat.ChatSession;
import merchant.chat.ValueHolder;
import merchant.common.EmojiManager;
import merchant.common.ImageUrls;
import merchant.premsg.PreMessage;
import com.wn.merchant.R;
import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.session.EntityResponse;
import merchant.storage.ChatMessageAdapter;
import merchant.storage.ChatSessionAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingActivity extends ImageUploadActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FileUploader.UploadListener, HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener {
    /**
     * Public and static, so it reflects the most recent onResume (true) or onDestroy (false) of
     * any instance of this activity.
     */
    public static boolean isChatVisible = false;
    private static String LOG_TAG = "ChattingActivity";
    /**
     * Number of stored messages requested from ChatMessageAdapter.getMessages for each page load.
     */
    private static int PAGE_SIZE = 10;
    private Button sendButton;
    private Button typeButton;
    private LinearLayout additionLayer;
    private PullToRefreshListView messageList;
    private View msgPhotoView, msgPositionView,msgPreviousView;
    private View takeFromCameraView;
    private EditText inputEditText;
    private Button voiceInputButton;
    private ChattingAdapter messageAdapter;
    /**
     * Backing list handed to ChattingAdapter. It stays null until the first page loads; loaded
     * pages are added at the end and live messages are inserted at index 0.
     */
    private List<ChatMessage> messages;
    /**
     * Non-null while a LoadMessagesTask is running. refreshMessages and onRefresh check it so that
     * they do not start a second load; onLoadFinished and onDestroy clear it.
     */
    private AsyncTask loadTask;
    /**
     * Set by onRefresh so that showMessages does not jump to the last position after a pulled
     * page; it is reset at the end of every showMessages.
     */
    private boolean isPullRefreshing;
    private LinearLayout chattingLayer;
    /**
     * These ids are read from the intent only when there is no chat_session extra. They are reused
     * to retry getSessionByRemote whenever chatSession is still null.
     */
    private int localAccountId;
    private int remoteAccountId;
    private int entityId;
    private Context appContext;
    private RelativeLayout faceChooseLayout;
    /**
     * Set to true when the emoji or addition panel is opened. Every global layout pass in
     * setupKeyboardListener reads it and then resets it, so only the pass right after opening a
     * panel leaves the panels alone.
     */
    private boolean isAdditionPanelOpen;
    /**
     * Used by the keyboard listener to convert a pixel height difference into dp.
     */
    private float screenDensity;
    //表情键盘相关
    private ViewPager facePager;
    private ArrayList<View> pageViews;
    private List<FaceAdapter> faceAdapters;
    private LinearLayout indicatorContainer;
    private ArrayList<ImageView> indicatorImages;
    /**
     * Emoji pages from EmojiManager; each inner list becomes one GridView page with its own
     * FaceAdapter.
     */
    private List<List<ValueHolder>> faceGroups;
    private ChattingActivity.OnFaceSelectedListener faceSelectListener;
    private Button btnEmoji;
    private VoiceInputIndicatorView voiceIndicatorView;
    /**
     * Button bounds in parent coordinates, captured on ACTION_DOWN; ACTION_MOVE tests the finger
     * position against them.
     */
    private Rect voiceButtonRect;
    private Handler uiHandler;
    private AvatarManager avatarLoader;
    private String remoteAvatarUrl;
    /**
     * The two ready flags are set in onResult, and the message load starts when both are true. The
     * URL fields are passed to ChattingAdapter at the moment it is built.
     */
    private boolean remoteAvatarReady;
    private boolean localAvatarReady;
    private String localAvatarUrl;
    /**
     * Registered in initViews and unregistered in onDestroy through the application-context
     * LocalBroadcastManager.
     */
    ChattingActivity.ChatEventReceiver chatEventReceiver;
    private ChatSession chatSession;
    /**
     * Set for each recording in startVoiceRecording. createVoiceMessage reads the path, and
     * VoiceUploadTask reads both the path and the name when it uploads.
     */
    private String audioFilePath ="";
    private String audioFileName = "1.mp3";
    /**
     * Index into faceAdapters. It equals the pager position minus 1 because page 0 is a blank
     * padding view.
     */
    private int currentFacePage = 0;
    /**
     * Written on the UI thread by startVoiceRecording and stopVoiceRecording, and read inside the
     * recorder callback. It decides whether a duration message is posted for sending.
     */
    private volatile boolean shouldSendVoice ;
    /**
     * Static and set in onResume from the session's mSessionId, so it holds the id for the most
     * recently resumed chat.
     */
    public  static int currentSessionId ;
    private AudioRecorder audioRecorder = null;
    private Thread recordThread = null;
    private ImageView inputMethodSwitch;
    /**
     * Set when the finger leaves the voice button. ACTION_UP then only clears it, because
     * resetVoiceButton has already stopped the recorder without approving a send.
     */
    private boolean voiceOutOfBounds;
    private InputMode inputMode = InputMode.TEXT_INPUT;
    /**
     * Paging cursor. It is -1 before the first load, and after each load it holds the creation
     * time in millis of the last message on that page, which is passed to getMessages.
     */
    private long lastMessageTime = -1;
    /**
     * Handed to the application with setHandler in onResume and removed in onStop. Recording
     * results reach the UI thread through it.
     */
    private Handler eventHandler = null;

    /**
     * Selects which input widget is visible: the text field or the press-to-talk button.
     */
    private enum InputMode {
        TEXT_INPUT,
        VOICE_INPUT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_chatting);
        // The listener's callback uses screenDensity and additionLayer, and both are assigned
        // later in this method.
        setupKeyboardListener();
        // Must be set before buildFacePages, which creates one grid per group.
        faceGroups = EmojiManager.getInstance().emojiPages;
        setupActionBar();
        // A serialized session from the caller is used as is and leaves the three id fields at 0.
        // Otherwise the session is looked up by local account, remote account and entity, and a
        // chat is created for it.
        if (getIntent().hasExtra("chat_session")) {
            this.chatSession = (ChatSession) getIntent().getSerializableExtra("chat_session");
        }else {
            localAccountId = getIntent().getIntExtra("local_account_id", 0);
            remoteAccountId = getIntent().getIntExtra("remote_account_id", 0);
            entityId = getIntent().getIntExtra("entity_id", 0);
            chatSession = ChatSessionAdapter.getInstance().getSessionByRemote(localAccountId, remoteAccountId, entityId);
            XMPPChatManager.getInstance().createChat(chatSession);
        }
        isPullRefreshing = false;
        String remoteName = "";
        if (getIntent().hasExtra("remote_name")) {
            remoteName = getIntent().getStringExtra("remote_name");
        }
        // The title is the chat string, a dash and the remote name; without a remote_name extra it
        // ends with the dash.
        setTitle(getString(R.string.chat) + "-" + remoteName);
        // Created before initViews, which posts a delayed keyboard runnable on it.
        uiHandler = new Handler();
        // resources
        screenDensity = ScreenUtil.getDensity(this);
        // initialize views
        initViews();
        //表情相关
        bindFaceViews();
        buildFacePages();
        buildIndicators();
        setupFacePager();
        // eventHandler has to exist before onResume passes it to the application.
        initEventHandler();
        this.avatarLoader = new AvatarManager(getLifecycleTracker());
        // Avatars are requested only when a session exists. Without one, no callback reaches
        // refreshMessages, and the list loads only through a pull refresh or a chatActive event.
        if (chatSession != null) {
            // download
            if (WNBaseApplication.getInstance().isTestMode()) {
                localAvatarReady = true;
                AccountInfo info = AppState.getInstance().getAccountInfo();
                localAvatarUrl = info.getAvatarName();
            } else {
                avatarLoader.downloadAvatar("download_local_avatar",AppState.getInstance().getEntity().getEntity_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
            }
            // Both branches report under "download_remote_avatar". onResult tells them apart by
            // the data: an EntityResponse from downloadAvatar, or a String otherwise.
            if (chatSession.mSessionRemoteUserType.equals("entity")) {
                avatarLoader.downloadAvatar("download_remote_avatar",chatSession.mSessionRemoteEntityId, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                String remoteAvatarPath = ImageUrls.avatarUrl(chatSession.mSessionRemoteAccountId);
                avatarLoader.downloadFile("download_remote_avatar", remoteAvatarPath, new WeakReference<HttpDataManager.HttpCallback>(this));
            }

        }
    }

    /**
     * Messages posted while recording. Code 30 carries an int volume, 31 stops recording, and 24
     * carries the recorder duration as its obj, which is unboxed as float. The field is
     * replaced on every onCreate.
     */
    private void initEventHandler() {
        eventHandler =  new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10:
                        System.out.println("go here");
                        break;
                    case 30:
                        updateVolumeIndicator((int) msg.obj);
                        break;
                    case 31:
                        stopVoiceRecording();
                        break;
                    case 24:
                        float duration = ((float) msg.obj);
                        finishVoiceRecording(duration);
                        break;
                }
            }
        };
    }

    private void finishVoiceRecording(float duration) {
        // Rounds up to whole seconds with a minimum of 1. For example, 2.3 gives (int) 2.8 = 2,
        // then 2 < 2.3 makes it 3; 2.7 gives 3 and stays 3; 2.0 stays 2; 0.3 becomes 0 and is
        // clamped to 1.
        int seconds = (int) (duration + 0.5);
        if (seconds < 1) {
            seconds = 1;
        }
        if (seconds < duration) {
            seconds = seconds + 1;
        }
        ChatMessage outgoingMessage = createVoiceMessage(seconds);
        if (outgoingMessage != null) {
            // The message is first shown locally in LOADING state and then uploaded; the
            // FileUploader callbacks later move it to READY or FAILED.
            showLocalMessage(outgoingMessage);
            uploadVoiceMessage(outgoingMessage);
        }
    }

    private void initViews() {
        // The application context is used so that the receiver is registered and unregistered
        // against the same LocalBroadcastManager instance.
        appContext = WNBaseApplication.getInstance();
        chatEventReceiver = new ChatEventReceiver();
        // The action string must match the one checked in ChatEventReceiver.onReceive.
        IntentFilter filter = new IntentFilter("wn.weneber.chat_event_action");
        btnEmoji = (Button) findViewById(R.id.btn_emoji);
        btnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFacePanel();
            }
        });
        faceChooseLayout = (RelativeLayout) findViewById(R.id.ll_facechoose);
        faceChooseLayout.setVisibility(View.GONE);
        facePager = (ViewPager) findViewById(R.id.vp_contains);
        indicatorContainer = (LinearLayout) findViewById(R.id.iv_image);
        voiceInputButton = (Button) findViewById(R.id.voice_input_button);
        voiceOutOfBounds = false;
        // Press-to-talk: a press starts recording, moving outside the button cancels, and a
        // release inside stops and may send. Every branch except CANCEL consumes the event so that
        // later events in the gesture keep coming here.
        voiceInputButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(LOG_TAG, "MotionEvent.ACTION_DOWN");
                        // Stores the bounds in parent coordinates. For example, left 100, top 500,
                        // right 300, bottom 580.
                        voiceButtonRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        startVoiceRecording();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the view, so left and top are added.
                        // With the example bounds, getX() = -10 gives 90, which is outside, so
                        // recording is cancelled.
                        if (!voiceButtonRect.contains(v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY())) {
                            Log.d(LOG_TAG, "Out of bounds");
                            resetVoiceButton();
                            voiceOutOfBounds = true;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.d(LOG_TAG, "MotionEvent.ACTION_UP");
                        // After leaving the button, the recorder was stopped without setting
                        // shouldSendVoice, so the duration callback posts nothing and no message
                        // is sent.
                        if (voiceOutOfBounds) {
                            voiceOutOfBounds = false;
                        } else {
                            // stopVoiceRecording only approves the send; the message itself is
                            // built when the recorder callback posts code 24.
                            stopVoiceRecording();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        Log.d(LOG_TAG, "MotionEvent.ACTION_CANCEL");
                        // A cancelled gesture stops recording the same way as leaving the button,
                        // without approving a send.
                        resetVoiceButton();
                        voiceOutOfBounds = false;
                        return false;
                }
                return false;
            }
        });
        voiceIndicatorView = (VoiceInputIndicatorView) findViewById(R.id.voice_input_indicator_view);
        voiceIndicatorView.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(chatEventReceiver, filter);
        chattingLayer = (LinearLayout) findViewById(R.id.chatting_layer);
        messageList = (PullToRefreshListView) findViewById(R.id.chatting_list);
        // Only pulling down from the top is enabled; each pull loads the next older page.
        messageList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Keeps the list scrolled to the bottom when the data changes.
        messageList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setOnRefreshListener(this);

        sendButton = (Button) findViewById(R.id.btn_send);
        typeButton = (Button) findViewById(R.id.btn_type);

        additionLayer = (LinearLayout) findViewById(R.id.addition_layer);
        takeFromCameraView = findViewById(R.id.take_from_camera);
        msgPhotoView = findViewById(R.id.msg_photo);
        msgPositionView = findViewById(R.id.msg_position);
        msgPreviousView = findViewById(R.id.msg_previous);
        // The preset-message entry is hidden in test mode.
        if (WNBaseApplication.getInstance().isTestMode()) {
            msgPreviousView.setVisibility(View.GONE);
        }
        sendButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        takeFromCameraView.setOnClickListener(this);
        msgPhotoView.setOnClickListener(this);
        msgPositionView.setOnClickListener(this);
        msgPreviousView.setOnClickListener(this);
        inputMethodSwitch = (ImageView) findViewById(R.id.input_method_switch);
        updateInputModeIcon();
        inputMethodSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInputMode();
            }
        });
        inputEditText = (EditText) findViewById(R.id.send_message);
        // Touching the field while the addition panel is open closes both panels and shows the
        // keyboard. It returns false so that the EditText still handles the touch.
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (additionLayer.getVisibility() == View.VISIBLE) {
                    showKeyboardHidePanels();
                }
                return false;
            }        });
        // Scrolls to the last message on both gaining and losing focus; only gaining focus also
        // closes the panels.
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (messageList != null && messages != null && messages.size() > 0) {
                    messageList.getRefreshableView().setSelection(messages.size() - 1);
                }
                if (hasFocus) {
                    showKeyboardHidePanels();
                }
            }
        });
        // afterTextChanged keeps the send and type buttons in step with whether the field is
        // empty.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButtonState();
            }
        });
       ((LinearLayout) findViewById(R.id.chatting_layer)).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {

                    }
                });
        additionLayer.setVisibility(View.GONE);
        inputEditText.requestFocus();
        // The keyboard is shown 200 ms later on uiHandler, and the emoji panel is hidden again at
        // that point.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(inputEditText);
                hideFacePanel();
            }
        },200);
        hideFacePanel();
        // Starts in text mode, which also requests the keyboard right away.
        switchToTextInput();
        updateSendButtonState();
    }


    /**
     * Toggles the emoji panel. In voice mode it first switches back to the text field, so that
     * chosen emoji go into a visible field.
     */
    private void toggleFacePanel() {
        if (inputMode == InputMode.VOICE_INPUT) {
            inputMode = InputMode.TEXT_INPUT;
            updateInputModeIcon();
            inputEditText.setVisibility(View.VISIBLE);
            voiceInputButton.setVisibility(View.GONE);
            inputEditText.requestFocus();
        }
        if (faceChooseLayout.getVisibility() == View.VISIBLE) {
            faceChooseLayout.setVisibility(View.GONE);
        } else {
            faceChooseLayout.setVisibility(View.VISIBLE);
            additionLayer.setVisibility(View.GONE);
            hideKeyboardIfFocused();
            // Marks the panel as just opened, so the next layout pass, which may still measure the
            // keyboard as open, does not hide it again.
            isAdditionPanelOpen = true;
        }
    }

    private void hideFacePanel() {
        if (faceChooseLayout.getVisibility() == View.VISIBLE) {
            faceChooseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes both panels and brings up the keyboard for the text field.
     */
    private void showKeyboardHidePanels() {
        additionLayer.setVisibility(View.GONE);
        faceChooseLayout.setVisibility(View.GONE);
        showSoftKeyboard(inputEditText);
        hideFacePanel();
    }

    /**
     * Exactly one of the two buttons is visible: send when there is text, and type, which opens
     * the addition panel, when the field is empty.
     */
    private void updateSendButtonState() {
        boolean inputEmpty = TextUtils.isEmpty(inputEditText.getText().toString());
        if (inputEmpty) {
            typeButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            typeButton.setVisibility(View.GONE);

        }
    }

    private void toggleInputMode() {
        if (inputMode == InputMode.TEXT_INPUT) {
            switchToVoiceInput();
        } else if (inputMode == InputMode.VOICE_INPUT) {
            switchToTextInput();
        }
    }

    /**
     * The background resource depends on the current mode.
     */
    private void updateInputModeIcon() {
        if (inputMode == InputMode.TEXT_INPUT) {
            inputMethodSwitch.setBackgroundResource(R.drawable.chat_voice_btn_bg);
        } else if (inputMode == InputMode.VOICE_INPUT) {
            inputMethodSwitch.setBackgroundResource(R.drawable.ic_text_input);
        }
    }

    /**
     * Hides the panels and the keyboard and swaps the text field for the press-to-talk button.
     */
    private void switchToVoiceInput() {
        inputMode = InputMode.VOICE_INPUT;
        hideFacePanel();
        if (additionLayer.getVisibility() == View.VISIBLE) {
            additionLayer.setVisibility(View.GONE);
        }
        updateInputModeIcon();
        inputEditText.setVisibility(View.GONE);
        voiceInputButton.setVisibility(View.VISIBLE);
        hideKeyboardIfFocused();
    }

    /**
     * Reverses switchToVoiceInput and shows the keyboard for the text field.
     */
    private void switchToTextInput() {
        inputMode = InputMode.TEXT_INPUT;
        hideFacePanel();
        if (additionLayer.getVisibility() == View.VISIBLE) {
            additionLayer.setVisibility(View.GONE);
        }
        updateInputModeIcon();
        inputEditText.setVisibility(View.VISIBLE);
        voiceInputButton.setVisibility(View.GONE);
        showSoftKeyboard(inputEditText);
        hideFacePanel();
    }


    /**
     * Any audio that AudioPlayer is playing is stopped here before recording starts.
     */
    private void startVoiceRecording() {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.isPlaying()) {
            player.stop();
        }
        voiceInputButton.setSelected(true);
        voiceIndicatorView.setVisibility(View.VISIBLE);
        try {
            // Creates a new cache file named tmpSound with a .spx suffix for each recording; its
            // path ends up in the message content and the upload.
            File soundFile = File.createTempFile("tmpSound", ".spx", StorageUtil.getCacheDir(this));
            audioFilePath = soundFile.getAbsolutePath();
            // This generated name is what VoiceUploadTask sends as the file name, separate from
            // the temporary path.
            audioFileName = ImageUtil.createFileName("", "", "spx");
            Log.d(LOG_TAG, "sound file path: " + audioFilePath);
            // The callback posts through eventHandler, which was created on the main thread, so
            // finishVoiceRecording runs there.
            audioRecorder = new AudioRecorder(audioFilePath, new RecordCallback() {
                @Override
                public void onDurationChanged(Object data) {
                    if (shouldSendVoice){
                        Message message = eventHandler.obtainMessage();
                        message.what = 24;
                        message.obj = audioRecorder.getDuration();
                        eventHandler.sendMessage(message);
                    }
                }
            });
            recordThread = new Thread(audioRecorder);
            // Cleared before the thread starts, so duration callbacks from this recording post
            // nothing until stopVoiceRecording approves a send.
            shouldSendVoice = false;
            audioRecorder.setRecording(true);
            recordThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopVoiceRecording() {
        // Dereferences audioRecorder without a null check, so an earlier ACTION_DOWN must have
        // created a recorder. It does nothing if the recorder is not recording.
        if (audioRecorder.isRecording()) {
            voiceInputButton.setSelected(false);
            voiceIndicatorView.setVisibility(View.GONE);
            if (audioRecorder.isRecording()) {
                audioRecorder.setRecording(false);
            }
            double duration = audioRecorder.getDuration();
            // Recordings under half a second are dropped. For example, 0.4 s posts nothing, while
            // 0.6 s is sent and later rounded up to 1 s.
            if (duration >= 0.5) {
                shouldSendVoice =true;
            }
        }
    }



    /**
     * Stops the recorder without approving a send and clears the pressed look and the indicator.
     * Unlike stopVoiceRecording it tolerates a null recorder.
     */
    private void resetVoiceButton() {
        if (audioRecorder != null && audioRecorder.isRecording()) {
            audioRecorder.setRecording(false);
        }
        voiceInputButton.setSelected(false);
        voiceIndicatorView.setVisibility(View.GONE);
    }

    /**
     * Builds an outgoing audio message whose content holds the local file path, an empty URL and
     * the duration string. The URL is filled in after upload by onSuccess.
     */
    private ChatMessage createVoiceMessage(int duration) {
        Log.i(LOG_TAG, "duration: " + duration);
        ChatMessage message = null;
        if (duration < 1) {
            showToast(getString(R.string.audio_too_short));
        } else {
            message = new ChatMessage();
            message.mMessageContent = ChatMessage.getAudioMessageJSONString(audioFilePath, "", "" + duration);
            message.mMessageType = "audio";
            // Integer.parseInt throws NumberFormatException if the account id is not numeric.
            message.mMessageLocalAccountId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
            message.mMessageDirection = 1;
            message.mMessageState = ChatMessage.MessageState.LOADING;
            message.mMessageCreateDate = new Date();
        }
        return message;
    }

    /**
     * Maps the raw volume to five levels: below 200 is 1, 200–1199 is 2, 1200–2399 is 3, 2400–9999
     * is 4, and 10000 or more is 5. For example, 1500 gives level 3.
     */
    private void updateVolumeIndicator(int volume) {
        if (volume < 200.0) {
            voiceIndicatorView.setVolumeLevel(1.0);
        } else if (volume >= 200.0 && volume < 1200) {
            voiceIndicatorView.setVolumeLevel(2.0);
        } else if (volume >= 1200.0 && volume < 2400) {
            voiceIndicatorView.setVolumeLevel(3.0);
        } else if (volume >= 2400.0 && volume < 10000) {
            voiceIndicatorView.setVolumeLevel(4.0);
        } else if (volume >= 10000.0) {
            voiceIndicatorView.setVolumeLevel(5.0);
        }
    }


    /**
     * Goes through appendMessage, so the insertion runs on uiHandler and is skipped before the
     * adapter exists.
     */
    private void showLocalMessage(ChatMessage message) {
        appendMessage(message);
    }

   /**
    * Runs on the thread pool. The message is passed to the uploader as its data object, so the
    * UploadListener callbacks can update it.
    */
   private void uploadVoiceMessage(ChatMessage outgoingMessage) {
       outgoingMessage.updateMessageState(ChatMessage.MessageState.LOADING);
       VoiceUploadTask task = new VoiceUploadTask();
       task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,outgoingMessage);
   }

    /**
     * Sends the message's JSON content to the session's remote account and entity. Empty content
     * or a missing session sends nothing; it is used after a voice upload.
     */
    private void sendMessageContent(ChatMessage message) {
        String content = message.getJsonContentString();
        if (content != null && content.length() > 0) {
            if (chatSession != null) {
                XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, content);
            }
        }
    }
    @Override
    public void onClick(View view) {
        // Dispatches by view id for the buttons that were given this activity as their click
        // listener in initViews.
        int id = view.getId();
        if (id == R.id.btn_send) { //Send button click 已经在原始foot上的按钮
            sendTextMessage();
        } else if (id == R.id.btn_type) { // Send type button
            // The type button toggles the addition panel, closing the keyboard and the emoji panel
            // and marking the panel as just opened for the layout listener.
            hideKeyboardIfFocused();
            if (additionLayer.getVisibility() == View.VISIBLE) {
                additionLayer.setVisibility(View.GONE);
            } else {
                hideFacePanel();
                additionLayer.setVisibility(View.VISIBLE);
                isAdditionPanelOpen = true;
            }
            chattingLayer.invalidate();
        }else if (id == R.id.take_from_camera) { //从相机获取照片
            launchCamera();
        } else if (id == R.id.msg_photo) { //选择一张相册照片
            launchImageSelect();
        } else if (id == R.id.msg_position) { //位置分享
            shareLocation();
        }else if (id == R.id.msg_previous) { //预置消息选择
                // Request code 1000 is handled in onActivityResult, which sends the chosen preset
                // message.
                Intent intent = new Intent(this, PreMessageListActivity.class);
                intent.putExtra("function","select_pre_message");
                startActivityForResult(intent,1000);
        }
    }
    @Override
    public void onStop() {
        // Stops any playback and removes eventHandler from the application, mirroring the
        // setHandler call in onResume.
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.isPlaying()) {
            player.stop();
        }
        WNBaseApplication.getInstance().setHandler((Handler) null);
        super.onStop();
    }

    private void shareLocation() {
        // A latitude and longitude that are both exactly 0 count as having no location fix.
        // Otherwise the map picker opens with request code 4001.
        if ((LocationHelper.getInstance().getLatitude() == 0)  && (LocationHelper.getInstance().getLongitude()  == 0)){
            showToast(getString(R.string.get_current_location_failure));
        } else {
            Intent intent = new Intent(this, CustomLocationMapActivity.class);
            intent.putExtra("picking_location", true);  //用于区分mark是不是用于选址
            intent.putExtra("mark", true);
            intent.putExtra("lat", LocationHelper.getInstance().getLatitude());
            intent.putExtra("lng", LocationHelper.getInstance().getLongitude());
            intent.putExtra("country", LocationHelper.getInstance().getCountryCode());
            intent.putExtra("map_use", "common_address");
            startActivityForResult(intent, 4001);
        }
    }

    /**
     * Retries the session lookup with the intent ids and shows a toast if there is still no
     * session. Text is sent only in text mode, and the field is cleared only after the JSON has
     * been built and sent.
     */
    private void sendTextMessage() {
        if (chatSession == null) {
            chatSession=ChatSessionAdapter.getInstance().getSessionByRemote(localAccountId, remoteAccountId, entityId);
            if (chatSession == null) {
                showToast(getString(R.string.chat_server_not_connected));
                return;
            }
        }
        if (inputMode == InputMode.TEXT_INPUT) {
            String content = inputEditText.getText().toString();
            // get text input and send text message
            if (content.length() > 0 && chatSession != null) {
                String jsonStr = ChatMessage.genPrimTextMessageJSONString(content);
                if (jsonStr != null) {
                    XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, jsonStr);
                    inputEditText.setText("");
                    updateSendButtonState();
                    Log.d(LOG_TAG, "send message");
                }
            }
        }
    }

    /** Inserts the specified message at the head of the list, notifies the
     * chat list to be updated and scrolls it to the last position.
     */
    private void appendMessage(final ChatMessage message) {
       // Posting to uiHandler lets the broadcast receiver and the voice path call this without
       // touching the list off the UI thread.
       uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Before the first page has built the adapter, the message is left to that load.
                if (messageAdapter == null) {
                    return;
                }
                if (messages == null) {
                    messages = new ArrayList<ChatMessage>();
                }
                messages.add(0, message);
                messageAdapter.notifyDataSetChanged();
                messageList.getRefreshableView().setSelection(messages.size() - 1);
            }
        });

    }

    /** Loads the messages if none are loaded yet, otherwise refreshes the
     * message list view to show the current messages.
     */
    private void refreshMessages() {
        // Called from the avatar callbacks. The loadTask check keeps a second initial load from
        // starting while one is running.
        if (this.messages == null) {
            if (loadTask == null) {
                loadMessages();
            }
        }else {
            messageAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Does not check loadTask itself; refreshMessages and onRefresh do, but the chatActive path
     * calls it directly.
     */
    public void loadMessages() {
        LoadMessagesTask task = new LoadMessagesTask();
        this.loadTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (refreshView.getId() == R.id.chatting_list) {
            if(loadTask == null){
                isPullRefreshing = true;
                loadMessages();
            }
        }
    }

    /**
     * Queries one page of stored messages on the thread pool and hands the result to showMessages
     * on the UI thread.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<ChatMessage> doInBackground(Void... params) {
            ArrayList<ChatMessage> results = null;
            if (chatSession == null) {
                Log.e(LOG_TAG,"Chat session is null");
            } else {
                // Uses the session's three ids, the lastMessageTime cursor (-1 on the first load)
                // and PAGE_SIZE. A null session returns null, which onLoadFinished treats as
                // nothing to show.
                results = ChatMessageAdapter.getInstance().getMessages(chatSession.mSessionLocalAccountId, chatSession.mSessionRemoteAccountId,
                    chatSession.mSessionRemoteEntityId, lastMessageTime, PAGE_SIZE);
                Log.d(LOG_TAG, "LOAD message " + chatSession.mSessionLocalAccountId + " " + chatSession.mSessionRemoteAccountId
                        + " " + chatSession.mSessionRemoteEntityId);
               if (results == null || results.size() <= 0) {
                    Log.d(LOG_TAG, "Load message was empty");
                }
            }
            return results;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onLoadProgress(values);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatMessage> result) {
            onLoadFinished(result);
        }

        protected void onLoadProgress(Void... params) {

        }

        /**
         * Both branches clear loadTask so that the next pull or refresh can load again. A null
         * result skips showMessages, including its onRefreshComplete call.
         */
        protected void onLoadFinished(ArrayList<ChatMessage> result) {
            super.onPostExecute(result);
            if (result == null) {
                loadTask = null;
            } else {
                Log.d(LOG_TAG,"Load message finish. count = "+result.size());
                loadTask = null;
                showMessages(result);
            }
        }

        private void showMessages(final ArrayList<ChatMessage> result) {
            messageList.onRefreshComplete();
            if(result.size()>0){
                // Moves the cursor to the creation time of the last message in the page. For
                // example, with a full page of 10, item 9's date becomes the next lastMessageTime.
                ChatMessage lastMessage = result.get(result.size() - 1);
                if (lastMessage != null) {
                    lastMessageTime = DateTimeUtils.toMillis(lastMessage.mMessageCreateDate);
                }
            }
            // The first page creates the list and the adapter, using whichever avatar URLs are set
            // at that moment.
            if (messages == null) {
                messages = new ArrayList<ChatMessage>();
                for (int i = 0; i < result.size(); i++) {
                    ChatMessage message = result.get(i);
                    messages.add(message);
                }
                messageAdapter = new ChattingAdapter(ChattingActivity.this, messages, localAvatarUrl, remoteAvatarUrl);
                messageList.setAdapter(messageAdapter);
                messageAdapter.notifyDataSetChanged();

            } else {
                // Later pages are added at the end of the existing list, and the same adapter is
                // notified.
                for (int i = 0; i < result.size(); i++) {
                    ChatMessage message = result.get(i);
                    messages.add(message);
                }
                messageAdapter.notifyDataSetChanged();
            }

            // A pull refresh keeps the current scroll position. Only initial and session-switch
            // loads jump to the last message.
            if (!isPullRefreshing && messages.size()>0) {
                messageList.getRefreshableView().setSelection(messages.size() - 1);
            }
            isPullRefreshing = false;
        }
    };

    @Override
    public void onDestroy() {
        // Cancels a running page load and unregisters the receiver registered in initViews.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
        isChatVisible = false;
        if (appContext != null && chatEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(chatEventReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 1000 (preset message) is handled whenever data is returned, whatever the result
        // code. Code 4001 (location) also needs RESULT_OK.
        if (requestCode == 1000) {
            if (intent != null) {
                PreMessage preMessage = (PreMessage) intent.getSerializableExtra("pre_message");
                sendPreMessage(preMessage);
            }
        } else if (requestCode == 4001 && resultCode == RESULT_OK) {
            if (intent != null) {
                // Missing coordinates default to 0. The location JSON is sent on chatSession
                // without the null retry used by the other send paths.
                double lat = intent.getDoubleExtra("lat", 0);
                double lng = intent.getDoubleExtra("lng", 0);
                String address=intent.getStringExtra("address");
                String city = intent.getStringExtra("city");
                String country = intent.getStringExtra("country");
                String jsonStr = ChatMessage.genLocationMessageJSONString(lat,lng,country,city,address);
                if (jsonStr != null) {
                    XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, jsonStr);
                }
            }
        }
    }

    /**
     * Retries the session lookup like sendTextMessage. The preset message is sent as its own JSON
     * string when that string is not empty.
     */
    private void sendPreMessage(PreMessage preMessage) {
        if (chatSession == null) {
            chatSession=ChatSessionAdapter.getInstance().getSessionByRemote(localAccountId, remoteAccountId, entityId);
            if (chatSession == null) {
                showToast(getString(R.string.chat_server_not_connected));
                return;
            }
        }
        String content = preMessage.toJSONString();
        if (content.length() > 0 && chatSession != null) {
            XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, content);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isChatVisible = true;
        // currentSessionId is taken from chatSession when a session is known.
        if (this.chatSession != null) {
            currentSessionId= this.chatSession.mSessionId;
        }
        // Hands eventHandler to the application; onStop removes it again.
        WNBaseApplication.getInstance().setHandler(eventHandler);
    }


    @Override
    public void onError(FileUploader uploader, String key, String info, Object data) {
        Log.d(LOG_TAG, "file upload failed");
        ChatMessage message = (ChatMessage)data;
        message.updateMessageState(ChatMessage.MessageState.FAILED);
    }
    @Override
    public void onStart(FileUploader uploader, Object data) {

    }
    @Override
    public void onProgress(FileUploader uploader, int total, int uploaded, Object data) {

    }


    @Override
    public void onSuccess(FileUploader uploader, String key, Object data) {
        Log.d(LOG_TAG, "file upload successful");
        ChatMessage message = (ChatMessage)data;
        message.updateMessageState(ChatMessage.MessageState.READY);
        String voiceUrl = "http://media.example/apiv1/audio/download?audio=" +
                key ;
        // Parses the stored content so that getJSONStringValue can read the duration.
        message.parseMessageObject();
        message.mMessageContent = ChatMessage.getAudioMessageJSONString("",voiceUrl,message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_DURATION_KEY));
        sendMessageContent(message);
    }


    /**
     * Handles two events on the chat action. chatActive switches to the session for the given
     * remote ids and reloads it. newMessageGot loads the message by id and appends it if it
     * belongs to the current session.
     */
    private class ChatEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("wn.weneber.chat_event_action")) {
                String eventName = intent.getStringExtra("chat_event_name");
                if (eventName != null) {
                    if (eventName.equals("chatActive")) {
                        int remote_account_id = intent.getIntExtra("remote_account_id", 0);
                        int remote_entity_id = intent.getIntExtra("remote_entity_id", 0);
                        // Both remote ids must be positive; otherwise the event is ignored.
                        if (remote_account_id > 0 && remote_entity_id > 0) {
                            AccountInfo account = AppState.getInstance().getAccountInfo();
                            if (account != null) {
                                int localAccountId = Integer.parseInt(account.getAccountId());
                                            ChatSession session =ChatSessionAdapter.getInstance().getSessionByRemote(localAccountId, remote_account_id,
                                                   remote_entity_id);
                                            if ( session== null) {
                                             Log.e(LOG_TAG,"new session is null "+localAccountId+" "+remote_account_id+" "+remote_entity_id);
                                              } else {
                                               // The list is cleared in place so that the existing
                                               // adapter keeps the same list object. The cursor
                                               // goes back to -1 so that the reload starts like a
                                               // first load.
                                               chatSession = session;
                                               if (messages != null) {
                                                   messages.clear();
                                                   messageAdapter.notifyDataSetChanged();
                                               }
                                               lastMessageTime = -1;
                                                loadMessages();
                                              }

                            }
                        }
                    }else if (eventName.equals("newMessageGot")) {
                        long message_id = intent.getLongExtra("message_id",0);
                        // Ids of 0 or below, including the default when the extra is missing, are
                        // only logged.
                        if (message_id <= 0) {
                            Log.e(LOG_TAG, "Get message id failure");
                        } else {
                            ChatMessage newMsg =ChatMessageAdapter.getInstance().getMessage(message_id);
                            if (newMsg == null) {
                                Log.e(LOG_TAG, "Get message failure");
                            } else {
                                // With no session yet, the lookup is retried with the intent ids,
                                // but this message is not shown.
                                if (chatSession == null) {
                                    chatSession=ChatSessionAdapter.getInstance().getSessionByRemote(localAccountId, remoteAccountId, entityId);
                                    if (chatSession == null) {
                                        Log.e(LOG_TAG,"Chatsession is null");
                                    }
                                } else {
                                    // The message must match both the remote account and the
                                    // remote entity of the open session.
                                    if (newMsg.mMessageRemoteAccountId == chatSession.mSessionRemoteAccountId &&
                                            newMsg.mMessageRemoteEntityId == chatSession.mSessionRemoteEntityId) {
                                        // Messages of type 3 are appended only when their
                                        // direction is 0; all other types are always appended.
                                        if (newMsg.getMessageType() != 3 ||
                                                newMsg.mMessageDirection == 0) {
                                            appendMessage(newMsg);
                                        }
                                    } else {
                                        Log.e(LOG_TAG,"Not in same session "+newMsg.mMessageRemoteAccountId+
                                                " vs "+chatSession.mSessionRemoteAccountId+" "+newMsg.mMessageRemoteEntityId +
                                                " vs "+chatSession.mSessionRemoteEntityId);
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }
    }

    /**
     * Uploads the current recording through FileUploader, with this activity as the listener,
     * under the field name "audio" and the content type audio/spx. The message travels as the data
     * object.
     */
    private class VoiceUploadTask extends AsyncTask<ChatMessage, Void, Void> {

        @Override
        protected Void doInBackground(ChatMessage... params) {
            ChatMessage msg = params[0];
            FileUploader fileUploader = new FileUploader(audioFilePath, audioFileName, "http://media.example/apiv1/audio/upload", ChattingActivity.this);
            fileUploader.upload(msg,"audio","audio/spx");
            return null;
        }
    }

    @Override
    public void onSuccess(String fileName, Object data) {
        super.onSuccess(fileName,data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Log.d(LOG_TAG,"on Upload file success "+imageName);
                String msgString = ChatMessage.genPrimImageMessageJSONString(imageName);
                if (msgString != null) {
                    XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, msgString);
                }
            }
        });

    }

    @Override
    public void onError(String action, String info, Object data) {
        super.onError(action, info, data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.upload_image_failure));
            }
        });

    }

    @Override
    protected void onImageReady(String imagePath, Bitmap bitmap) {
        this.avatarLoader.getUploadToken(imagePath, new WeakReference<HttpDataManager.HttpCallback>(this));
    }
    /**
     * Called from onItemClick with the chosen face just before its span is appended to the input.
     */
    public interface OnFaceSelectedListener {
        public void onFaceSelected(ValueHolder face);
    }

    /**
     * 初始化等Views
     */
    private void bindFaceViews() {
        facePager = (ViewPager) findViewById(R.id.vp_contains);
        indicatorContainer = (LinearLayout) findViewById(R.id.iv_image);
    }

    /**
     * Builds a blank page, one 7-column GridView per face group and another blank page. N groups
     * give N+2 pages, and pager positions 1..N map to faceAdapters 0..N-1.
     */
    private void buildFacePages(){
        pageViews = new ArrayList<View>();
        // 左侧添加空页
        View nullView1 = new View(this);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        // 中间添加表情页
        faceAdapters = new ArrayList<FaceAdapter>();
        for (int i = 0; i < faceGroups.size(); i++) {
            GridView view = new GridView(this);
            FaceAdapter adapter = new FaceAdapter(this, faceGroups.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            // All grids share this activity as their click listener, so onItemClick uses
            // currentFacePage to find the adapter.
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // 右侧添加空页面
        View nullView2 = new View(this);
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }


    /** 添加指示器 **/
    private void buildIndicators(){
        // 构造指示器
        indicatorImages = new ArrayList<ImageView>();
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView dotView = new ImageView(this);
            dotView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dotParams.leftMargin = 10;
            dotParams.rightMargin = 10;
            dotParams.width = 8;
            dotParams.height = 8;
            indicatorContainer.addView(dotView, dotParams);
            if (i == 0 || i == pageViews.size() - 1) {
                dotView.setVisibility(View.GONE); // 初始化时，隐藏指示作用的小圆点
            }
            if (i == 1) {
                dotView.setBackgroundResource(R.drawable.d2);
            }
            indicatorImages.add(dotView);
        }
    }

    /**
     * Opens on the first real page. Reaching a blank end page jumps back one step inward. For
     * example, with 3 groups (pages 0–4), selecting 4 jumps to 3, and the listener fires again and
     * sets currentFacePage to 2.
     */
    private void setupFacePager(){
        facePager.setAdapter(new ViewPagerAdapter(pageViews));
        facePager.setCurrentItem(1);
        currentFacePage = 0;
        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentFacePage = position-1;
                // 改变指示器图片
                highlightIndicator(position);
                if (position == indicatorImages.size() - 1 || position == 0) {
                    if (position == 0) {
                        facePager.setCurrentItem(position + 1); // 跳转致第二页
                        indicatorImages.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        facePager.setCurrentItem(position - 1); // 跳转致倒数第二页
                        indicatorImages.get(position - 1).setBackgroundResource(R.drawable.d2);
                    }
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Starts at index 1, so dot 0 is never restyled. The dot at the given position gets d2 and
     * every other dot gets d1.
     */
    public void highlightIndicator(int position) {
        for (int i = 1; i < indicatorImages.size(); i++) {
            if (position == i) {
                indicatorImages.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                indicatorImages.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses currentFacePage rather than parent to choose the adapter, since every grid reports
        // here.
        ValueHolder faceItem = (ValueHolder) faceAdapters.get(currentFacePage).getItem(position);
        int resId = faceItem.getNumber();
        if (resId == R.drawable.face_del_icon) {
            // 这里开始判断，如果点击的是删除图标
            int selection = inputEditText.getSelectionStart();
            String text = inputEditText.getText().toString();
            // The delete icon removes a whole bracketed code when the character before the cursor
            // is ']'. For example, "hi[smile]" with the cursor at 9 finds '[' at 2, deletes 2..9
            // and leaves "hi". Otherwise it removes one character.
            if (selection > 0) {
                String lastChar = text.substring(selection - 1, selection);
                if ("]".equals(lastChar)) {
                    int start = text.lastIndexOf("[", selection - 1);
                    int end = selection;
                    if (start >= 0) {
                        inputEditText.getText().delete(start, end);
                        return;
                    }
                }
                inputEditText.getText().delete(selection - 1, selection);
            }
        }

        if (!TextUtils.isEmpty(faceItem.getText())) {
            if(this.faceSelectListener != null) {
                this.faceSelectListener.onFaceSelected(faceItem);
            }
            // The span is built from the face's resource number and text, and it is appended at
            // the end of the field rather than at the cursor.
            SpannableString spannableString = EmojiManager.getInstance().buildEmojiSpan(this, faceItem.getNumber(),faceItem.getText());
            inputEditText.append(spannableString);
        }
    }

    /*
     * 输入法弹出时，若操作面板不是刚刚打开的，则隐藏表情和附加操作面板
     */
    public void setupKeyboardListener(){
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Treats a large gap between the root view and the content view as the soft
                // keyboard. For example, at density 2, a 600 px gap is 300 dp, which is above 100,
                // so panels are hidden unless one was just opened.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                int heightDiffDp = screenDensity > 1 ? (int) (heightDiff / screenDensity) : heightDiff;
                if (heightDiffDp > 100) {
                    if (!isAdditionPanelOpen()) {
                        hideFacePanel();
                        additionLayer.setVisibility(View.GONE);
                    }
                }
                // Reset on every layout pass, so the "just opened" state lasts for one pass only.
                setAdditionPanelOpen(false);
            };
        });
    }


    /**
     * Accessors for the flag shared between the panel toggles and the keyboard listener.
     */
    public boolean isAdditionPanelOpen(){
        return isAdditionPanelOpen;
    }
    public void setAdditionPanelOpen (boolean isOpen){
        isAdditionPanelOpen = isOpen;
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String action, Boolean result, String message, Object data) {
        // A failed token request shows the server message, or a fixed text if it is empty. A
        // successful one normalizes the image path and starts the upload.
        if (action.equalsIgnoreCase("qinniu_token")) {
            if (!result) {
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
            } else {
                ApiResponse response = (ApiResponse)data;
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadImage(response.token,response.imagePath);
            }
        }
        // Remote avatar result: an EntityResponse supplies entity_avatar. A String has its first
        // character and last two characters dropped and all backslashes removed; for example, a
        // 12-character string keeps characters 1 through 9.
        if(action.equalsIgnoreCase("download_remote_avatar")) {
            if(result) {
                this.remoteAvatarReady = true;
                if (data instanceof EntityResponse) {
                    this.remoteAvatarUrl = ((EntityResponse)data).entity_avatar;
                } else {
                    this.remoteAvatarUrl = ((String)data);
                    this.remoteAvatarUrl =  this.remoteAvatarUrl.substring(1,this.remoteAvatarUrl.length()-2);
                    this.remoteAvatarUrl = this.remoteAvatarUrl.replace("\\","");
                }
            }
        }
        // The same extraction for the local avatar result.
        if(action.equalsIgnoreCase("download_local_avatar")) {
            if(result) {
                this.localAvatarReady = true;
                if (data instanceof EntityResponse) {
                    this.localAvatarUrl = ((EntityResponse)data).entity_avatar;
                } else {
                    this.localAvatarUrl = ((String)data);
                    this.localAvatarUrl = this.localAvatarUrl.substring(1,this.localAvatarUrl.length()-2);
                    this.localAvatarUrl = this.localAvatarUrl.replace("\\","");
                }
            }
        }
        // The first time both flags are true, this starts the initial load. Later results while
        // both are still true only notify the adapter through refreshMessages.
        if(remoteAvatarReady && localAvatarReady) {
            refreshMessages();
        }
    }

    @Override
    public void onFailure(String action, int code) {
        refreshMessages();
    }

    /**
     * Uploads the file with the token through the UploadManager from ServiceHosts. A response
     * whose ret is "success" sends an image message built from the returned key; any other
     * response shows a failure toast.
     */
    private void uploadImage(String token,String imagePath){
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        uploadManager.put(imagePath, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                //res包含hash、key等信息，具体字段取决于上传策略的设置
                try {
                    if (res != null && res.getString("ret").equalsIgnoreCase("success")) {
                        String msgString = ChatMessage.genPrimImageMessageJSONString(res.getString("key"));
                        if (msgString != null) {
                            XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, msgString);
                        }
                    } else {
                        showToast("图片上传失败");
                    }
                } catch (JSONException e) {
                    // A missing "ret" or "key" field throws JSONException, which shows the same
                    // failure toast.
                    e.printStackTrace();
                    showToast("图片上传失败");
                }
            }
        }, null);
    }


}
