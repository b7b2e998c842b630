/*
 * Shows the detail page of a single help order to a user who may sign up to take it, using a
 * HelpOrder passed in the fragment arguments. onCreate reads the order and prepares image options.
 * onCreateView finds every view and then calls bindData, which draws the map, fills the header,
 * content, images, contact buttons and the user's own signup block, and finally posts
 * refreshStatusTask. That task picks the status text and action buttons from the order status and
 * the user's applicant status; during signup it reposts itself every second to drive the countdown
 * until formatCountdown clears countdownRunning. The signup and comment dialogs collect input and
 * pass it to the host activity, which must be a CommonHuoDetailActivity.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.paihuo.entry.GrabComment;
import com.wn.wnbase.managers.paihuo.entry.HelpOrder;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.widgets.SoundFilePlayerView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import merchant.account.AccountInfo;
import merchant.applicant.ApplicantLocationView;
import merchant.applicant.ImageViewDisplayer;
import merchant.audio.AudioPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.merchant.R;
import merchant.session.AppState;

/**
 * View references are assigned once in onCreateView, and every method below that touches a view
 * relies on that having run first.
 */
public class QiangHuoDetailFragment extends BaseFragment {

    /**
     * The order shown on this page is read once in onCreate and never replaced, so everything
     * displayed reflects the order as it was when the fragment was created.
     */
    private HelpOrder helpData;

    /**
     * Used for the order's attached pictures, with rounded corners from the tiny_corner_radius
     * dimension and a placeholder for empty or failed URLs, cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Used for the assigner and comment author avatars, falling back to the default avatar
     * drawable for empty or failed URLs.
     */
    private DisplayImageOptions avatarOptions;

    // map view
    MapView mapView;
    AMap map;

    // header view
    TextView statusView;
    private ImageLoader imageLoader;
    TextView rewardView;
    TextView countdownView;
    LinearLayout assignLayout;
    ImageView assignAvatar;
    TextView assignName;

    // content view
    SoundFilePlayerView audioPlayer;
    TextView contentView;
    TextView addressView;
    TextView distanceView;

    // images view
    LinearLayout imagesLayout;
    LinearLayout imageContainer;

    // action buttons
    LinearLayout contactLayout;
    ImageView phoneButton;
    ImageView chatButton;
    Button primaryButton;
    Button secondaryButton;

    // my signup section
    LinearLayout mySignupLayout;
    LinearLayout offerPriceLayout;
    TextView offerPriceView;
    TextView applicantCommentView;
    LinearLayout finalPriceLayout;
    TextView finalPriceView;

    // comment section
    LinearLayout commentLayout;
    ImageView commentAvatar;
    TextView commentName;
    TextView commentContent;
    TextView commentDate;
    RatingBar commentRating;
    /**
     * Starts true and is only ever set false, by formatCountdown once the deadline has passed.
     * Nothing sets it back, so from then on the countdown stays hidden and refreshStatusTask stops
     * rescheduling itself.
     */
    private boolean countdownRunning = true;
    /**
     * Created with the fragment, so its tasks run on the thread that constructed it;
     * refreshStatusTask is posted here and removed in onDestroyView.
     */
    private Handler handler = new Handler();

    /**
     * Marker for the user's own position, built in setupMap and passed to HelpMapActivity when the
     * map is tapped.
     */
    private WNMarker myMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a HelpOrder under the key "help"; with no arguments or a
        // different type, creation fails before any view exists.
        helpData = (HelpOrder) getArguments().getSerializable("help");
        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new ImageViewDisplayer())
                .showImageForEmptyUri(R.drawable.user_avatar)
                .showImageOnFail(R.drawable.user_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qianghuo_detail, container, false);

        mapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before getMap is called; its
        // later lifecycle calls are forwarded from onResume, onPause, onSaveInstanceState and
        // onDestroy below.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        statusView = (TextView) view.findViewById(R.id.status);
        rewardView = (TextView) view.findViewById(R.id.reward);
        countdownView = (TextView) view.findViewById(R.id.countdown);
        assignLayout = (LinearLayout) view.findViewById(R.id.layout_assign);
        assignAvatar = (ImageView) view.findViewById(R.id.assign_avatar);
        assignName = (TextView) view.findViewById(R.id.assign_name);
        audioPlayer = (SoundFilePlayerView) view.findViewById(R.id.recording);
        contentView = (TextView) view.findViewById(R.id.activity_content);
        addressView = (TextView) view.findViewById(R.id.activity_address);
        distanceView = (TextView) view.findViewById(R.id.distance);
        imagesLayout = (LinearLayout) view.findViewById(R.id.layout_images);
        imageContainer = (LinearLayout) view.findViewById(R.id.activity_image);
        contactLayout = (LinearLayout) view.findViewById(R.id.layout_contact);
        phoneButton = (ImageView) view.findViewById(R.id.phone);
        chatButton = (ImageView) view.findViewById(R.id.talk);
        primaryButton = (Button) view.findViewById(R.id.operate_1);
        secondaryButton = (Button) view.findViewById(R.id.operate_2);
        mySignupLayout = (LinearLayout) view.findViewById(R.id.layout_my_signup);
        offerPriceLayout = (LinearLayout) view.findViewById(R.id.layout_offer_price);
        offerPriceView = (TextView) view.findViewById(R.id.offer_price);
        applicantCommentView = (TextView) view.findViewById(R.id.applicant_comment);
        finalPriceLayout = (LinearLayout) view.findViewById(R.id.layout_final_price);
        finalPriceView = (TextView) view.findViewById(R.id.final_price);
        commentLayout = (LinearLayout) view.findViewById(R.id.layout_comment);
        commentAvatar = (ImageView) view.findViewById(R.id.comment_avatar);
        commentName = (TextView) view.findViewById(R.id.comment_name);
        commentContent = (TextView) view.findViewById(R.id.comment_content);
        commentDate = (TextView) view.findViewById(R.id.comment_date);
        commentRating = (RatingBar) view.findViewById(R.id.comment_starts);

        // bindData runs last because it writes into every view found above and starts the status
        // task that keeps using them.
        bindData();

        return view;
    }

    /**
     * Fills every static part of the page from helpData in one pass. Only the status bar and the
     * action buttons are left to refreshStatusTask, which is posted at the end.
     */
    private void bindData() {
        setupMap();

        // header
        if (helpData.getHelp_reward_mode().equals("1")) {
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            BigDecimal bd = new BigDecimal(helpData.getHelp_price());
            String rewardText = decimalFormat.format(bd.doubleValue());
            rewardView.setText(Html.fromHtml("\u60ac\u8d4f:<font color=\"#ff5300\">\uffe5" + rewardText + "</font>"));
        } else {
            rewardView.setText(Html.fromHtml("\u60ac\u8d4f:<font color=\"#ff5300\">\u8be2\u4ef7</font>"));
        }

        if (TextUtils.isEmpty(helpData.getAssign_user_avatar())) {
            imageLoader.displayImage("drawable://" + R.drawable.user_avatar,
                    assignAvatar, avatarOptions);
        } else {
            imageLoader.displayImage(helpData.getAssign_user_avatar(),
                    assignAvatar, avatarOptions);
        }
        assignName.setText(helpData.getAssign_user_name());

        // Tapping the assigner block opens ApplicantDetailActivity with invoke_source 2 and the
        // assigner's account, entity and phone extras.
        assignLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ApplicantDetailActivity.class);
                intent.putExtra("invoke_source", 2);
                intent.putExtra("assign_account_id", helpData.getAssign_account_id());
                intent.putExtra("assign_entity_id", helpData.getAssign_entity_id());
                intent.putExtra("assign_cellphone", helpData.getAssign_cellphone());
                startActivity(intent);
            }
        });

        // content
        if (!TextUtils.isEmpty(helpData.getHelp_audio())) {
            audioPlayer.setVisibility(View.VISIBLE);
            audioPlayer.hideDeleteButton();
            audioPlayer.setAudioDuration(helpData.getHelp_audio_duration());
            audioPlayer.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click toggles playback: if the shared AudioPlayer instance exists and is
                    // playing it is stopped, otherwise the order's audio source is handed to the
                    // player view.
                    if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().stop();
                    } else {
                        audioPlayer.setSoundSource(helpData.getHelp_audio());
                    }
                }
            });
        } else {
            audioPlayer.setVisibility(View.GONE);
        }
        contentView.setText(helpData.getHelp_content());
        addressView.setText("\u6d3e\u6d3b\u5730\u5740:" + helpData.getHelp_address());
        distanceView.setText(helpData.getHelp_distance());
        // A null or empty image array hides the whole images section. Otherwise one square
        // thumbnail per URL is added in array order, and each opens PicturePreviewActivity with
        // its own URL.
        if (helpData.getHelp_images() != null && helpData.getHelp_images().length > 0) {
            imagesLayout.setVisibility(View.VISIBLE);
            for (final String url : helpData.getHelp_images()) {
                ImageView imageView = new ImageView(getActivity());
                sizeImageView(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PicturePreviewActivity.class);
                        intent.putExtra("image_path", url);
                        startActivity(intent);
                    }
                });
                imageLoader.displayImage(url, imageView, imageOptions);
                imageContainer.addView(imageView);
            }
        } else {
            imagesLayout.setVisibility(View.GONE);
        }

        // operations
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty assigner phone number shows the invalid-number toast instead of
                // dialing.
                String number = helpData.getAssign_cellphone();
                if (TextUtils.isEmpty(number)) {
                    showToast(getString(R.string.invalid_phone_num));
                } else {
                    PhoneUtils.dial(getActivity(), number);
                }
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both assigner ids are stored as strings and parsed at click time, as is the
                // local account id, so a non-numeric value throws NumberFormatException inside the
                // click. Auto-connect is enabled for this local, remote and entity triple before
                // ChattingActivity opens with the same ids.
                int remoteAccountId = Integer.valueOf(helpData.getAssign_account_id());
                int entityId = Integer.valueOf(helpData.getAssign_entity_id());
                AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), remoteAccountId, entityId);
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                intent.putExtra("remote_account_id", remoteAccountId);
                intent.putExtra("entity_id", entityId);
                intent.putExtra("remote_name", helpData.getAssign_user_name());
                startActivity(intent);
            }
        });

        // my signup info
        if (helpData.getApplicant() != null) {
            mySignupLayout.setVisibility(View.VISIBLE);
            offerPriceView.setText("\uffe5" + helpData.getApplicant().getOffer_price());
            applicantCommentView.setText(helpData.getApplicant().getApplicant_comment());
            finalPriceView.setText(Html.fromHtml("\u6700\u7ec8\u534f\u5546\u4ef7\u683c:<font color=\"#ff5300\">\uffe5" + helpData.getApplicant().getFinal_price() + "</font>"));
            if (!helpData.getApplicant().getFinal_price().equals("0")) {
                finalPriceLayout.setVisibility(View.VISIBLE);
            }
        }

        // status bar logic
        handler.post(refreshStatusTask);
    }

    /**
     * Sizes each thumbnail to fit four per row after subtracting 125dp of fixed space. On a
     * 1080px-wide screen with density 3 the width is (1080 - 60 - 315) / 4 = 176px; the height is
     * the same and the right margin is 30px.
     */
    private void sizeImageView(ImageView imageView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        float density = metrics.density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        layoutParams.width = (int) ((width - 20 * density - 105 * density) / 4);
        layoutParams.height = layoutParams.width;
        layoutParams.rightMargin = (int) (10 * density);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Sets the map to full screen width and disables all gestures and zoom buttons, so a tap only
     * opens HelpMapActivity. It then adds the assigner's marker and the user's marker and centers
     * on the assigner at zoom level 15.
     */
    private void setupMap() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On a 1080px-wide screen the map becomes 1080 by 810 pixels.
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = metrics.widthPixels * 3 / 4; // the ratio of width/height is 2 : 1.5
        mapView.setLayoutParams(params);

        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // Clearing first means that running this again on a recreated view does not stack old
        // markers.
        map.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // draw assigner marker
        final LatLng assignerLocation = new LatLng(
                NumberUtil.toDouble(helpData.getAssign_lat()),
                NumberUtil.toDouble(helpData.getAssign_lon()));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(assignerLocation);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(new ApplicantLocationView(getActivity(), helpData.getAssign_user_name()).getApplicantBitmap()));
        builder.include(assignerLocation);
        map.addMarker(markerOptions);
        // otherMarkers is emptied before the assigner is added, so the list sent to
        // HelpMapActivity holds exactly this one marker however often the map is set up.
        otherMarkers.clear();
        otherMarkers.add(new WNMarker(assignerLocation, helpData.getAssign_user_name()));

        // draw me maker
        LatLng myLocation = new LatLng(LocationHelper.getInstance().getLatitude(), LocationHelper.getInstance().getLongitude());
        // The user's position is read from LocationHelper once, at bind time, and is not updated
        // later on this page.
        MarkerOptions myMarkerOptions = new MarkerOptions();
        myMarkerOptions.position(myLocation);
        myMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
        builder.include(myLocation);
        map.addMarker(myMarkerOptions);

        myMarker = new WNMarker(myLocation, "me");

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(assignerLocation, 15));

        // open HelpMapActivity when user click map in detail page
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The map screen receives the user's marker under key_me and the assigner list
                // under key_other.
                Intent intent = new Intent(getActivity(), HelpMapActivity.class);
                intent.putExtra("key_me", myMarker);
                intent.putParcelableArrayListExtra("key_other", otherMarkers);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the signup dialog. The price field is prefilled with the fixed price in reward mode
     * "1", a watcher keeps the input a plain decimal, and confirm passes the price and message to
     * the host activity.
     */
    private void showSignupDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_qianghuo_signup, null);
        final EditText priceInput = (EditText) contentView.findViewById(R.id.price);
        if ("1".equals(helpData.getHelp_reward_mode())) {
            priceInput.setText(helpData.getHelp_price());
        }
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most one digit after the point. In "12.34" the point is at index 2 and
                // 5 - 1 - 2 = 2 digits follow it, so the text is cut to its first 4 characters,
                // "12.3", and the cursor moves to the end.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        priceInput.setText(s);
                        priceInput.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor after the point. Each setText here fires
                // this watcher again, and the repetition stops once the new text passes every
                // check.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    priceInput.setText(s);
                    priceInput.setSelection(2);
                }

                // A leading zero may only be followed by a point: typing "05" resets the field to
                // "0", while "0.5" is kept.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        priceInput.setText(s.subSequence(0, 1));
                        priceInput.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text that still starts with a point is replaced by "0.", so ".5" becomes
                // "0." and the digit is dropped.
                if (!TextUtils.isEmpty(s) && s.toString().startsWith(".")) {
                    priceInput.setText("0.");
                    priceInput.setSelection(2);
                }
            }
        });
        final EditText messageInput = (EditText) contentView.findViewById(R.id.message);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirmButton = (Button) contentView.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The price must be non-empty and parse to more than zero. "0." parses as 0.0 and
                // is rejected with a toast, which leaves the dialog open.
                String price = priceInput.getText().toString();
                if (!TextUtils.isEmpty(price) && Double.valueOf(price) > 0) {
                    String message = messageInput.getText().toString();
                    ((CommonHuoDetailActivity)getActivity()).submitSignup(price, message);
                    // The dialog closes only after the request has been handed to the host
                    // activity, which must be a CommonHuoDetailActivity or the cast fails.
                    dialog.dismiss();
                } else {
                    showToast("报价须大于0!");
                }
            }
        });

        dialog.setContentView(contentView);
        // The dialog width is 80% of the display width, for example 864px on a 1080px screen.
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (point.x * 0.8);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Builds the rating dialog for the assigner, titled with the qh_evaluate string formatted with
     * the assigner's name.
     */
    private void showCommentDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_qianghuo_comment, null);
        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.qh_evaluate, helpData.getAssign_user_name()));
        final RatingBar stars = (RatingBar) contentView.findViewById(R.id.stars);
        final EditText evaluateInput = (EditText) contentView.findViewById(R.id.evaluate);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirmButton = (Button) contentView.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A rating of zero is rejected with a toast, and then so is an empty comment; in
                // both cases the dialog stays open. Otherwise the text and the rating as a string,
                // such as "4.0" for four stars, go to the host activity's submitGrabComment.
                float mark = stars.getRating();
                String evaluate = evaluateInput.getText().toString();
                if (mark == 0) {
                    showToast("请为抢活人打分");
                } else {
                    if (TextUtils.isEmpty(evaluate)) {
                        showToast("请为抢活人做出评价");
                        return;
                    }
                    ((CommonHuoDetailActivity)getActivity()).submitGrabComment(evaluate, mark + "");
                    // hide the soft keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput with HIDE_NOT_ALWAYS closes the keyboard opened for the
                    // comment field before the dialog is dismissed.
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(contentView);
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (point.x * 0.8);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Sets the status bar and action buttons from two codes: the order status ("1" to "4") and,
     * where present, the user's applicant status. Only the branch for order status "1" reschedules
     * itself, once per second while countdownRunning is true. An unmatched order status leaves the
     * views as laid out.
     */
    private Runnable refreshStatusTask = new Runnable() {

        @Override
        public void run() {
            switch (helpData.getHelp_status()) {
                case "1":
                    // formatCountdown is called before countdownRunning is read because it flips
                    // the flag once the deadline has passed. In that same pass the countdown view
                    // is hidden and no further tick is posted.
                    final String countdown = formatCountdown(helpData.getHelp_deadline());
                    countdownView.setVisibility(countdownRunning ? View.VISIBLE : View.GONE);
                    if (countdownRunning) {
                        countdownView.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + countdown + "</font>"));
                        handler.postDelayed(this, 1000);
                    }

                    // With no applicant record, the user can sign up while the countdown runs.
                    // After the deadline the button is hidden and the status shows the expiry text
                    // returned by formatCountdown. Listeners and texts are set again on every
                    // tick.
                    if (helpData.getApplicant() == null) {
                        if (countdownRunning) {
                            secondaryButton.setVisibility(View.VISIBLE);
                            secondaryButton.setText("我要报名");
                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSignupDialog();
                                }
                            });
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.color.status_orange);
                            statusView.setText("状态:" + helpData.getHelp_signup_count() + "人报名");
                        } else {
                            secondaryButton.setVisibility(View.GONE);
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.color.status_gray);
                            statusView.setText("状态:" + countdown);
                        }
                    } else {
                        // Applicant status "1" means the user is waiting for assignment. "3" means
                        // the order was assigned to the user: the primary button rejects and the
                        // secondary button accepts. "6" means the user declined. Any other code
                        // leaves the status bar unchanged.
                        if (helpData.getApplicant().getApplicant_status().equals("1")) {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.color.status_orange);
                            statusView.setText("状态:你已报名成功,请等待对方的指派");
                        } else if (helpData.getApplicant().getApplicant_status().equals("3")) {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.color.status_orange);
                            statusView.setText("状态: " + helpData.getAssign_user_name() + " 将活指派给了你");

                            primaryButton.setVisibility(View.VISIBLE);
                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((CommonHuoDetailActivity)getActivity()).rejectApplicant();
                                }
                            });
                            secondaryButton.setVisibility(View.VISIBLE);
                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((CommonHuoDetailActivity)getActivity()).acceptApplicant();
                                }
                            });
                        } else if (helpData.getApplicant().getApplicant_status().equals("6")) {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.color.status_gray);
                            statusView.setText("状态: 您已拒绝了" + helpData.getAssign_user_name() + "的指派!");
                        }
                    }
                    break;
                case "2":
                    // The && makes sure the applicant exists before its status is parsed. A status
                    // of 4 or more means the user holds the order, but only "4" sets a message, so
                    // higher codes leave the bar as it was. Without a qualifying applicant, the
                    // order is shown as assigned to someone else.
                    if (helpData.getApplicant() != null && Integer.valueOf(helpData.getApplicant().getApplicant_status()) >= 4) {
                        if (helpData.getApplicant().getApplicant_status().equals("4")) {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.color.status_orange);
                            statusView.setText("状态: " + helpData.getAssign_user_name() + " 已将悬赏支付到平台,任务确认完成后,您将收到悬赏!");
                        }
                    } else {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setBackgroundResource(R.color.status_gray);
                        statusView.setText("状态:已被指派给他人");
                    }
                    break;
                case "3":
                    // With no applicant, or one still at status "1", the user did not do the work,
                    // so only a completed label is shown and the rest of the branch is skipped.
                    if (helpData.getApplicant() == null || helpData.getApplicant().getApplicant_status().equals("1")) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setBackgroundResource(R.color.status_gray);
                        statusView.setText("状态:已完成");
                        break;
                    }
                    // If the finished order has no comments yet, the user is asked to rate the
                    // assigner. Once comments exist, the contact and signup blocks are hidden and
                    // only the first comment in the array is shown.
                    if (helpData.getGrab_comments() == null || helpData.getGrab_comments().length == 0) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setBackgroundResource(R.color.status_orange);
                        statusView.setText("状态: " + helpData.getAssign_user_name() + " 已确认任务完成,请评价");

                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setText("评价");
                        secondaryButton.setBackgroundColor(Color.parseColor("#fbb81d"));
                        secondaryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCommentDialog();
                            }
                        });
                    } else {
                        contactLayout.setVisibility(View.GONE);
                        mySignupLayout.setVisibility(View.GONE);
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setBackgroundResource(R.color.status_orange);
                        statusView.setText("状态:已完成");

                        commentLayout.setVisibility(View.VISIBLE);
                        GrabComment comment = helpData.getGrab_comments()[0];
                        if (TextUtils.isEmpty(comment.getComment_user_avatar())) {
                            imageLoader.displayImage("drawable://" + R.drawable.user_avatar,
                                    commentAvatar, avatarOptions);
                        } else {
                            imageLoader.displayImage(comment.getComment_user_avatar(),
                                    commentAvatar, avatarOptions);
                        }
                        commentName.setText(comment.getComment_user_name());
                        commentContent.setText(comment.getComment_content());
                        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                        // The comment date is stored in seconds and multiplied by 1000 for Date.
                        // The star value is a string parsed to float, so a non-numeric value would
                        // throw.
                        Date date = new Date(comment.getComment_create_date() * 1000l);
                        String time = format.format(date);
                        commentDate.setText(time);
                        commentRating.setRating(Float.valueOf(comment.getComment_star()));
                    }
                    break;
                case "4":
                    // Order status "4" shows an expired label in gray and sets up no buttons.
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setBackgroundResource(R.color.status_gray);
                    statusView.setText("状态:已过期");
                    break;
            }
        }
    };

    /**
     * Turns a deadline in epoch seconds into the time left as hours:minutes:seconds, each padded
     * to two digits: 3,725,000 ms left gives 1 h, 2 min and 5 s, printed as "01:02:05". Hours are
     * not wrapped at 24, so 100 hours left prints "100:00:00".
     */
    private String formatCountdown(long deadline) {
        long time = deadline * 1000 - new Date().getTime();
        // Once the deadline is behind the current time, it clears countdownRunning as a side
        // effect and returns the closed-signup text. Exactly zero ms left still prints "00:00:00".
        if (time < 0) {
            countdownRunning = false;
            return "报名时间已截止";
        } else {
            long hour = (time / (60 * 60 * 1000));//--时
            long min = ((time / (60 * 1000)) % 60);
            long second = (time / 1000) % 60;
            return (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min) + ":" + (second < 10 ? "0" + second : second);
        }
    }

    /**
     * Filled in setupMap and sent as a parcelable list to HelpMapActivity; it is initialized at
     * construction so that setupMap can clear it on first use.
     */
    private ArrayList<WNMarker> otherMarkers = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        // The map resumes and pauses together with the fragment through these forwarded calls.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Removing the pending task stops the one-second ticks, which would otherwise keep writing
        // into views that are no longer shown.
        handler.removeCallbacks(refreshStatusTask);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards the final lifecycle call so the MapView can release what it holds once the
        // fragment is destroyed.
        mapView.onDestroy();
    }
}
