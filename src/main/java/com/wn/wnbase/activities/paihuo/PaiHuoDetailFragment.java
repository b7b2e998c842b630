/*
 * Shows the details of one help order passed in as fragment arguments: a map of the order's
 * location and the applicants' locations that only responds to taps, the reward, up to three
 * applicant previews, optional audio, text and images, and a status area driven by a countdown.
 * onCreate reads the arguments, and onCreateView inflates and looks up the views. bindData then
 * fills them and posts countdownTask, which re-posts itself every second while the deadline is
 * still ahead. getApplicantState derives one state from the applicants. It also records the
 * applicant id and final price that the completion dialog later submits through the hosting
 * CommonHuoDetailActivity.
 */
package com.wn.wnbase.activities.paihuo;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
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
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.ApplicantLocation;
import com.wn.wnbase.managers.paihuo.entry.HelpOrder;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.widgets.SoundFilePlayerView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import merchant.audio.AudioPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.merchant.R;
import merchant.applicant.ApplicantLocationView;
import merchant.applicant.ExpertView;
import merchant.applicant.ParticipantView;

public class PaiHuoDetailFragment extends BaseFragment {
    MapView mapView;
    TextView statusText;
    TextView rewardText;
    TextView countdownText;
    LinearLayout participantLayout;
    TextView participantsNumText;
    LinearLayout participantsLayout;
    LinearLayout viewAllLayout;
    SoundFilePlayerView recordingPlayer;
    TextView activityContentText;
    TextView activityAddressText;
    LinearLayout imagesLayout;
    LinearLayout activityImageLayout;
    LinearLayout expertLayout;
    LinearLayout expertsLayout;
    Button operateButton;

    /**
     * Map controller taken from mapView in onCreateView; initMap relies on it being set before
     * bindData runs.
     */
    AMap aMap;

    /**
     * Order being shown, deserialized from the "help" argument; every binding step, both dialogs
     * and every countdown tick read it.
     */
    private HelpOrder helpInfo;

    /**
     * Optional list from the "ta_list" argument; when it is non-empty and the order status is "1",
     * each countdown tick rebuilds the expert row from it.
     */
    private ArrayList<Applicant> applicantList;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * countdownTask is posted here and removed in onDestroyView, so no tick is left queued once
     * the views are gone.
     */
    private Handler handler = new Handler();
    /**
     * One countdown tick: refreshes the countdown text and the status area for the current order
     * status, and re-posts itself for statuses "1" and "2" while time remains.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Ends a tick that fires while the fragment is detached, before any view or
            // getActivity() is touched.
            if (!isAttached()) {
                return;
            }
            // Computed before the switch because formatCountdown clears countdownRunning once the
            // deadline has passed, and that flag decides below whether this tick schedules
            // another.
            String countdown = formatCountdown(helpInfo.getHelp_deadline());
            switch (helpInfo.getHelp_status()) {
                case "1":
                    countdownText.setVisibility(View.VISIBLE);
                    // While time remains, the highlighted countdown is shown and the next tick
                    // runs one second later; after the deadline the expiry text is shown once and
                    // the loop ends.
                    if (countdownRunning) {
                        countdownText.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + countdown + "</font>"));
                        handler.postDelayed(this, 1000);
                    } else {
                        countdownText.setText(countdown);
                    }
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundResource(R.color.status_orange);
                    statusText.setText("状态:" + helpInfo.getHelp_signup_count() + "人报名");
                    // The expert row is rebuilt on every tick, so removeAllViews first keeps it
                    // from filling up with duplicates.
                    if (applicantList != null && applicantList.size() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                expertLayout.setVisibility(View.VISIBLE);
                                expertsLayout.removeAllViews();
                                for (final Applicant applicant : applicantList) {
                                    ExpertView view = new ExpertView(getActivity());
                                    view.bind(applicant, imageLoader);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), ApplicantDetailActivity.class);
                                            intent.putExtra("invoke_source", 1);
                                            intent.putExtra("isTaDetail", true);
                                            intent.putExtra("applicant_entity_id", applicant.getApplicant_entity_id());
                                            intent.putExtra("applicant_account_id", applicant.getApplicant_account_id());
                                            startActivity(intent);
                                        }
                                    });
                                    expertsLayout.addView(view);
                                }
                            }
                        });
                    }
                    break;
                case "2":
                    countdownText.setVisibility(View.VISIBLE);
                    if (countdownRunning) {
                        countdownText.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + countdown + "</font>"));
                        handler.postDelayed(this, 1000);
                    } else {
                        countdownText.setText(countdown);
                    }
                    // For status "2" the first applicant with status 2, 3 or 4 picks the message;
                    // state 4 also stores the applicant id and price that showCompleteDialog uses.
                    int applicantState = getApplicantState();
                    if (applicantState == 2) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setBackgroundResource(R.color.status_orange);
                        statusText.setText("状态:等待支付悬赏到平台!");
                    } else if (applicantState == 3) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setBackgroundResource(R.color.status_orange);
                        statusText.setText("状态:等待对方接受");
                    } else if (applicantState == 4) {
                        // Once the task is waiting for confirmation, the countdown is hidden and
                        // the confirm button takes its place.
                        countdownText.setVisibility(View.GONE);
                        operateButton.setVisibility(View.VISIBLE);
                        operateButton.setBackgroundResource(R.color.confirm_done);
                        operateButton.setText("确定任务完成");
                        operateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCompleteDialog();
                            }
                        });
                    }
                    break;
                // Status "3" leaves the status area as laid out and does not re-post the task.
                case "3":
                    break;
                // Status "4" shows an expired label and does not re-post the task.
                case "4":
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundResource(R.color.status_orange);
                    statusText.setText("状态:已过期");
                    break;
            }
        }
    };

    /**
     * Marker for the order's own location, built in initMap and handed to HelpMapActivity when the
     * map is tapped.
     */
    private WNMarker meMarker;

    /**
     * Set only by getApplicantState when an applicant has status "4"; showCompleteDialog depends
     * on that call having happened first.
     */
    private String selectedApplicantId;
    private String finalPrice;

    /**
     * Applicant markers collected in initMap; they are cleared there before refilling, so repeated
     * calls do not duplicate them.
     */
    private ArrayList<WNMarker> otherMarkers = new ArrayList<>();

    /**
     * Becomes false the first time formatCountdown sees a past deadline and is never set back,
     * which ends the one-second loop.
     */
    private boolean countdownRunning = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "help" argument is required, since bindData, the dialogs and the countdown read
        // helpInfo directly.
        helpInfo = (HelpOrder) getArguments().getSerializable("help");
        applicantList = (ArrayList<Applicant>) getArguments().getSerializable("ta_list");
        imageLoader = ImageLoader.getInstance();
        // Rounded corners, one placeholder for both empty and failed URIs, and memory plus disk
        // caching for the order's image thumbnails.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paihuo_detail, container, false);

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // MapView gets its lifecycle forwarded from the fragment: onCreate here, then onResume,
        // onPause, onSaveInstanceState and onDestroy below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        statusText = (TextView) rootView.findViewById(R.id.status);
        rewardText = (TextView) rootView.findViewById(R.id.reward);
        countdownText = (TextView) rootView.findViewById(R.id.countdown);
        participantLayout = (LinearLayout) rootView.findViewById(R.id.layout_participant);
        participantsNumText = (TextView) rootView.findViewById(R.id.participants_num);
        participantsLayout = (LinearLayout) rootView.findViewById(R.id.participants);
        viewAllLayout = (LinearLayout) rootView.findViewById(R.id.viewAll);
        recordingPlayer = (SoundFilePlayerView) rootView.findViewById(R.id.recording);
        activityContentText = (TextView) rootView.findViewById(R.id.activity_content);
        activityAddressText = (TextView) rootView.findViewById(R.id.activity_address);
        imagesLayout = (LinearLayout) rootView.findViewById(R.id.layout_images);
        activityImageLayout = (LinearLayout) rootView.findViewById(R.id.activity_image);
        expertLayout = (LinearLayout) rootView.findViewById(R.id.layout_expert);
        expertsLayout = (LinearLayout) rootView.findViewById(R.id.experts);
        operateButton = (Button) rootView.findViewById(R.id.operate);

        // Runs only after every view field is assigned, because bindData and the countdown it
        // starts write into all of them.
        bindData();

        return rootView;
    }

    /**
     * Fills every section from helpInfo in one pass and ends by posting the first countdown tick;
     * it assumes onCreateView has already looked up each view.
     */
    private void bindData() {
        initMap();
        // Mode "1" is a fixed reward shown with two decimals, so 12.5 becomes ￥12.50 and 0.5
        // becomes ￥0.50; any other mode shows an inquiry label instead of a price.
        if (helpInfo.getHelp_reward_mode().equals("1")) {
            DecimalFormat df = new DecimalFormat("#0.00");
            BigDecimal rewardDB = new BigDecimal(helpInfo.getHelp_price());
            String reward = df.format(rewardDB.doubleValue());
            rewardText.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">￥" + reward + "</font>"));
        } else {
            rewardText.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">询价</font>"));
        }
        if (helpInfo.getApplicants() != null && helpInfo.getApplicants().length > 0) {
            participantLayout.setVisibility(View.VISIBLE);
            participantsNumText.setText("参与报名人数(" + helpInfo.getApplicants().length + ")");
            // Previews at most three applicants; with five, entries 0 to 2 are shown and the
            // view-all entry below opens the full list.
            int count = helpInfo.getApplicants().length > 3 ? 3 : helpInfo.getApplicants().length;
            participantsLayout.removeAllViews();
            for (int i = 0; i < count; i++) {
                final Applicant applicant = helpInfo.getApplicants()[i];
                ParticipantView view = new ParticipantView(getActivity());
                view.setEventListener(new ParticipantView.ParticipantEventListener() {
                    @Override
                    public void onDetail() {
                        Intent intent = new Intent(getActivity(), ApplicantDetailActivity.class);
                        intent.putExtra("invoke_source", 1);
                        intent.putExtra("applicant_id", applicant.getApplicant_id());
                        // Assigning is offered only while the order is in status "1" and no
                        // applicant has reached status 2 to 5; this is re-evaluated on every tap.
                        intent.putExtra("can_assign", helpInfo.getHelp_status().equals("1")
                                && getApplicantState() == 0);
                        startActivity(intent);
                    }

                    @Override
                    public void onEvaluate() {
                        showEvaluateDialog(applicant.getApplicant_user_name(), applicant.getApplicant_id());
                    }
                });
                view.bind(applicant);
                participantsLayout.addView(view);
            }
            // The full list is offered only when some applicants were left out of the three-item
            // preview.
            if (helpInfo.getApplicants().length > 3) {
                viewAllLayout.setVisibility(View.VISIBLE);
                viewAllLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ViewAllApplicantActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("applicants", helpInfo.getApplicants());
                        bundle.putBoolean("can_assign", helpInfo.getHelp_status().equals("1")
                                && getApplicantState() == 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }
        if (!TextUtils.isEmpty(helpInfo.getHelp_audio())) {
            recordingPlayer.setVisibility(View.VISIBLE);
            recordingPlayer.hideDeleteButton();
            recordingPlayer.setAudioDuration(helpInfo.getHelp_audio_duration());
            recordingPlayer.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sound button toggles: if the shared player is playing, it is stopped;
                    // otherwise playback of the order's audio starts.
                    if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().stop();
                    } else {
                        recordingPlayer.setSoundSource(helpInfo.getHelp_audio());
                    }
                }
            });
        } else {
            recordingPlayer.setVisibility(View.GONE);
        }
        activityContentText.setText(helpInfo.getHelp_content());
        activityAddressText.setText(helpInfo.getHelp_address());
        if (helpInfo.getHelp_images() != null && helpInfo.getHelp_images().length > 0) {
            imagesLayout.setVisibility(View.VISIBLE);
            // Each image gets the square size from setImageSize and opens a full preview of the
            // same path when tapped.
            for (final String imagePath : helpInfo.getHelp_images()) {
                ImageView image = new ImageView(getActivity());
                setImageSize(image);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PicturePreviewActivity.class);
                        intent.putExtra("image_path", imagePath);
                        startActivity(intent);
                    }
                });
                imageLoader.displayImage(imagePath, image, displayOptions);
                activityImageLayout.addView(image);
            }
        } else {
            imagesLayout.setVisibility(View.GONE);
        }
        // 使倒计时运行
        handler.post(countdownTask);
    }

    /**
     * Scans applicants in order and returns the state of the first one whose status is "2" to "5",
     * or 0 when none is. For example, statuses 1, 3, 4 give 3 because the loop stops at the second
     * entry. Only status "4" has side effects: it stores that applicant's id and final price for
     * the completion flow.
     */
    private int getApplicantState() {
        int state = 0;
        for (Applicant applicant : helpInfo.getApplicants()) {
            if (applicant.getApplicant_status().equals("2")) {
                state = 2;
                break;
            }
            if (applicant.getApplicant_status().equals("3")) {
                state = 3;
                break;
            }
            if (applicant.getApplicant_status().equals("4")) {
                selectedApplicantId = applicant.getApplicant_id();
                finalPrice = applicant.getFinal_price();
                state = 4;
                break;
            }
            if (applicant.getApplicant_status().equals("5")) {
                state = 5;
                break;
            }
        }
        return state;
    }

    /**
     * Sizes a thumbnail so four fit across the screen after 125dp of other space. On a 1080px
     * screen at density 3, (1080 - 60 - 315) / 4 gives a 176px square with a 30px right margin.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void setImageSize(ImageView image) {
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        float density = metric.density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.width = (int) ((width - 20 * density - 105 * density) / 4);
        params.height = params.width;
        params.rightMargin = (int) (10 * density);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Sizes the map to full width at 4:3, so 1080px wide gives 810px high. Gestures are disabled,
     * so a tap only opens HelpMapActivity, and the markers are rebuilt from scratch.
     */
    private void initMap() {
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        params.width = metric.widthPixels;
        params.height = metric.widthPixels * 3 / 4;
        mapView.setLayoutParams(params);
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);   // 不显示缩放按钮
        // Clearing both the map and otherMarkers first keeps a repeated call from stacking
        // markers.
        aMap.clear();
        otherMarkers.clear();
        // Coordinates arrive as strings and are converted with NumberUtil.parseDouble before
        // building the LatLng.
        LatLng position = new LatLng(NumberUtil.parseDouble(helpInfo.getHelp_lat()),
                NumberUtil.parseDouble(helpInfo.getHelp_lon()));
        MarkerOptions meMarkerOption = new MarkerOptions();
        meMarkerOption.position(position);
        meMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
        // 记录自己的位置信息便于传给HelpMapActivity
        meMarker = new WNMarker(position, "me");
        // add Marker
        aMap.addMarker(meMarkerOption);
        if (helpInfo.getApplicants_map() != null) {
            for (ApplicantLocation applicant : helpInfo.getApplicants_map()) {
                // 取其他报名人经纬度
                LatLng applicantPosition = new LatLng(NumberUtil.parseDouble(applicant.getApplicant_lat()),
                        NumberUtil.parseDouble(applicant.getApplicant_lon()));
                MarkerOptions otherMarkerOption = new MarkerOptions();
                otherMarkerOption.position(applicantPosition);
                // Each applicant marker uses a bitmap rendered from a view that carries the
                // applicant's name.
                ApplicantLocationView applicantLocationView =
                        new ApplicantLocationView(getActivity(), applicant.getApplicant_user_name());
                otherMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(applicantLocationView.getApplicantBitmap()));
                aMap.addMarker(otherMarkerOption);
                // 记录其他报名人的位置，便于传给HelpMapActivity
                otherMarkers.add(new WNMarker(applicantPosition, applicant.getApplicant_user_name()));
            }
        }
        // 设置显示比例
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        // With gestures off, any tap on the small map opens HelpMapActivity with the recorded own
        // and applicant markers.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent intent = new Intent(getActivity(), HelpMapActivity.class);
                intent.putExtra("key_me", meMarker);
                intent.putParcelableArrayListExtra("key_other", otherMarkers);
                startActivity(intent);
            }
        });
    }

    /**
     * Asks the user to confirm the task is done, showing the final price stored by
     * getApplicantState; confirming submits selectedApplicantId through the host activity, which
     * must be a CommonHuoDetailActivity.
     */
    private void showCompleteDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_paihuo_complete, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        DecimalFormat df = new DecimalFormat("#0.00");
        // finalPrice is set only when getApplicantState found an applicant with status "4", which
        // is the only case that shows the button opening this dialog.
        String price = df.format(new BigDecimal(finalPrice).doubleValue());
        String temp = getString(R.string.ph_complete, price);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(temp);
        // 改变字体颜色
        int start = temp.indexOf("￥");
        // The coloured span runs from the ￥ sign up to, but not including, 才, so the ph_complete
        // text must contain both in that order.
        int end = temp.indexOf("才");
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5300")), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 在开头插入"icon"，并以保障图标显示
        spannableStringBuilder.insert(0, "icon");
        // The insert at index 0 shifts the colour span right by four characters, and this image
        // span then draws the icon over the four placeholder characters.
        spannableStringBuilder.setSpan(new ImageSpan(getActivity(),
                BitmapFactory.decodeResource(getResources(), R.drawable.help_baozhang)),
                0, "icon".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(spannableStringBuilder);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirmButton = (Button) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CommonHuoDetailActivity) getActivity()).submitPaiHuoRequest(selectedApplicantId);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // The dialog width is 80% of the screen width, for example 864px on a 1080px screen.
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (size.x * 0.8);
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Collects a star rating and a text comment for one applicant and passes them to the host
     * activity's submitComment, with the rating as a string such as "4.5".
     */
    private void showEvaluateDialog(final String applicantName, final String applicantId) {
        final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qianghuo_comment, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.qh_evaluate, applicantName));
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.stars);
        final EditText comment = (EditText) view.findViewById(R.id.evaluate);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirmButton = (Button) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = ratingBar.getRating();
                String commentContent = comment.getText().toString();
                // Zero stars and an empty comment are each rejected with a toast, and the dialog
                // stays open for correction.
                if (rating == 0) {
                    showToast("请为派活人打分");
                } else if (TextUtils.isEmpty(commentContent)) {
                    showToast("请为派活人做出评价");
                } else {
                    ((CommonHuoDetailActivity) getActivity()).submitComment(applicantId, commentContent, "" + rating);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard if the input method is active, so it does not stay
                    // over the fragment after the dialog closes.
                    if (imm.isActive()) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (size.x * 0.8);
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Takes the deadline in seconds since the epoch, compares it in milliseconds with the current
     * time and returns HH:MM:SS. A deadline 3725 seconds away gives 3,725,000 ms, which shows as
     * 01:02:05. Hours are not wrapped at 24, so 30 hours left shows as 30:00:00.
     */
    private String formatCountdown(long time) {
        String result;
        long temp = time * 1000 - new Date().getTime();
        // A past deadline also clears countdownRunning, which stops countdownTask from re-posting
        // itself.
        if (temp < 0) {
            countdownRunning = false;
            result = "报名时间已截止";
        } else {
            long hour = (temp / (3600 * 1000));
            long minute = (temp / (1000 * 60)) % 60;
            long second = (temp / 1000) % 60;
            result = (hour < 10 ? "0" + hour : hour) + ":" +
                    (minute < 10 ? "0" + minute : minute) + ":" +
                    (second < 10 ? "0" + second : second);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // The pending tick is removed before the views are destroyed, so countdownTask cannot
        // write to views that no longer exist.
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
