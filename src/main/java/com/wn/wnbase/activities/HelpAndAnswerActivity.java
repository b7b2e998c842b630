/*
 * Builds a form for either posting a new help request or answering an existing one, chosen by
 * whether the starting intent carries a help id. The request form covers text, one voice clip,
 * images, an address, a category, a coin prize and a time limit; the answer form drops category,
 * prize and time. Publishing runs one chain: unuploaded audio goes up one file at a time, then
 * images one at a time, then the help or answer is submitted. The upload and HTTP callbacks all
 * drive that chain. The audio list, image names and current upload index live in a persisted state
 * object.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wn.wnbase.adapters.ImagePickGridAdapter;
import com.wn.wnbase.adapters.TileCategoryAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.FileUploader;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.ImageUploader;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.FileUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.ScreenUtil;
import com.wn.wnbase.util.SoundPlayer;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.widgets.LinearLayoutForListView;
import com.wn.wnbase.widgets.SoundFilePlayerView;
import com.wn.wnbase.widgets.VoiceInputIndicatorView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.audio.AudioPlayer;
import merchant.audio.AudioRecorder;
import merchant.callback.RecordCallback;
import merchant.common.StateView;
import merchant.catalog2.MerchantEntity2;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import merchant.help.HelperStatusResponse;
import merchant.help.SoundFileInfo;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;
import merchant.session.ImageInfo;
import merchant.session.KeyValue;

/**
 * Serves three roles. It is the listener for audio uploads (callbacks that take a FileUploader),
 * the callback for image uploads (onSuccess and onError without an uploader) and the callback for
 * HelperManager HTTP requests (onStart, onResult, onFailure).
 */
public class HelpAndAnswerActivity extends BaseImageGridPickingActivity implements FileUploader.UploadListener, HttpDataManager.HttpCallback, com.wn.wnbase.util.FileUploader.UploadCallback {
    private static String LOG_TAG = "HelpAndAnswerActivity";

    /**
     * Created in onCreate. It fetches categories and sends the create-help and create-answer
     * requests, which return through onResult or onFailure.
     */
    private HelperManager helpManager;
    private HelpAndAnswerActivity.AudioFileAdapter audioFileAdapter;
    /**
     * This is the index of the next image to upload and the count of images already confirmed. It
     * is an activity field, not part of the persisted state, so a recreated activity starts again
     * at zero. It is never reset after a failure, so a retried publish resumes from the first
     * image not yet confirmed.
     */
    private int uploadedImageCount = 0;
    /**
     * Holds the generated server name of the single image upload in flight. onSuccess appends it
     * to imageFileNames, so only one image upload may run at a time.
     */
    private String pendingImageFileName;

    private Button recordButton;
    private LinearLayoutForListView audioFileList;
    private LinearLayout recordingLayout;
    private VoiceInputIndicatorView voiceIndicator;
    private EditText titleInput;
    private TextView titleCountLabel;
    private TextWatcher titleTextWatcher;

    private ScrollView scrollView;
    /**
     * Null means a new help request is being created. Otherwise it identifies the help being
     * answered and picks the answer branch in onCreate, the title hint, the address source,
     * publish and the final submit.
     */
    private String helpId;
    private LinearLayout categorySection;
    private LinearLayout categoryDivider;
    private TileCategoryAdapter categoryAdapter;
    private GridView categoryGrid;
    private LinearLayout addressSection;
    private LinearLayout addressDivider;
    private TextView addressLabel;
    private ToggleButton addressToggle;
    private EditText coinsPrizeInput;
    private EditText hoursInput;
    private EditText minutesInput;
    /**
     * STATE_NULL means idle and STATE_LOADING means a publish is in progress. publish returns at
     * once unless the state is STATE_NULL, and every result or error callback puts it back to
     * STATE_NULL so another attempt can run.
     */
    private StateView viewStateController;
    /**
     * Pixels per dp. It is used to size the category grid, and it must be set before showAddresses
     * or showCategories run.
     */
    private float density = 0;

    /**
     * Casts the object made by createPersistence; every access to audio, image and recording state
     * goes through here.
     */
    public HelpAndAnswerState getHelpState() {
        return (HelpAndAnswerState) getPersistence();
    }

    /**
     * Supplies the subclass state object, so the cast in getHelpState always holds.
     */
    @Override
    protected BaseActivity.PersistenceState createPersistence() {
        return new HelpAndAnswerState();
    }

    /**
     * Reads straight from the persisted audioFiles list. It never notifies on changes; instead the
     * list view is refreshed by calling setAdapter again after each add or delete.
     */
    public class AudioFileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getHelpState().audioFiles.size();
        }

        @Override
        public Object getItem(int i) {
            return getHelpState().audioFiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, because entries have no other stable key.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            HelpAndAnswerActivity.AudioFileViewHolder holder;
            // Reuses a recycled row when one is given, keeping the holder in the view tag so the
            // child lookup runs only once per row.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.audio_file_list_item, null);
                holder = new HelpAndAnswerActivity.AudioFileViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (HelpAndAnswerActivity.AudioFileViewHolder) view.getTag();
            }

            holder.bind(getHelpState().audioFiles.get(i), i);
            return view;
        }
    }

    /**
     * Wraps one SoundFilePlayerView row. bind sets its label, its width in proportion to duration,
     * and its delete and play actions.
     */
    public class AudioFileViewHolder {
        SoundFilePlayerView playerView;

        public AudioFileViewHolder(View view) {
            playerView = (SoundFilePlayerView) view.findViewById(R.id.sound_player_view);
        }

        /**
         * The position is captured for the delete action. Because every list change calls
         * setAdapter again, rows are rebound and captured positions stay in step with the list.
         */
        public void bind(final SoundFileInfo soundFile, final int position) {
            int duration = soundFile.duration;
            String strDuration = "" + duration;
            Log.i(LOG_TAG, "duration: " + strDuration);

            playerView.soundButton.setText(strDuration + "\"");

            float density = ScreenUtil.getDensity(HelpAndAnswerActivity.this);

            // The widest a clip bar may be is the recording panel's width less 80 dp. If the panel
            // has not been laid out yet its width is zero, the result goes negative, and the 130
            // dp floor below takes over.
            int audioControlPanelWidth = recordingLayout.getWidth() - (int)(80.0f * density);
            Log.i(LOG_TAG, "maxWidth: " + audioControlPanelWidth);

            int minWidth = (int) (130.0f * density);
            int width;
            // Scales linearly up to 40 s and multiplies before dividing so integer division does
            // not collapse to zero. For example, at density 2 with a 720 px panel the maximum is
            // 560 px: 10 s gives 140 px, which is raised to the 260 px floor; 30 s gives 420 px;
            // 50 s gives 560 px.
            if (duration <= 40) {
                width = audioControlPanelWidth * duration / 40;
            } else {
                width = audioControlPanelWidth;
            }

            Log.i(LOG_TAG, "width: " + width);

            if (width < (130.0f * density)) {
                width = (int) (130.0f * density);
            }

            ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
            layoutParams.width = width;
            playerView.setLayoutParams(layoutParams);

            // Asks for confirmation through a two-item list. Index 0 (yes) deletes this entry and
            // its file; index 1 just cancels the dialog.
            playerView.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] items = new String[2];
                    items[0] = getString(R.string.yes);
                    items[1] = getString(R.string.no);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(HelpAndAnswerActivity.this, R.layout.pick_image_dialog_item, items);

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HelpAndAnswerActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(getString(R.string.delete));
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                deleteAudioFile(position);
                            } else {
                                dialog.cancel();
                            }
                        }
                    });
                    builder.create().show();
                }
            });

            // Works as a toggle against the shared player. If anything is playing, that playback
            // is stopped, even if it belongs to another clip; otherwise this clip's local file
            // starts.
            playerView.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((AudioPlayer.getInstance() != null) && AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().stop();
                    } else {
                        playerView.setSoundSource(soundFile.currentSoundFilePath);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_help_and_answer);

        // Lists are created only on a fresh start. On recreation the persisted state keeps the
        // recorded clips and uploaded image names.
        if (savedInstanceState == null) {
            getHelpState().imageFileNames = new ArrayList<String>();
            getHelpState().audioFiles = new ArrayList<SoundFileInfo>();
        }

        // Must be read before initTitleInput and showAddresses, since both branch on it.
        helpId = getIntent().getStringExtra("HELP_ID_KEY");
        density = ScreenUtil.getDensity(this);

        initTitleInput();
        initAudioRecording();
        initImageGrid();
        showAddresses(AppState.getInstance().getCommonUseAddress());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        helpManager = new HelperManager(getLifecycleTracker());
        categorySection = (LinearLayout) findViewById(R.id.help_category_section);
        coinsPrizeInput = (EditText) findViewById(R.id.coins_prize);
        hoursInput = (EditText) findViewById(R.id.effective_time_hours);
        minutesInput = (EditText) findViewById(R.id.effective_time_minutes);

        // The 30-minute default is applied only on a fresh start, so restored input is not
        // overwritten.
        if (savedInstanceState == null) {
            minutesInput.setText("30");
        }

        // A new request needs categories, which arrive later in onResult. An answer has no prize,
        // time limit or category, so those panels are hidden instead.
        if (helpId == null) {
            helpManager.getHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            findViewById(R.id.coins_prize_panel).setVisibility(View.GONE);
            findViewById(R.id.coins_prize_panel_divider).setVisibility(View.GONE);
            findViewById(R.id.effective_time_panel).setVisibility(View.GONE);
            findViewById(R.id.effective_time_divider).setVisibility(View.GONE);

            categoryDivider = (LinearLayout) findViewById(R.id.category_divider);
            addressSection = (LinearLayout) findViewById(R.id.help_address_section);
            addressDivider = (LinearLayout) findViewById(R.id.address_divider);

            categorySection.setVisibility(View.GONE);
            categoryDivider.setVisibility(View.GONE);
        }

        scrollView = (ScrollView) findViewById(R.id.help_scrollview);
        viewStateController = new StateView(this, (RelativeLayout) findViewById(R.id.container_view));
        // Starts idle so the first publish is accepted.
        viewStateController.setState(StateView.ViewState.STATE_NULL);

        if (helpId == null) {
            setTitle(getString(R.string.create_helper));
        } else {
            setTitle(getString(R.string.answer_help));
        }

        // The handler must exist before onResume registers it with the application.
        initHandlers();
    }

    /**
     * initHandlers creates it on each onCreate. onResume registers it with the application and
     * onStop clears that registration.
     */
    private Handler messageHandler = null;

    /**
     * The Handler is created on the UI thread here, so handleMessage runs there. That is why the
     * recording thread posts to it rather than touching views directly.
     */
    private void initHandlers() {
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // Carries a float; startRecording's duration callback posts the recorder
                    // duration under this code.
                    case 24:
                        onAmplitudeChanged((float) msg.obj);
                        break;

                    // Carries an int peak, which showVolumeLevel maps onto the indicator's level.
                    case 30:
                        int level = (int) msg.obj;
                        showVolumeLevel(level);
                        break;

                    case 10:
                        System.out.println("go here");
                        break;
                }
            }
        };
    }

    /**
     * Receives the float posted under message code 24; its body does nothing with it.
     */
    private void onAmplitudeChanged(float amplitude) {
    }

    /**
     * Stops any playback, ends a recording that is still running, and drops the application's
     * reference to this handler so no messages arrive while stopped.
     */
    @Override
    public void onStop() {
        // Stop audio playing
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }

        // If a recorder exists this may add a finished clip to the list. With no recorder it only
        // resets the button and indicator.
        stopRecording();

        WNBaseApplication.getInstance().setHandler(null);

        super.onStop();
    }

    /**
     * Maps a raw peak onto five indicator levels. For example, 150 gives level 1, 500 gives 2,
     * 2000 gives 3, 5000 gives 4 and 15000 gives 5.
     */
    private void showVolumeLevel(int peak) {
        if (peak < 200) {
            voiceIndicator.setVolumeLevel(1);
        } else if (peak > 200 && peak < 1200) {
            voiceIndicator.setVolumeLevel(2);
        } else if (peak > 1200 && peak < 2400) {
            voiceIndicator.setVolumeLevel(3);
        } else if (peak > 2400 && peak < 10000) {
            voiceIndicator.setVolumeLevel(4);
        } else if (peak > 10000) {
            voiceIndicator.setVolumeLevel(5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on each resume and is cleared in onStop, so messages reach only a
        // visible activity.
        WNBaseApplication.getInstance().setHandler(messageHandler);
    }

    /**
     * No progress is shown when a request starts; the loading state set in publish is the only
     * indicator.
     */
    @Override
    public void onStart(String tag) {
        if (tag.equalsIgnoreCase("create_helper")) {

        }
    }

    /**
     * Routes each reply by its action string: the category list fills the grid, and the
     * create-help and create-answer replies end the publish that set STATE_LOADING.
     */
    @Override
    public void onResult(String action, Boolean success, String message, Object response) {
        if (action.equalsIgnoreCase("get_helper_category")) {
            showCategories((CategoriesResponse) response);
        } else if (action.equalsIgnoreCase("create_helper")) {
            viewStateController.setState(StateView.ViewState.STATE_NULL);
            // On success the local clips are already on the server, so their temp files are
            // deleted. finish() does not return early, so the refresh flag, toast and sound that
            // follow still run.
            if (success) {
                // 删除临时语音文件
                deleteAudioFiles();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();

                AppState.getInstance().refreshHelpMap = true;
                showToast("您派的活已成功提交");
                SoundPlayer.getInstance().playSound(3, 0);
            } else {
                // On failure the response is treated as a HelperStatusResponse. An
                // insufficient_balance code opens a recharge dialog carrying the shortage amount;
                // any other code just shows the server message.
                HelperStatusResponse helperStatusResponse = (HelperStatusResponse) response;
                if (helperStatusResponse.code.equalsIgnoreCase("insufficient_balance")) { // 余额不足
                    showInsufficientBalanceDialog(helperStatusResponse.shortage_amount);
                } else {
                    showToast(message);
                }
            }
        } else if (action.equalsIgnoreCase(HelperManager.CREATE_ANSWER_ACTION)) {
            viewStateController.setState(StateView.ViewState.STATE_NULL);
            if (success) {
                // 删除临时语音文件
                deleteAudioFiles();

                Intent intent = new Intent();
                // The answered help id goes back to the caller with RESULT_OK.
                if (helpId != null) {
                    intent.putExtra("helper_id", helpId);
                }

                setResult(RESULT_OK, intent);
                finish();

                AppState.getInstance().refreshHelpMap = true;
                // Sets three flags in AppState; code elsewhere reads them.
                AppState.getInstance().refreshAnswerMap = true;
                AppState.getInstance().mNeedRefreshHelpers = true;
                SoundPlayer.getInstance().playSound(3, 0);
            } else {
                showToast(message);
            }
        }
    }

    /**
     * Shows a title-less confirm dialog. Cancel dismisses it. Recharge flags DepositActivity as
     * running and opens it with the missing amount before dismissing.
     */
    private void showInsufficientBalanceDialog(final int deficitAmount){
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        ((TextView)dialog.findViewById(R.id.text_title)).setText("账户余额不足");
        ((TextView)dialog.findViewById(R.id.text)).setText("账户余额不足,请点击充值进行充值.");
        TextView button1 = (TextView)dialog.findViewById(R.id.button1);
        button1.setText(getString(R.string.cancel));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView button2 = (TextView)dialog.findViewById(R.id.button2);
        button2.setText("充值");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepositActivity.sRunning = true;
                openDepositActivity(deficitAmount);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removes each clip's file from disk but keeps the list entries; it is called only just before
     * the activity finishes.
     */
    public void deleteAudioFiles() {
        for (int i = 0; i < getHelpState().audioFiles.size(); i++) {
            FileUtil.deleteFile(getHelpState().audioFiles.get(i).currentSoundFilePath);
        }
    }

    /**
     * The category fetch never set STATE_LOADING, so only the create replies reset the state,
     * which lets the user publish again.
     */
    @Override
    public void onFailure(String action, int code) {
        showToast(getString(R.string.server_error) + ", code:" + code);

        if (!action.equalsIgnoreCase("get_helper_category")) {
            viewStateController.setState(StateView.ViewState.STATE_NULL);
        }
    }

    /**
     * Maps each category's code and name into a KeyValue and sizes the grid at 40 dp per row of
     * three. For example, 7 categories need 2 full rows plus 1 for the remainder, so 3 rows: 120
     * dp, or 240 px at density 2. With no categories the height is left as laid out, but the
     * adapter is still set.
     */
    private void showCategories(CategoriesResponse categoryList) {
        categoryGrid = (GridView) findViewById(R.id.category_grid);

        ArrayList<KeyValue> categories = new ArrayList<KeyValue>();
        for (CategoryInfo category : categoryList.categories) {
            categories.add(new KeyValue(category.code, category.name));
        }

        int categoryCount = categories.size();
        if (categoryCount > 0) {
            int rowCount = categoryCount / 3;
            if (categoryCount % 3 != 0) {
                rowCount++;
            }

            int gridHeight = (int) (40.0f * rowCount * density);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) categoryGrid.getLayoutParams();
            layoutParams.height = gridHeight;
            categoryGrid.setLayoutParams(layoutParams);
        }

        categoryAdapter = new TileCategoryAdapter(this, categories);
        categoryGrid.setAdapter(categoryAdapter);
    }

    /**
     * Overrides the base activity's image limit for this form.
     */
    @Override
    protected int getMaxCount() {
        return 3;
    }

    /**
     * Fills in the grid, adapter and count label fields of the image-picking base activity. A cell
     * of view type 1 opens the picker, and any other cell edits the chosen image.
     */
    private void initImageGrid() {
        imageGrid = (GridView) findViewById(R.id.image_grid);
        imageAdapter = new ImagePickGridAdapter(this, null, 3, editEnabled);
        imageAdapter.showDescription = false;
        deleteEnabled = false;
        imageGrid.setAdapter(imageAdapter);
        countText = (TextView) findViewById(R.id.main_image_count_label);

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (imageAdapter.getItemViewType(position) == 1) {
                    openPicker();
                } else {
                    editImage(position);
                }
            }
        });

        updateCountText();
    }

    private void initAudioRecording() {
        recordingLayout = (LinearLayout) findViewById(R.id.recording_layout);
        audioFileList = (LinearLayoutForListView) findViewById(R.id.audio_file_list);
        audioFileAdapter = new HelpAndAnswerActivity.AudioFileAdapter();
        audioFileList.setAdapter(audioFileAdapter);
        voiceIndicator = (VoiceInputIndicatorView) findViewById(R.id.voice_input_indicator_view);
        voiceIndicator.setVisibility(View.GONE);
        recordButton = (Button) findViewById(R.id.help_sound_recording_button);
        // Press-and-hold recording: down starts, up stops, and leaving the button stops. Keeping
        // the parent from intercepting while pressed stops the scroll view from taking the
        // gesture, which would keep the up event from arriving. Actions not listed return false.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumed = true;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                        startRecording();
                    }
                    break;

                    case MotionEvent.ACTION_UP: {
                        recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                        stopRecording();
                    }
                    break;

                    case MotionEvent.ACTION_MOVE:
                        recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        stopRecording();
                        break;

                    default:
                        consumed = false;
                        break;
                }

                return consumed;
            }
        });
    }

    /**
     * Sets the hint for the current mode, then caps the text at 400 characters and keeps the
     * remaining-count label current.
     */
    private void initTitleInput() {
        titleInput = (EditText) findViewById(R.id.help_title_text);

        if (helpId == null) {
            titleInput.setHint(getString(R.string.help_summary_placeholder));
        } else {
            titleInput.setHint(getString(R.string.help_answer_placeholder));
        }

        titleInput = (EditText) findViewById(R.id.help_title_text);
        titleCountLabel = (TextView) findViewById(R.id.help_title_text_count);
        titleTextWatcher = new TextWatcher() {
            final int maxLength = 400;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Cuts anything past 400 characters and puts the cursor back, clamped to the new
                // end. setText runs this method again with 400 characters, which passes through
                // untouched. For example, a paste reaching 420 characters with the cursor at 410
                // leaves 400 characters and the cursor at 400.
                Editable s = titleInput.getText();
                if (s.length() > maxLength) {
                    int selEndIndex = Selection.getSelectionEnd(s);
                    String str = s.toString();
                    //截取新字符串
                    String newStr = str.substring(0, maxLength);
                    titleInput.setText(newStr);
                    s = titleInput.getText();

                    //新字符串的长度
                    int newLen = s.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen)
                    {
                        selEndIndex = s.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(s, selEndIndex);

                }
                updateTitleCount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        titleInput.addTextChangedListener(titleTextWatcher);
        updateTitleCount();

        // Holds off the outer scroll view for the whole touch so a long text can scroll inside the
        // field, and releases it on up. Returning false lets the EditText handle the touch as
        // usual.
        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewParent parent = v.getParent();
                parent.requestDisallowInterceptTouchEvent(true);

                int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
                if (pointerAction == MotionEvent.ACTION_UP) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    /**
     * Shows the characters left out of the same 400 limit the watcher enforces; for example, 25
     * typed gives 375.
     */
    private void updateTitleCount() {
        int count = titleInput.getText().length();
        String text = getString(R.string.word_count_text, 400 - count);
        titleCountLabel.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_and_answer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Publish starts the upload and submit chain; home behaves as back.
        if (id == R.id.action_publish) {
            publish();
        } else if (id == android.R.id.home){
            super.onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Allows only one clip: if one exists the user is told to delete it first. Otherwise playback
     * is stopped and a recorder starts on its own thread, writing to a new temp .spx file.
     */
    private void startRecording() {
        // 现在只支持录制一段语音
        if ((audioFileAdapter != null) && (audioFileAdapter.getCount() > 0)) {
            showToast("只允许录制一段语音，如需重新录制，请删除原有录音");
            return;
        }

        if ((AudioPlayer.getInstance() != null) && AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }

        recordButton.setSelected(true);
        voiceIndicator.setVisibility(View.VISIBLE);

        try {
            File tmpFile = File.createTempFile("tmpSound", ".spx", StorageUtil.getTempDir(this));
            getHelpState().mTempSoundFilePath = tmpFile.getAbsolutePath();
            // The generated name, not the temp path, becomes the clip's upload name in
            // onRecordingFinished.
            getHelpState().mTempSoundFileName  = ImageUtil.createFileName("", "", "spx");

            Log.d(LOG_TAG, "sound file path: " + getHelpState().mTempSoundFilePath);

            // Copies the field to a local first, since stopRecording may null soundRecorder at any
            // moment. It posts the duration through the handler only while recordingReady is true.
            soundRecorder = new AudioRecorder(getHelpState().mTempSoundFilePath, new RecordCallback() {
                @Override
                public void onDurationChanged(Object obj) {
                    AudioRecorder recorder = soundRecorder;
                    if (recordingReady && recorder != null) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = 24;
                        msg.obj = recorder.getDuration();
                        messageHandler.sendMessage(msg);
                    }
                }
            });

            recordingThread = new Thread(soundRecorder);
            // Clears recordingReady from any earlier take before the thread starts.
            recordingReady = false;
            soundRecorder.setRecording(true);
            recordingThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            soundRecorder = null;
            recordButton.setSelected(false);
            voiceIndicator.setVisibility(View.GONE);
            showToast("录音失败");
        }
    }

    // Recording
    private boolean recordingReady = false;
    private Handler handler = new Handler();
    /**
     * Null whenever no take is in progress; stopRecording depends on this to run its finish step
     * only once per take.
     */
    private AudioRecorder soundRecorder = null;
    private Thread recordingThread = null;

    /**
     * Called on button up, touch outside and onStop. After the first call the recorder is null, so
     * later calls only reset the button and indicator.
     */
    private void stopRecording() {
        recordButton.setSelected(false);
        voiceIndicator.setVisibility(View.GONE);

        if (soundRecorder != null) {
            if (soundRecorder.isRecording()) {
                soundRecorder.setRecording(false);
            }

            if (soundRecorder.getDuration() >= 0.5) {
                recordingReady = true;
            }

            onRecordingFinished(soundRecorder.getDuration());
            soundRecorder = null;
        }
    }

    /**
     * Deletes the file, drops the entry, and rebuilds the rows with setAdapter, since the adapter
     * never notifies on its own.
     */
    private void deleteAudioFile(int i) {
        FileUtil.deleteFile(getHelpState().audioFiles.get(i).currentSoundFilePath);
        getHelpState().audioFiles.remove(i);
        audioFileList.setAdapter(audioFileAdapter);
    }

    /**
     * Takes under 1 s are dropped with their temp file. Longer takes are stored with the duration
     * cut to whole seconds, for example 3.7 s becomes 3, and marked not uploaded so publish sends
     * them.
     */
    private void onRecordingFinished(float duration) {
        if (duration < 1.0f) {
            if (getHelpState().mTempSoundFilePath != null) {
                FileUtil.deleteFile(getHelpState().mTempSoundFilePath);
            }
            getHelpState().mTempSoundFilePath = null;
            showToast(getString(R.string.audio_too_short));
            return;
        }

        SoundFileInfo voiceFileInfo = new SoundFileInfo();
        voiceFileInfo.currentSoundFileName = getHelpState().mTempSoundFileName;
        voiceFileInfo.currentSoundFilePath = getHelpState().mTempSoundFilePath;
        voiceFileInfo.uploaded = false;
        voiceFileInfo.duration = (int)duration;
        getHelpState().audioFiles.add(voiceFileInfo);
        audioFileList.setAdapter(audioFileAdapter);
    }

    /**
     * Looks up the address toggle in every case, because the submit methods read it. With saved
     * addresses the toggle is checked and the label shows the city and street from
     * getCurrentAddress or getEntityAddress, depending on the mode.
     */
    private void showAddresses(ArrayList<AddressInfo> addresses) {
        int addressCount = addresses.size();
        addressToggle = (ToggleButton) findViewById(R.id.help_address_toggle);

        if (addressCount > 0) {
            addressLabel = (TextView) findViewById(R.id.address_label);

            addressSection = (LinearLayout) findViewById(R.id.help_address_section);
            addressToggle = (ToggleButton) findViewById(R.id.help_address_toggle);
            addressToggle.setChecked(true);

            int rowCount = addressCount / 2;
            if (addressCount % 2 != 0) {
                rowCount++;
            }

            int gridHeight = (int) (40.0f * rowCount * density);
            ArrayList<KeyValue> categories = new ArrayList<KeyValue>();
            categories.add(new KeyValue("0", getString(R.string.pop_menu_current)));
            for (AddressInfo addressInfo : addresses) {
                categories.add(new KeyValue(addressInfo.getAddressID() + "", addressInfo.getAddressName()));
            }

            AddressInfo addressInfo = null;
            if (helpId == null) {
                addressInfo = getCurrentAddress();
            } else {
                addressInfo = getEntityAddress();
            }

            if (addressInfo != null) {
                addressLabel.setText(addressInfo.getCityName() + addressInfo.getAddress());
            } else {
                addressLabel.setText("");
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure: a publish already running, no text and no
     * audio, no category chosen when creating, more than 60 minutes, and a zero coordinate. Only
     * then does the upload chain start.
     */
    private void publish() {
        if (viewStateController.getState() != StateView.ViewState.STATE_NULL) {
            return;
        }

        if (TextUtils.isEmpty(titleInput.getText()) && (getHelpState().audioFiles.size() <= 0)) {
            showAlert(getString(R.string.help_not_enough_info), getString(R.string.help_summary_empty));
        } else if (helpId == null && ((categoryAdapter == null) || (categoryAdapter.getSelectedCategory() == null))) {
            // After the alert is confirmed, the form scrolls to the category section, but only if
            // the activity is still active.
            showAlertWithCallback(getString(R.string.help_not_enough_info), getString(R.string.help_category_empty), new BaseActivity.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (isActive()) {
                        scrollView.smoothScrollTo(0, categorySection.getTop());
                    }
                }
            });
        } else if (NumberUtil.toInt(minutesInput.getText().toString()) > 60) {
            Toast.makeText(getApplicationContext(), "有效时限最大不能超过60", Toast.LENGTH_SHORT).show();
        } else {
            AddressInfo addressInfo = null;
            if (helpId == null) {
                addressInfo = getCurrentAddress();
            } else {
                addressInfo = getEntityAddress();
            }
            // Either coordinate being exactly 0 counts as an incomplete address.
            if (addressInfo.getLat() == 0 || addressInfo.getLng() == 0) {
                showAlert(getString(R.string.help_not_enough_info), addressInfo.getAddressName() + getString(R.string.help_address_not_completed));
            } else {
                // Loading is set before any upload starts. Result and error callbacks reset it.
                viewStateController.setState(StateView.ViewState.STATE_LOADING);
                ImageUploader imageUploader = new ImageUploader(this, this);

                // Audio goes first; its chain then moves on to images and submits. Images are
                // uploaded only if some remain unconfirmed from earlier attempts. Otherwise the
                // help or answer is submitted directly.
                if (getHelpState().audioFiles.size() > 0) {
                    uploadAudioFiles();
                } else if ((imageAdapter.getImageCount() > 0) && (uploadedImageCount < imageAdapter.getImageCount())) {
                    getHelpState().mTempSoundFilePath = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uploadNextImage();
                        }
                    });
                } else if (helpId == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitHelp();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitAnswer();
                        }
                    });
                }
            }
        }
    }

    /**
     * Picks the address for a new request. In test mode it uses AppState's current address object,
     * or the device location if there is none. Otherwise a merchant whose fixed flag is 0 uses the
     * device location and a fixed one uses its stored address. With no merchant it uses the device
     * location, with the account's city code as the city.
     */
    public AddressInfo getCurrentAddress() {
        AddressInfo currentAddressInfo =new AddressInfo();

        if (WNBaseApplication.getInstance().isTestMode()) {
            if (AppState.getInstance().currentAddressInfo == null) {
                currentAddressInfo.setLat("" + LocationHelper.getInstance().getLatitude());
                currentAddressInfo.setLng("" + LocationHelper.getInstance().getLongitude());
                currentAddressInfo.setAddress("" + LocationHelper.getInstance().getLocationName());
                currentAddressInfo.setCountry(AppState.getInstance().getAccountInfo().getCountry());
                currentAddressInfo.setCityName(LocationHelper.getInstance().getAddress());
            } else {
                currentAddressInfo = AppState.getInstance().currentAddressInfo;
            }
        } else {
            MerchantEntity2 entityInfo = AppState.getInstance().getEntity();

            if (entityInfo != null) {
                if (entityInfo.isEntity_is_fixed() == 0) {
                    currentAddressInfo.setLat("" + LocationHelper.getInstance().getLatitude());
                    currentAddressInfo.setLng("" + LocationHelper.getInstance().getLongitude());
                    currentAddressInfo.setAddress("" + LocationHelper.getInstance().getLocationName());
                    currentAddressInfo.setCountry(AppState.getInstance().getAccountInfo().getCountry());
                    currentAddressInfo.setCityName(LocationHelper.getInstance().getAddress());
                } else {
                    currentAddressInfo.setLat("" + entityInfo.getLat());
                    currentAddressInfo.setLng("" + entityInfo.getLng());
                    currentAddressInfo.setAddress(entityInfo.getEntity_address());
                    currentAddressInfo.setCountry(entityInfo.getEntity_country());
                    currentAddressInfo.setCityName(entityInfo.getEntity_city());
                }
            } else {
                currentAddressInfo.setLat("" + LocationHelper.getInstance().getLatitude());
                currentAddressInfo.setLng("" + LocationHelper.getInstance().getLongitude());
                currentAddressInfo.setAddress("" + LocationHelper.getInstance().getLocationName());
                currentAddressInfo.setCountry(AppState.getInstance().getAccountInfo().getCountry());
                currentAddressInfo.setCityName(AppState.getInstance().getAccountInfo().getCityCode());
            }
        }

        return currentAddressInfo;
    }

    /**
     * Picks the address for an answer. Test mode uses the device location. A merchant whose
     * latitude and longitude are both 0 falls back to the device location, with the account's city
     * code; otherwise its stored address is used. With no merchant the device location is used.
     */
    public AddressInfo getEntityAddress() {
        AddressInfo addressInfo = new AddressInfo();

        if (WNBaseApplication.getInstance().isTestMode()) {
            addressInfo.setLat("" + LocationHelper.getInstance().getLatitude());
            addressInfo.setLng("" + LocationHelper.getInstance().getLongitude());
            addressInfo.setAddress("" + LocationHelper.getInstance().getLocationName());
            addressInfo.setCountry(AppState.getInstance().getAccountInfo().getCountry());
            addressInfo.setCityName("" + LocationHelper.getInstance().getAddress());
        } else {
            MerchantEntity2 entityInfo = AppState.getInstance().getEntity();
            if (entityInfo != null){
                if ((entityInfo.getLat() == 0) && (entityInfo.getLng() == 0)) {
                    addressInfo.setLat("" + LocationHelper.getInstance().getLatitude());
                    addressInfo.setLng("" + LocationHelper.getInstance().getLongitude());
                    addressInfo.setAddress("" + LocationHelper.getInstance().getLocationName());
                    addressInfo.setCountry(AppState.getInstance().getAccountInfo().getCountry());
                    addressInfo.setCityName(AppState.getInstance().getAccountInfo().getCityCode());
                } else {
                    addressInfo.setLat("" + entityInfo.getLat());
                    addressInfo.setLng("" + entityInfo.getLng());
                    addressInfo.setAddress(entityInfo.getEntity_address());
                    addressInfo.setCountry(entityInfo.getEntity_country());
                    addressInfo.setCityName(entityInfo.getEntity_city());
                }
            } else {
                addressInfo.setLat("" + LocationHelper.getInstance().getLatitude());
                addressInfo.setLng("" + LocationHelper.getInstance().getLongitude());
                addressInfo.setAddress("" + LocationHelper.getInstance().getLocationName());
                addressInfo.setCountry(AppState.getInstance().getAccountInfo().getCountry());
                addressInfo.setCityName(AppState.getInstance().getAccountInfo().getCityCode());
            }
        }

        return addressInfo;
    }

    /**
     * Sends the answer with address flag 1 when the toggle is on and 0 when off, and merchant id 0
     * when there is no merchant. By this point the audio entries carry server names, and
     * imageFileNames lists the uploaded images in order.
     */
    private void submitAnswer() {
        String addressFlag = "1";

        if (addressToggle.isChecked()) {
            addressFlag = "1";
        } else {
            addressFlag = "0";
        }

        int merchantId = 0;
        if (AppState.getInstance().getEntity() != null) {
            merchantId = AppState.getInstance().getEntity().getEntity_id();
        }

        AddressInfo addressInfo = getEntityAddress();

        String jasonString = HelperManager.buildAnswerJson(titleInput.getText().toString(), getHelpState().audioFiles, getHelpState().imageFileNames, addressInfo, addressFlag);
        helpManager.createHelperAnswer(merchantId, helpId, jasonString, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Reached only after publish checked that a category is selected. The category key must be a
     * numeric string, since it goes through Integer.parseInt.
     */
    private void submitHelp() {
        String addressFlag = "1";

        if (addressToggle.isChecked()) {
            addressFlag = "1";
        } else {
            addressFlag = "0";
        }

        int hour = NumberUtil.toInt(hoursInput.getText().toString());
        int minute = NumberUtil.toInt(minutesInput.getText().toString());

        // Zero-pads each part to two digits; for example, 2 hours and 5 minutes give "02:05",
        // while a three-digit value such as 120 prints in full.
        String effectiveTime = String.format("%02d:%02d", hour, minute);
        AddressInfo addressInfo = getCurrentAddress();

        String jasonString = HelperManager.buildHelpJson(titleInput.getText().toString(), getHelpState().audioFiles, getHelpState().imageFileNames, addressInfo, addressFlag);

        int merchantId = 0;
        if (AppState.getInstance().getEntity() != null) {
            merchantId = AppState.getInstance().getEntity().getEntity_id();
        }

        helpManager.createHelper(merchantId,
                Integer.parseInt(categoryAdapter.getSelectedCategory().key),
                jasonString,
                titleInput.getText().toString(),
                coinsPrizeInput.getText().toString(),
                effectiveTime,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Finds the first clip not yet uploaded, records its index in the state, starts one upload
     * task and returns. The success callback calls back in, so clips go up one after another. Once
     * none are left, control goes to the images or to submit.
     */
    private void uploadAudioFiles() {
        for (int i = 0; i < getHelpState().audioFiles.size(); i++) {
            SoundFileInfo voiceFileInfo = getHelpState().audioFiles.get(i);
            if (!voiceFileInfo.uploaded) {
                getHelpState().mCurrentUploadAudioFileIndex = i;

                new AudioUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }

        // Posted to the UI thread because this method is re-entered from the audio upload
        // callback. For example, with one clip and two images: the first call uploads the clip;
        // the re-entry finds 0 of 2 images done and starts them; the second image's success then
        // submits.
        if (uploadedImageCount == imageAdapter.getImageCount()) {
            Log.d(LOG_TAG, "upload help");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (helpId == null) {
                        submitHelp();
                    } else {
                        submitAnswer();
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadNextImage();
                }
            });
        }
    }

    /**
     * uploadedImageCount counts images confirmed. It is raised in onSuccess, where each generated
     * file name is appended to imageFileNames in the same order as the images in the adapter.
     */
    private void uploadNextImage() {
        // Does nothing once every image is confirmed. The image at index uploadedImageCount is
        // next, and its server name includes the output width, height and jpg extension.
        if ((imageAdapter.getImageCount() > 0) && (uploadedImageCount < imageAdapter.getImageCount())) {
            ImageInfo imageInfo = imageAdapter.getImage(uploadedImageCount);
            ImageUploader uploader = new ImageUploader(HelpAndAnswerActivity.this, HelpAndAnswerActivity.this);

            String imageFileName = ImageUtil.createFileName("" + getOutputWidth(), "" + getOutputHeight(), "jpg");
            pendingImageFileName = imageFileName;

            uploader.upload(imageInfo.imagePath, imageFileName);
        }
    }

    /**
     * Image upload failed: the form goes back to idle and shows the message. uploadedImageCount is
     * unchanged, so the next publish resumes with the same image.
     */
    @Override
    public void onError(String action, final String message, Object response) {
        Log.d(LOG_TAG, "upload failed");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewStateController.setState(StateView.ViewState.STATE_NULL);
                showAlert("", message);
            }
        });
    }

    /**
     * Upload start and progress are not reported; the loading state is the only feedback.
     */
    @Override
    public void onStart(FileUploader uploader, Object response) {

    }

    @Override
    public void onProgress(FileUploader uploader, int total, int uploaded, Object response) {

    }

    /**
     * Audio upload failed: the form goes back to idle. The clip stays marked not uploaded, so the
     * next publish sends it again.
     */
    @Override
    public void onError(FileUploader uploader, String action, final String message, Object response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewStateController.setState(StateView.ViewState.STATE_NULL);
                showAlert("", message);
            }
        });
    }

    @Override
    public void onStart(Object response) {

    }

    @Override
    public void onProgress(int progress, int max, Object response) {

    }

    /**
     * Runs on the UI thread: it counts the confirmed image and records its name in upload order.
     * It then submits once the count reaches the adapter's image count, or starts the next image.
     */
    @Override
    public void onSuccess(String fileName, Object response) {
        Log.d(LOG_TAG, "upload photos");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadedImageCount++;
                getHelpState().imageFileNames.add(pendingImageFileName);

                if (uploadedImageCount == imageAdapter.getImageCount()) {
                    Log.d(LOG_TAG, "upload help");
                    if (helpId == null) {
                        submitHelp();
                    } else {
                        submitAnswer();
                    }
                } else {
                    uploadNextImage();
                }
            }
        });
    }

    /**
     * Runs one clip upload off the UI thread. The clip is the one whose index uploadDudioFiles
     * stored in the state; the result reaches the activity's FileUploader callbacks, not
     * onPostExecute.
     */
    private class AudioUploadTask extends AsyncTask<Void, Integer, Void> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected Void doInBackground(Void... urls) {
            getHelpState().mTempSoundFilePath = ImageUtil.createFileName("", "", "spx");
            SoundFileInfo voiceFileInfo = getHelpState().audioFiles.get(getHelpState().mCurrentUploadAudioFileIndex);
            // Uploads the clip's local file under its upload name, with this activity as the
            // listener.
            FileUploader fileUploader = new FileUploader(voiceFileInfo.currentSoundFilePath, voiceFileInfo.currentSoundFileName, "http://media.example/app/apiv1/audio/upload", HelpAndAnswerActivity.this);
            fileUploader.upload(this, "audio", "audio/spx");
            return null;
        }
    }

    /**
     * Marks the clip uploaded and replaces its name with the returned callback URL, which the help
     * or answer JSON then carries. It then re-enters uploadAudioFiles to send the next clip or
     * move on.
     */
    @Override
    public void onSuccess(FileUploader uploader, String callbackUrl, Object response) {
        Log.d(LOG_TAG, "upload photos");

        SoundFileInfo voiceFileInfo = getHelpState().audioFiles.get(getHelpState().mCurrentUploadAudioFileIndex);
        voiceFileInfo.uploaded = true;
        voiceFileInfo.currentSoundFileName = callbackUrl;

        uploadAudioFiles();
    }

    /**
     * State kept through getPersistence, holding the recorded clips, uploaded image names and the
     * details of the current recording and upload. The outer activity reads its private fields
     * directly.
     */
    protected static class HelpAndAnswerState extends BaseImagePickingActivity.PickingState {
        /**
         * Holds at most one entry, since startRecording refuses a second take.
         */
        private ArrayList<SoundFileInfo> audioFiles;
        /**
         * Server names of uploaded images, in the adapter's order, as passed to the JSON builders.
         */
        private ArrayList<String> imageFileNames;

        /**
         * The name the current take will be uploaded under.
         */
        private String mTempSoundFileName;
        /**
         * Local path of the current take, deleted if the take is shorter than 1 s.
         */
        private String mTempSoundFilePath;
        /**
         * Index into audioFiles of the clip being uploaded; both the task and the success callback
         * read it.
         */
        private int mCurrentUploadAudioFileIndex;
    }
}
