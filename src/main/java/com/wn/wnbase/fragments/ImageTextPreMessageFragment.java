/*
 * Edits an image-text message (title, content, summary, link and one optional picture) and either
 * submits it as JSON to the pre-message or public-message service or hands it back to the calling
 * activity. onCreate reads the launch mode and an optional existing message from the activity's
 * intent into a MessageFormState, and bindViews fills the form from that message and switches to
 * update mode. Tapping done validates the form. It then submits at once, or, when a picture was
 * picked, first fetches an upload token, uploads the file and submits with the returned key. The
 * HttpCallback methods switch the StateView loading overlay and call finishWithResult on success.
 * onStop clears the overlay and cancels requests on both managers.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.ImageTextMessageActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.managers.PublicMessageManager2;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;
import merchant.common.ImageUrls;
import merchant.common.InputChecker;
import merchant.common.StateView;
import merchant.message.Message2;
import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.session.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit the image-text pre message form.
 */
public class ImageTextPreMessageFragment extends PreMessageFragment implements HttpDataManager.HttpCallback {

    /**
     * The image-text message form container view.
     */
    private RelativeLayout containerView;

    /**
     * Indicate the entity name label.
     */
    private TextView entityNameLabel;

    /**
     * Input the title of message.
     */
    private EditText titleEdit;

    /**
     * Input the content of message.
     */
    private EditText contentEdit;

    /**
     * Input the summary of message.
     */
    private EditText summaryEdit;

    /**
     * Input the detail-content link of message.
     */
    private EditText linkEdit;

    /**
     * Select a picture for the image-text message.
     */
    private ImageView messageImageView;

    /**
     * The validator for the imag-text message form.
     */
    private InputChecker formValidator;

    /**
     * When the target page of this form is pre message manager, the request for net is needed.
     */
    private PreMessageManager preMessageManager;

    /**
     * When the target page of this form is public message manager, the request for net is needed.
     */
    private PublicMessageManager2 publicMessageManager;

    /**
     * Loads the message image.
     */
    private ImageLoader imageLoader;

    /**
     * Indicate the displayOptions for the messageImageView.
     */
    private DisplayImageOptions displayOptions;

    // The bitmap for the messageImageView
    private Bitmap previewBitmap;

    /**
     * Typed view of the superclass's persistent state. createPersistentState below returns a
     * MessageFormState, which this cast relies on, and every mode, id and path read in this class
     * goes through it.
     */
    public MessageFormState getFormState() {
        return (MessageFormState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new MessageFormState();
    }

    /**
     * Sets up image display, reads the launch data and builds the validator and both managers.
     * showMessage, onIndexChanged and the callbacks all use these later, so they must exist before
     * onCreateView runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields that are outside the form state, such as
        // previewBitmap and both managers, across configuration changes, so a picked picture
        // survives when the views are rebuilt.
        setRetainInstance(true);

        imageLoader = ImageLoader.getInstance();

        // While an existing image loads, or when its URI is empty, the add-picture drawable is
        // shown; results are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_btn_addpic_small)
                .showImageForEmptyUri(R.drawable.ic_btn_addpic_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The intent is read only on a fresh start; with saved state it is not read again, and
        // whatever the form state holds is kept.
        if (null == savedInstanceState) {

            // When show for editing public message,
            // have to clarify what's target page from which this page is created.
            if (getActivity().getIntent().hasExtra("function")) {
                // Without a "function" extra the mode keeps the "edit_pre_message" default
                // declared in MessageFormState.
                getFormState().mCurrentFunction = getActivity().getIntent().getStringExtra("function");
            }

            // A null message means the form creates a new message rather than updating one.
            getFormState().mMessage = ((Message2) getActivity().getIntent().getSerializableExtra("message"));
        }

        formValidator = new InputChecker(activity);
        // Both managers are built on the superclass's lifecycle helper, and onStop cancels their
        // requests.
        preMessageManager = new PreMessageManager(getLifecycleHelper());
        publicMessageManager = new PublicMessageManager2(getLifecycleHelper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.page_pre_imagetext_message_form,
                container,
                false);

        // bindViews needs savedInstanceState to decide whether the fields are filled from the
        // passed-in message.
        bindViews(v, savedInstanceState);

        return v;
    }

    /**
     * Bind the subviews' with values.
     *
     * @param body               the root views.
     * @param savedInstanceState previous state.
     */
    private void bindViews(View body, Bundle savedInstanceState) {

        containerView = (RelativeLayout) body.findViewById(R.id.container_view);

        entityNameLabel = (TextView) body.findViewById(R.id.entity_name_label);

        // Initialize the data of form's input edits
        titleEdit = (EditText) body.findViewById(R.id.title_edittext);
        contentEdit = (EditText) body.findViewById(R.id.content_edittext);
        summaryEdit = (EditText) body.findViewById(R.id.summary_edittext);
        linkEdit = (EditText) body.findViewById(R.id.link_edittext);
        messageImageView = (ImageView) body.findViewById(R.id.message_image);

        entityNameLabel.setText(AppState.getInstance().getEntity().getEntity_name());

        // Tapping the picture opens the superclass's image-source dialog.
        messageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });

        // When an existing message is passed in, fill the form with it and switch to update mode.
        if (null == savedInstanceState) {

            if (null != getFormState().mMessage) {

                // Storing the id and raising mUpdateFlag makes every submit path call the update
                // API with this id instead of the create API.
                getFormState().mMessageId = getFormState().mMessage.getMessage_id();
                getFormState().mUpdateFlag = true;

                Log.d("ImageTextPreMessageFragment", "mUpdateFlag = true " + getFormState().mUpdateFlag);

                showMessage(getFormState().mMessage);
            }
        }

        // The StateView wraps containerView. onStart, onResult, onFailure, onError, onStop and the
        // done action all switch its state, so it must be created here before any request can
        // start.
        stateView = new StateView(activity, containerView);

        // Keep the parent from intercepting touch events while this edit is touched,
        // so the edit's own content can scroll.
        contentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The claim is made on every event, starting with ACTION_DOWN, so a scrolling
                // parent cannot take over a drag meant for the edit's own text.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                // Masking removes the pointer-index bits. A second finger lifting therefore reads
                // as ACTION_POINTER_UP and keeps the claim; only ACTION_UP releases it.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    default:
                        break;
                }

                // Returning false leaves the event to the EditText itself, so cursor placement and
                // text scrolling still work.
                return false;
            }
        });

        // Keep the parent from intercepting touch events while this edit is touched,
        // so the edit's own content can scroll.
        summaryEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Same claim-and-release handling as contentEdit above, applied to the summary
                // edit.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Make the pre-message's data show in views.
     *
     * @param message the pre message object
     */
    private void showMessage(Message2 message) {

        summaryEdit.setText(message.getMessageSummary());
        titleEdit.setText(message.getMessageTitle());
        contentEdit.setText(message.getMessageContent());
        linkEdit.setText(message.getMessageLink());

        // imageFileName is the superclass field that buildContentJson writes as img_normal.
        // Seeding it here keeps the existing picture when the user submits without picking a new
        // one.
        imageFileName = message.getDefaultImagePath();

        if (!TextUtils.isEmpty(imageFileName)) {

            // Only the display uses the absolute URL; the JSON keeps the name exactly as stored in
            // the message.
            String imageUrl = ImageUrls.toAbsoluteUrl(imageFileName);

            imageLoader.displayImage(imageUrl, messageImageView, displayOptions, null);
        }
    }

    /**
     * Build the json string of the pre message form.
     *
     * @return the json string.
     */
    private String buildContentJson() {

        // Returned as null if any step of building the object throws.
        String ret = null;

        try {

            JSONObject jsonObject = new JSONObject();

            // Trace: with title "  Sale  " and imageFileName "a.jpg" the result is
            // {"title":"Sale",...,"images":[{"img_normal":"a.jpg"}]}. All four fields are trimmed
            // and always present, even when empty.
            jsonObject.put("title", titleEdit.getText().toString().trim());
            jsonObject.put("content", contentEdit.getText().toString().trim());
            jsonObject.put("summary", summaryEdit.getText().toString().trim());
            jsonObject.put("link", linkEdit.getText().toString().trim());

            // With an empty or null imageFileName the images key is left out entirely, not sent as
            // an empty array.
            if (!TextUtils.isEmpty(imageFileName)) {

                JSONArray images = new JSONArray();
                JSONObject imageObject = new JSONObject();

                imageObject.put("img_normal", imageFileName);

                images.put(imageObject);

                jsonObject.put("images", images);
            }

            ret = jsonObject.toString();
        } catch (Exception e) {

        }

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart(String action) {
        // The loading state is set only while attached, because a detached fragment has no usable
        // views.
        if (isAttached()) {
            Log.d("ImageTextPreMessageFragment", "didStartRequest " + action);

            stateView.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    @Override
    public void onResult(String action, Boolean success, String message, Object result) {
        // Each callback checks isAttached first, since a response can arrive after the fragment
        // has left its activity.
        if (isAttached()) {
            stateView.setState(StateView.ViewState.STATE_NULL);

            Log.d("ImageTextPreMessageFragment", "didFinish " + action + result);

            // Pre-message results also set needRefreshPreMessageList so the pre-message list
            // reloads. The public-message results below finish the same way but do not set the
            // flag.
            if (action.equalsIgnoreCase("create_pre_message") || action.equalsIgnoreCase("update_pre_message")) {

                if (!success) {
                    showToast(getString(R.string.image_text_message_created_failure));
                } else {

                    // A request that succeeded can still carry a code other than success. In that
                    // case the server's error_message is appended to the failure text and the form
                    // stays open.
                    BaseResponse response = (BaseResponse) result;

                    if (response.getCode().equalsIgnoreCase("success")) {
                        AppState.getInstance().needRefreshPreMessageList = true;
                        finishWithResult("");
                    } else {
                        showToast(getString(R.string.image_text_message_created_failure) + response.getError_message());
                    }
                }
            } else if (action.equalsIgnoreCase(PublicMessageManager2.CREATE_ACTION) || action.equalsIgnoreCase(PublicMessageManager2.UPDATE_ACTION)) {

                if (!success) {
                    showToast(getString(R.string.image_text_message_created_failure));
                } else {

                    BaseResponse response = (BaseResponse) result;
                    if (response.getCode().equalsIgnoreCase("success")) {
                        finishWithResult("");
                    } else {
                        showToast(getString(R.string.image_text_message_created_failure) + response.getError_message());
                    }
                }
            } else if (action.equalsIgnoreCase("")) {

                // This branch handles the upload-token response. On failure it shows the server
                // message, or a fixed fallback text when that message is empty.
                if (!success) {
                    showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
                } else {

                    ApiResponse apiResponse = (ApiResponse) result;
                    // The normalized image path and token go to uploadImage, whose completion
                    // handler performs the actual submit.
                    apiResponse.imagePath = StringUtils.normalizePath(apiResponse.imagePath);

                    uploadImage(apiResponse.token, apiResponse.imagePath);
                }
            }
        }
    }

    @Override
    public void onFailure(String action, int errCode) {

        if (isAttached()) {

            Log.d("ImageTextPreMessageFragment", "didFailRequest " + action + " code = " + errCode);
            stateView.setState(StateView.ViewState.STATE_NULL);

            // A failed request only clears the overlay and shows the error code; the form's
            // contents stay so the user can retry.
            showToast(getString(R.string.server_error) + ", code:" + errCode);
        }
    }

    /**
     * Receives a menu item id. action_done validates and submits; action_preview opens the preview
     * screen without any request.
     */
    @Override
    public void onIndexChanged(int itemIndex) {

        if (itemIndex == R.id.action_done) {

            // Check the form's data is valid or not.
            Object[][] rules = {
                    {titleEdit, getString(R.string.title), "required"},
                    {contentEdit, getString(R.string.content), "required"}
            };

            // Only title and content are required; summary and link may be empty. validate
            // collects each failure into messages, and buildMessage joins them into a single
            // toast.
            ArrayList<String[]> messages = new ArrayList<String[]>();
            boolean v = formValidator.validate(rules, messages);
            if (!v) {

                Toast.makeText(activity, formValidator.buildMessage(messages), Toast.LENGTH_LONG).show();

                return;
            }

            // The overlay goes up before any request starts. It is cleared by onResult, onFailure,
            // onError or onStop, or left up when the activity finishes.
            stateView.setState(StateView.ViewState.STATE_LOADING);

            // A non-null previewBitmap means a picture was picked in this instance, so the submit
            // waits for the token, the upload and the key. Otherwise the current imageFileName, or
            // none, is sent at once.
            if (null != previewBitmap) {
                publicMessageManager.fetchUploadToken(getFormState().mMessageImagePath, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {

                int entityId = AppState.getInstance().getEntity().getEntity_id();

                // The mode picks the service. mUpdateFlag then picks between update with
                // mMessageId and create; both get the JSON built from the current fields.
                if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                    if (getFormState().mUpdateFlag) {
                        preMessageManager.updatePreMessage(entityId, getFormState().mMessageId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(this));
                    } else {
                        preMessageManager.createPreMessage(entityId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(this));
                    }
                } else if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_public_message")) {
                    if (getFormState().mUpdateFlag) {
                        publicMessageManager.updatePublicMessage(entityId, getFormState().mMessageId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(this));
                    } else {
                        publicMessageManager.createPublicMessage(entityId, "", buildContentJson(), 0, new WeakReference<HttpDataManager.HttpCallback>(this));
                    }
                } else if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {

                    // In the scenario of editing the public message, when having created the pre-message,
                    // call the setResult function of activity to finish the current activity
                    getFormState().mMessage.setMessage_content(buildContentJson());

                    // The return-to-caller mode makes no request. It writes the JSON into the
                    // passed message's content and returns that message as "pre_message" with
                    // RESULT_OK, so this mode needs a non-null mMessage.
                    Intent intent = new Intent();
                    intent.putExtra("pre_message", getFormState().mMessage);

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }

        } else if (itemIndex == R.id.action_preview) {

            Intent i = new Intent(activity, ImageTextMessageActivity.class);
            i.putExtra("title", titleEdit.getText().toString().trim());
            i.putExtra("content", contentEdit.getText().toString().trim());
            i.putExtra("summary", summaryEdit.getText().toString().trim());
            i.putExtra("link", linkEdit.getText().toString().trim());

            // A freshly picked local path (image_uri) takes priority over the existing message's
            // stored image name (image_name); with neither, the preview gets no image extra.
            if (null != getFormState().mMessageImagePath) {
                i.putExtra("image_uri", getFormState().mMessageImagePath);
            } else if (null != getFormState().mMessage && null != getFormState().mMessage.getDefaultImagePath()) {
                i.putExtra("image_name", getFormState().mMessage.getDefaultImagePath());
            }

            startActivity(i);
        }
    }

    /**
     * Called when the picked image is ready.
     *
     * @param imagePath the absolute file path of image
     * @param bitmap    the image bitmap instance
     */
    @Override
    protected void onImageReady(String imagePath, Bitmap bitmap) {

        // A null bitmap leaves the previous picture, path and previewBitmap untouched.
        if (null == bitmap) {

            Log.d("ImageTextPreMessageFragment", "bitmap =  NULL");

        } else {

            Log.d("ImageTextPreMessageFragment", "imagePath =  " + imagePath);

            imagePath = StringUtils.normalizePath(imagePath);

            // The normalized path goes into the form state, which is also what fetchUploadToken
            // receives. The bitmap lives only in the retained field, and that field is what
            // onIndexChanged checks to decide whether an upload is needed.
            getFormState().mMessageImagePath = imagePath;

            previewBitmap = bitmap;

            messageImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Upload message image to qiniu cloud.
     *
     * @param uploadToken uplaod token used to authorize.
     * @param imagePath   the absolute path of message image path
     */
    private void uploadImage(String uploadToken, String imagePath) {

        // A null key leaves naming to the upload service, and the key it chose is read back from
        // the response.
        final String key = null;

        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();

        // The upload goes through the shared UploadManager with default options; the completion
        // handler repeats the three-mode submit dispatch of onIndexChanged.
        uploadManager.put(imagePath, key, uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {

                        try {

                            // A null response ends with a toast and no submit, and a JSONException
                            // from a missing field is only printed.
                            if (response != null && response.getString("").equalsIgnoreCase("success")) {

                                // Setting imageFileName before buildContentJson runs is what puts
                                // the uploaded key into the images array.
                                imageFileName = response.getString("key");

                                int entityId = AppState.getInstance().getEntity().getEntity_id();

                                if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                                    if (getFormState().mUpdateFlag) {
                                        preMessageManager.updatePreMessage(entityId, getFormState().mMessageId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                                    } else {
                                        preMessageManager.createPreMessage(entityId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                                    }
                                } else if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_public_message")) {
                                    if (getFormState().mUpdateFlag) {
                                        publicMessageManager.updatePublicMessage(entityId, getFormState().mMessageId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                                    } else {
                                        publicMessageManager.createPublicMessage(entityId, "", buildContentJson(), 0, new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                                    }
                                } else if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {

                                    // In the scenario of editing the public message, when having created the pre-message,
                                    // call the setResult function of activity to finish the current activity
                                    getFormState().mMessage.setMessage_content(buildContentJson());

                                    Intent intent = new Intent();
                                    intent.putExtra("pre_message", getFormState().mMessage);

                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                }
                            } else {
                                showToast("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    /**
     * This overload's start event needs no handling here.
     */
    @Override
    public void onStart(Object result) {
    }

    /**
     * Runs after the superclass has handled a successful file callback. The work is posted to the
     * handler so the view and manager calls run on its thread, and it is skipped if the fragment
     * has detached meanwhile.
     */
    @Override
    public void onSuccess(String fileName, Object result) {

        super.onSuccess(fileName, result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAttached()) {
                    return;
                }

                // Repeats the same three-mode dispatch as onIndexChanged, using whatever
                // imageFileName currently holds.
                int entityId = AppState.getInstance().getEntity().getEntity_id();

                if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                    if (getFormState().mUpdateFlag) {
                        preMessageManager.updatePreMessage(entityId, getFormState().mMessageId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    } else {
                        preMessageManager.createPreMessage(entityId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    }
                } else if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_public_message")) {
                    if (getFormState().mUpdateFlag) {
                        publicMessageManager.updatePublicMessage(entityId, getFormState().mMessageId, "", buildContentJson(), new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    } else {
                        publicMessageManager.createPublicMessage(entityId, "", buildContentJson(), 0, new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    }
                } else if (getFormState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {

                    // In the scenario of editing the public message, when having created the pre-message,
                    // call the setResult function of activity to finish the current activity
                    getFormState().mMessage.setMessage_content(buildContentJson());

                    Intent intent = new Intent();
                    intent.putExtra("pre_message", getFormState().mMessage);

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }


            }
        });
    }

    /**
     * Progress is ignored; the StateView loading state is the only feedback during an upload.
     */
    @Override
    public void onProgress(int progress, int total, Object data) {

    }

    /**
     * Mirrors onSuccess: the superclass runs first, then a posted UI update clears the overlay and
     * shows the creation-failure toast, but only while the fragment is still attached.
     */
    @Override
    public void onError(String methodName, String errMsg, Object data) {

        super.onError(methodName, errMsg, data);

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (!isAttached()) {
                    return;
                }

                stateView.setState(StateView.ViewState.STATE_NULL);

                showToast(getString(R.string.image_text_message_created_failure));
            }
        });
    }

    /**
     * Leaving the screen clears the overlay and asks both managers to cancel their outstanding
     * requests, so a submit that is still running may never report back.
     */
    @Override
    public void onStop() {
        super.onStop();
        stateView.setState(StateView.ViewState.STATE_NULL);
        preMessageManager.cancelAll();
        publicMessageManager.cancelAll();
    }

    /**
     * Form data kept in the superclass's persistent state rather than in plain fields.
     * mCurrentFunction defaults to "edit_pre_message", mMessageId matters only when mUpdateFlag is
     * true, and mMessageImagePath holds the normalized local path of a picked picture.
     */
    protected static class MessageFormState extends PersistentState {

        // The function of this page: "edit_pre_message", "edit_public_message"
        // or "edit_pre_message_for_public_message".
        private String mCurrentFunction = "edit_pre_message";

        // The id of message which should be updated
        private int mMessageId;

        /**
         * Indicate the absolute path of images.
         */
        private String mMessageImagePath;

        // When the current page's action is update,
        // there is need a flag to indicate when a action in this form should use update api
        // or create api
        private boolean mUpdateFlag;

        // The message passed in to be edited
        private Message2 mMessage;
    }

}
