/*
 * Drives a screen for creating or editing a merchant pre-message: title, summary, content, a cover
 * image, an optional validity date range and a red, yellow or orange template. onCreate reads the
 * "function" and "message" intent extras into a retained FragmentState, and onActivityCreated
 * switches to update mode and binds the fields when a message was passed. The done action
 * validates the form and, if a new bitmap was picked, fetches an upload token; onResult then
 * uploads the image with the Qiniu UploadManager, and its completion creates or updates the
 * message through PreMessageManager or hands it back to the calling activity. Subclasses supply
 * the message type, content, form rules and preview through the protected hooks that return null
 * or do nothing here.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.PreMessageTemplateActivity;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.DatePickerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.common.ImageUrls;
import merchant.common.InputChecker;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.premsg.PreMessage;
import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.session.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建编辑付款消息和优惠券消息
 */

public class BusinessPreMessageFragment extends PreMessageFragment implements HttpCallback {
    /**
     * Per-screen data kept in the base class's persistent state, so it lives across view
     * recreation together with the retained fragment instance.
     */
    protected static class FragmentState extends PersistentState {
        /**
         * Server id of the message being edited, taken from the passed PreMessage and sent with
         * updatePreMessage.
         */
        protected int mMessageId;
        /**
         * Defaults to "edit_pre_message", which saves through the server;
         * "edit_pre_message_for_public_message" instead returns the edited PreMessage to the
         * calling activity. Any other value makes the submit paths do nothing.
         */
        private String mCurrentFunction;
        /**
         * True only when a PreMessage arrived in the intent; it selects updatePreMessage over
         * createPreMessage.
         */
        protected boolean mUpdateFlag;
        protected PreMessage mPreMessage;
        /**
         * Normalized local path of the picked image, sent to fetchUploadToken and to the template
         * screen.
         */
        protected String mMessageImagePath;

        /**
         * Both dates stay null until picked or bound, and setDateText shows null as an empty
         * label.
         */
        protected Calendar mStartDate;
        protected Calendar mEndDate;
        /**
         * Set by dateClickListener before the picker opens and read by dateSetListener, so one
         * listener serves both date fields.
         */
        protected boolean mEditStartDate;

        /**
         * "red" when no message is passed; updateTemplateLabel maps "red" and "yellow" to their
         * labels and any other value to orange.
         */
        protected String mTemplateType;
    }

    private RelativeLayout containerView;
    protected TextView entityNameLabel;
    //标题栏
    protected EditText titleEditText;
    //内容
    protected EditText contentEditText;
    //封面图片
    protected ImageView messageImage;
    //摘要
    protected EditText summaryEditText;
    //显示模板效果和颜色
    protected ImageView templateImage;
    /**
     * Coloured label drawn over templateImage to show the chosen template.
     */
    protected ImageView templateImageMask;
    //默认文字
    protected TextView couponMessageText;

    //显示红黄橙模板设置
    protected RelativeLayout templatePanel;

    /**
     * Validates the rows returned by getFormData when the user taps done.
     */
    protected InputChecker formValidator;
    protected PreMessageManager preMessageManager;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;

    //有效期
    protected CheckBox expireFlagCheckbox;
    /**
     * Non-null only after onImageReady, and that is what sends submission down the upload-token
     * path.
     */
    protected Bitmap messageBitmap;
    /**
     * Remote image key, from the bound message or from the "key" field of a successful upload.
     */
    protected String imageUrl;
    protected View startDateContainer;
    protected View endDateContainer;
    protected TextView startDateTextView;
    protected TextView endDateTextView;

    /**
     * Calendar.getInstance() keeps the current time of day, and set(year, month, day) replaces
     * only the date, with month zero-based as DatePicker delivers it; for example, picking March 5
     * gives month 2.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            if (getState().mEditStartDate) {
                getState().mStartDate = Calendar.getInstance();
                getState().mStartDate.set(year, month, day);
                setDateText(getState().mStartDate, startDateTextView);
            } else {
                getState().mEndDate = Calendar.getInstance();
                getState().mEndDate.set(year, month, day);
                setDateText(getState().mEndDate, endDateTextView);
            }
        }
    };

    /**
     * Opens the date picker seeded with the date already stored for the tapped field, or with
     * today when that date is null. It records which field is being edited first, so the result
     * goes to the right Calendar.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar currDate = Calendar.getInstance();
            if (view == startDateContainer) {
                getState().mEditStartDate = true;
                if (getState().mStartDate != null) {
                    currDate = getState().mStartDate;
                }
            } else {
                getState().mEditStartDate = false;
                if (getState().mEndDate != null) {
                    currDate = getState().mEndDate;
                }
            }
            //创建事件-日期对话框
            DatePickerFragment dateDialogFragment = new DatePickerFragment();
            dateDialogFragment.setOnDateSetListener(dateSetListener);
            Bundle arg = new Bundle();
            arg.putInt("year", currDate.get(Calendar.YEAR));
            arg.putInt("month", currDate.get(Calendar.MONTH));
            arg.putInt("day", currDate.get(Calendar.DAY_OF_MONTH));
            dateDialogFragment.setArguments(arg);
            // Shown with the hosting activity's support fragment manager under the tag "Date
            // Picker".
            dateDialogFragment.show(activity.getSupportFragmentManager(), "Date Picker");
        }
    };

    /**
     * Shows both date rows and refreshes their text when the box is checked, and hides them when
     * it is unchecked. Calling setChecked with the box's current value does not fire this listener
     * again, so there is no recursion.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                expireFlagCheckbox.setChecked(true);
                startDateContainer.setVisibility(View.VISIBLE);
                endDateContainer.setVisibility(View.VISIBLE);
                setDateText(getState().mStartDate, startDateTextView);
                setDateText(getState().mEndDate, endDateTextView);
            } else {
                expireFlagCheckbox.setChecked(false);
                startDateContainer.setVisibility(View.GONE);
                endDateContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The cast holds because createPersistentState always builds a FragmentState.
     */
    public FragmentState getState() {
        return (FragmentState) getPersistentState();
    }

    /**
     * Subclasses must return a non-null type, because initViews calls equals on it; "cash",
     * "coupon" and "recom" pick the matching default text.
     */
    protected String getMessageType() {
        return null;
    }

    @Override
    protected PersistentState createPersistentState() {
        return new FragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as messageBitmap and
        // imageUrl are kept together with the state.
        setRetainInstance(true);


        imageLoader = ImageLoader.getInstance();

        // Empty or failed image URIs fall back to the small add-picture drawable, and loaded
        // images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_btn_addpic_small)
                .showImageOnFail(R.drawable.ic_btn_addpic_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Intent extras are read only on first creation; after recreation the retained state
        // already holds them.
        if (savedInstanceState == null) {
            getState().mCurrentFunction = "edit_pre_message";
            if (getActivity().getIntent().hasExtra("function")) {
                getState().mCurrentFunction = getActivity().getIntent().getStringExtra("function");
            }

            // The "message" extra may be absent, which means create mode with the red template.
            getState().mPreMessage = (PreMessage) getActivity().getIntent().getSerializableExtra("message");
            if (getState().mPreMessage != null) {
                getState().mTemplateType = getState().mPreMessage.getTemplateType();
            } else {
                getState().mTemplateType = "red";
            }
        }

        // The validator and the manager are rebuilt on every onCreate, and the manager is tied to
        // this fragment's lifecycle helper.
        formValidator = new InputChecker(activity);
        preMessageManager = new PreMessageManager(getLifecycleHelper());
    }

    /**
     * Formats with the device's locale date format, for example a short numeric date, and clears
     * the label for null.
     */
    protected void setDateText(Calendar date, TextView dateTextView) {
        if (date == null) {
            dateTextView.setText("");
        } else {
            java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
            dateTextView.setText(format.format(date.getTime()));
        }
    }


    /**
     * Finds and wires every view; bindPreMessage, updateTemplateLabel and all the listeners use
     * these fields, so this must run before them.
     */
    protected void initViews(View view) {
        containerView = (RelativeLayout) view.findViewById(R.id.container_view);
        entityNameLabel = (TextView) view.findViewById(R.id.entity_name_label);
        titleEditText = (EditText) view.findViewById(R.id.title_edittext);
        contentEditText = (EditText) view.findViewById(R.id.content_edittext);
        messageImage = (ImageView) view.findViewById(R.id.message_image);


        // Header shows the name of the current entity from AppState.
        entityNameLabel.setText(AppState.getInstance().getEntity().getEntity_name());


        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageSourceDialog();
            }
        });


        summaryEditText = (EditText) view.findViewById(R.id.summary_edittext);
        expireFlagCheckbox = (CheckBox) view.findViewById(R.id.expire_flag_checkbox);
        expireFlagCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        startDateContainer = view.findViewById(R.id.startdate_container);
        startDateContainer.setOnClickListener(dateClickListener);
        endDateContainer = view.findViewById(R.id.enddate_container);
        endDateContainer.setOnClickListener(dateClickListener);
        templateImage = (ImageView) view.findViewById(R.id.template_image);
        templateImageMask = (ImageView) view.findViewById(R.id.template_image_mask);

        couponMessageText = (TextView) view.findViewById(R.id.pre_message_text_for_coupon);
        startDateTextView = (TextView) view.findViewById(R.id.startdate_textview);
        endDateTextView = (TextView) view.findViewById(R.id.enddate_textview);
        // The expiry section starts hidden, and bindPreMessage or the checkbox reveal it.
        expireFlagCheckbox.setChecked(false);
        startDateContainer.setVisibility(View.GONE);
        endDateContainer.setVisibility(View.GONE);


        // Loading overlay over containerView, switched by the request callbacks below.
        stateView = new StateView(activity, containerView);
        templatePanel = (RelativeLayout) view.findViewById(R.id.template_panel);
        // Opens the template chooser with request code 2000, which onActivityResult checks. It
        // passes the local image path in preference to the remote URL, plus the message type and
        // current template.
        templatePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PreMessageTemplateActivity.class);
                if (!TextUtils.isEmpty(getState().mMessageImagePath)) {
                    intent.putExtra("image_uri", getState().mMessageImagePath);
                } else if (!TextUtils.isEmpty(imageUrl)) {
                    intent.putExtra("image_url", imageUrl);
                }
                intent.putExtra("message_type", getMessageType());
                intent.putExtra("template_type", getState().mTemplateType);

                getActivity().startActivityForResult(intent, 2000);
            }
        });

        // Applies the template stored in state, so a recreated view shows the previous choice.
        updateTemplateLabel(getState().mTemplateType);

        //设置文字问题。
        if (getMessageType().equals("cash")) {
            couponMessageText.setText(getString(R.string.money_message));
        } else if (getMessageType().equals("coupon")) {
            couponMessageText.setText(getString(R.string.discount_message_type));
        } else if (getMessageType().equals("recom")) {
            couponMessageText.setText(getString(R.string.recommend_message));
        }

        // keep the parent from intercepting touches while the content field is being scrolled
        contentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false below lets the EditText still scroll and edit; ACTION_MASK
                // strips the pointer index bits so ACTION_UP matches on multi-touch too.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
    }




    /**
     * Copies the message's text fields and image key into the views. Dates are read only when the
     * expire flag is set, and the image is shown only when a key exists.
     */
    protected void bindPreMessage(PreMessage message) {
        titleEditText.setText(message.getMessageTitle());
        summaryEditText.setText(message.getMessageSummary());
        contentEditText.setText(message.getMessageContent());

        imageUrl = message.getDefaultImagePath();

        boolean expireFlag = message.getExpireDateFlag();
        if (expireFlag) {
            expireFlagCheckbox.setChecked(expireFlag);
            startDateContainer.setVisibility(View.VISIBLE);
            endDateContainer.setVisibility(View.VISIBLE);
            // timestamps are in seconds, shifted by the local time zone offset
            long startDate = message.getMessageStartDateTimeStamp();
            // Zero or a negative stamp leaves the date null, so its label stays empty.
            if (startDate > 0) {
                getState().mStartDate = Calendar.getInstance();
                // Seconds become milliseconds plus the zone's raw offset; for example, 86400 in
                // UTC+8 gives 86,400,000 + 28,800,000 = 115,200,000 ms.
                getState().mStartDate.setTimeInMillis(startDate * 1000 + TimeZone.getDefault().getRawOffset());
                Log.d("ImageTextPreMessageFragment", "start_date " + getState().mStartDate);
            }

            long endDate = message.getMessageEndDateTimeStamp();
            if (endDate > 0) {
                getState().mEndDate = Calendar.getInstance();
                getState().mEndDate.setTimeInMillis(endDate * 1000 + TimeZone.getDefault().getRawOffset());
            }
            setDateText(getState().mStartDate, startDateTextView);
            setDateText(getState().mEndDate, endDateTextView);

        }
        if (!TextUtils.isEmpty(imageUrl)) {
            // Requests a 300x150 scaled version as an absolute URL and loads it into both the
            // cover and the template preview.
            String originalPath = ImageUrls.toAbsoluteUrl(ImageUrls.scaleImageUrl(imageUrl, 300, 150));
            imageLoader.displayImage(originalPath, messageImage, displayOptions, null);
            imageLoader.displayImage(originalPath, templateImage, displayOptions, null);
        }
    }


    /**
     * Subclasses build the content sent with create or update, and it also replaces the PreMessage
     * content on the public-message path.
     */
    protected String getMessageContent() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Update mode is set only on first creation with a passed message, so a recreated fragment
        // does not rebind over the user's edits.
        if ((savedInstanceState == null) && (getState().mPreMessage != null)) {
            getState().mMessageId = getState().mPreMessage.getMessage_id();
            getState().mUpdateFlag = true;
            Log.d("ImageTextPreMessageFragment", "mUpdateFlag = true " + getState().mUpdateFlag);

            bindPreMessage(getState().mPreMessage);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * HttpCallback start hook: shows the loading state only while the fragment is attached.
     */
    @Override
    public void onStart(String tag) {
        if (isAttached()) {
            Log.d("ImageTextPreMessageFragment", "didStartRequest " + tag);
            stateView.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    /**
     * Clears loading, then handles two actions. A save counts only when the response code equals
     * "success" in any case: it marks the list for refresh and finishes with the message type;
     * otherwise the server's error is appended to the failure text. A token result starts the
     * upload.
     */
    @Override
    public void onResult(String action, Boolean success, String errorMessage, Object model) {
        if (isAttached()) {
            stateView.setState(StateView.ViewState.STATE_NULL);
            Log.d("ImageTextPreMessageFragment", "didFinish " + action + model);
            if (action.equalsIgnoreCase("create_pre_message") || action.equalsIgnoreCase("update_pre_message")) {
                if (!success) {
                    showToast(getString(R.string.pre_message_created_failure));
                } else {
                    BaseResponse result = (BaseResponse) model;
                    if (result.getCode().equalsIgnoreCase("success")) {
                        AppState.getInstance().needRefreshPreMessageList = true;
                        finishWithResult(getMessageType());
                    } else {
                        showToast(getString(R.string.pre_message_created_failure) + result.getError_message());
                    }
                }
            }

            if (action.equalsIgnoreCase("qinniu_token")) {
                if (!success) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = "获取上传token失败";
                    }
                    showToast(errorMessage);
                } else {
                    // The image path in the response is normalized the same way onImageReady
                    // normalizes local paths before the upload reads it.
                    ApiResponse apiResponse = (ApiResponse) model;
                    apiResponse.imagePath = StringUtils.normalizePath(apiResponse.imagePath);
                    uploadImage(apiResponse.token, apiResponse.imagePath);
                }
            }
        }
    }

    /**
     * Uploads the file with a null key, so the token decides the stored name. A "ret" of "success"
     * stores the returned "key" as imageUrl and then runs the same save branch as a submit without
     * an image. A missing field throws JSONException, which shows the same retry toast as a failed
     * upload.
     */
    private void uploadImage(String token, String imagePath) {
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        uploadManager.put(imagePath, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                try {
                    if (res != null && res.getString("ret").equalsIgnoreCase("success")) {
                        imageUrl = res.getString("key");

                        int entityId = AppState.getInstance().getEntity().getEntity_id();
                        if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                            if (getState().mUpdateFlag) {
                                preMessageManager.updatePreMessage(entityId, getState().mMessageId, getMessageType(), getMessageContent(), new WeakReference<HttpCallback>(BusinessPreMessageFragment.this));
                            } else {
                                preMessageManager.createPreMessage(entityId, getMessageType(), getMessageContent(), new WeakReference<HttpCallback>(BusinessPreMessageFragment.this));
                            }
                        } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {
                            Intent data = new Intent();
                            if (getState().mPreMessage != null) {
                                getState().mPreMessage.setMessage_content(getMessageContent());
                                data.putExtra("pre_message", getState().mPreMessage);
                            } else {
                                Log.d("ImageTextPreMessageFragment", "pre message is null");
                            }
                            activity.setResult(Activity.RESULT_OK, data);
                            activity.finish();
                            Log.d("ImageTextPreMessageFragment", "finish edit for public message");
                        }
                    } else {
                        showToast("图片上传失败,请重试");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("图片上传失败,请重试");
                }

            }
        }, null);
    }

    /**
     * Network failure: clears loading and shows the server error with the code.
     */
    @Override
    public void onFailure(String action, int code_or_none) {
        if (isAttached()) {
            Log.d("ImageTextPreMessageFragment", "didFailRequest " + action + " code = " + code_or_none);
            stateView.setState(StateView.ViewState.STATE_NULL);
            showToast(getString(R.string.server_error) + ", code:" + code_or_none);
        }
    }

    /**
     * Subclasses return the rows InputChecker validates; the validator decides what a null array
     * means.
     */
    protected Object[][] getFormData() {
        return null;
    }

    /**
     * Done validates and lists all errors in one long toast; if canSubmit passes, it shows loading
     * and submits. Preview calls onPreview.
     */
    @Override
    public void onIndexChanged(int itemId) {
        if (itemId == R.id.action_done) {
            Object[][] validationData = getFormData();
            ArrayList errorList = new ArrayList();
            if (!formValidator.validate(validationData, errorList)) {
                Toast.makeText(activity, formValidator.buildMessage(errorList), Toast.LENGTH_LONG).show();
            } else {
                if (canSubmit()) {
                    stateView.setState(StateView.ViewState.STATE_LOADING);
                    // A picked bitmap means three steps: token, then upload in onResult, then save
                    // in uploadImage. Without one, the message is saved at once with the existing
                    // imageUrl.
                    if (messageBitmap != null) {
                        preMessageManager.fetchUploadToken(getState().mMessageImagePath, new WeakReference<HttpCallback>(this));
                    } else {
                        int entityId = AppState.getInstance().getEntity().getEntity_id();

                        if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                            if (getState().mUpdateFlag) {
                                preMessageManager.updatePreMessage(entityId, getState().mMessageId, getMessageType(), getMessageContent(), new WeakReference<HttpCallback>(this));
                            } else {
                                preMessageManager.createPreMessage(entityId, getMessageType(), getMessageContent(), new WeakReference<HttpCallback>(this));
                            }
                        } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {
                            // Public-message path: the edited content goes into the passed
                            // PreMessage and back to the caller as "pre_message" with RESULT_OK.
                            // With no message, the result carries no extra.
                            Intent data = new Intent();
                            if (getState().mPreMessage != null) {
                                getState().mPreMessage.setMessage_content(getMessageContent());
                                data.putExtra("pre_message", getState().mPreMessage);
                            } else {
                                Log.d("ImageTextPreMessageFragment", "pre message is null");
                            }
                            activity.setResult(Activity.RESULT_OK, data);
                            activity.finish();
                            Log.d("ImageTextPreMessageFragment", "finish edit for public message");
                        }
                    }
                }
            }
        } else if (itemId == R.id.action_preview) {
            onPreview();
        }
    }

    /**
     * Hook for subclasses to block a submit after validation; nothing is sent while it returns
     * false.
     */
    protected boolean canSubmit() {
        return true;
    }

    protected void onPreview() {

    }

    /**
     * A null bitmap is ignored, which keeps the previous image and imageUrl.
     */
    @Override
    protected void onImageReady(String imagePath, Bitmap resultBitmap) {
        if (resultBitmap != null) {
            String path = StringUtils.normalizePath(imagePath);
            getState().mMessageImagePath = path;
            messageBitmap = resultBitmap;
            messageImage.setImageBitmap(resultBitmap);
            templateImage.setImageBitmap(resultBitmap);

        }
    }

    /**
     * After the base handling, posts the same save branch as onIndexChanged through handler and
     * runs it only while attached.
     */
    @Override
    public void onSuccess(String fileName, Object model) {
        super.onSuccess(fileName, model);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    int entityId = AppState.getInstance().getEntity().getEntity_id();

                    if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                        if (getState().mUpdateFlag) {
                            preMessageManager.updatePreMessage(entityId, getState().mMessageId, getMessageType(), getMessageContent(), new WeakReference<HttpCallback>(BusinessPreMessageFragment.this));
                        } else {
                            preMessageManager.createPreMessage(entityId, getMessageType(), getMessageContent(), new WeakReference<HttpCallback>(BusinessPreMessageFragment.this));
                        }
                    } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {
                        Intent data = new Intent();
                        if (getState().mPreMessage != null) {
                            getState().mPreMessage.setMessage_content(getMessageContent());
                            data.putExtra("pre_message", getState().mPreMessage);
                        } else {
                            Log.d("ImageTextPreMessageFragment", "pre message is null");
                        }
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                        Log.d("ImageTextPreMessageFragment", "finish edit for public message");
                    }


                }
            }
        });
    }

    /**
     * Start and progress of this transfer need no handling here.
     */
    @Override
    public void onStart(Object resultInfo) {

    }

    @Override
    public void onProgress(int progress, int total, Object resultInfo) {

    }

    /**
     * After the base handling, posts through handler to clear loading and show the
     * creation-failure toast while attached.
     */
    @Override
    public void onError(String action, String errorMessage, Object errorInfo) {
        super.onError(action, errorMessage, errorInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    stateView.setState(StateView.ViewState.STATE_NULL);
                    showToast(getString(R.string.image_text_message_created_failure));
                }
            }
        });
    }

    /**
     * Clears the loading overlay and cancels the manager's requests whenever the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        stateView.setState(StateView.ViewState.STATE_NULL);
        preMessageManager.cancelAll();
    }

    /**
     * Accepts only an OK result for request 2000, whose data must carry "template_type". The mask
     * is redrawn only when the type changed, compared ignoring case, but the new value is stored
     * either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 2000)) {
            //更新左边模板样式
            if (!getState().mTemplateType.equalsIgnoreCase(data.getStringExtra("template_type"))) {
                updateTemplateLabel(data.getStringExtra("template_type"));
            }
            getState().mTemplateType = data.getStringExtra("template_type");

        }
    }

    /**
     * The type must be non-null: "red" and "yellow" in any case map to their labels, and anything
     * else shows the orange one.
     */
    private void updateTemplateLabel(String type) {
        templateImageMask.setVisibility(View.VISIBLE);
        if (type.equalsIgnoreCase("red")) {
            templateImageMask.setImageDrawable(getResources().getDrawable(R.drawable.redlabel));
        } else if (type.equalsIgnoreCase("yellow")) {
            templateImageMask.setImageDrawable(getResources().getDrawable(R.drawable.yellowlabel));
        } else {
            templateImageMask.setImageDrawable(getResources().getDrawable(R.drawable.orangelabel));
        }
    }

}
