/*
 * Shows one applicant record in a fragment, in one of two modes chosen by the isTaDetail argument.
 * The other-party mode reads the grab_* name, avatar and tags and hides distance and content. The
 * default mode reads the applicant_* fields and also shows offer price, comment, status and
 * assignment controls. onCreate reads the Applicant and flags from the arguments, and onCreateView
 * looks up every view and then calls bindData, which leads into bindLabels, bindStatus (default
 * mode only) and bindClickListeners. Those methods write into the shared view fields, so they can
 * only run after the lookups; assigning goes through a price dialog that hands the price to the
 * host activity's requestAssign.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.ApplicantTag;
import com.wn.wnbase.managers.paihuo.entry.GrabComment;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.WordWrapView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.account.AccountInfo;
import merchant.applicant.ImageViewDisplayer;

public class ApplicantQhrDetailFragment extends BaseFragment {

    /**
     * Whether the tag row shows every tag or only the first three; tapping the label row flips it,
     * and bindLabels reads it when it redraws.
     */
    private boolean labelsExpanded;
    /**
     * Set once in onCreate from the "applicant" argument and read afterwards by every bind method
     * and click handler.
     */
    private com.wn.wnbase.managers.paihuo.entry.Applicant applicant;

    /**
     * Used for each avatar load in bindData and bindStatus; empty or failing URIs fall back to the
     * user_avatar drawable, and images are cached in memory and on disk.
     */
    private DisplayImageOptions displayOptions;

    /**
     * When true, the grab_* name, avatar and tags are shown and bindStatus is skipped. The three
     * fields below then keep their defaults, because onCreate does not read them.
     */
    private boolean isTaDetail;
    /**
     * Consulted only when hasCanAssign is true, and it then decides alone whether the assign
     * button appears.
     */
    private boolean canAssign;
    /**
     * Chooses where bindStatus takes the assign decision from: true means canAssign, false means
     * the help status must equal "1".
     */
    private boolean hasCanAssign;
    /**
     * Null when the argument is absent; bindStatus only ever displays the first entry.
     */
    private ArrayList<GrabComment> comments;

    /**
     * Hidden unless bindStatus makes it visible and attaches showAssignDialog as its handler.
     */
    Button operateButton;
    /**
     * bindData and bindStatus make this second contact row visible and hide contactLayout in every
     * path except those that show the assign button.
     */
    LinearLayout contactLayout2;
    ImageView phoneIcon2;
    ImageView talkIcon2;

    ImageView avatarView;
    TextView nameView;
    TextView distanceView;
    TextView successGrabView;
    RelativeLayout starsLayout;
    RatingBar scoreBar;
    TextView grabStarsView;
    RelativeLayout labelLayout;
    ImageView rightArrow;
    WordWrapView labelsView;
    LinearLayout contentLayout;
    TextView contentView;
    TextView offerPriceView;
    TextView applicantCommentView;

    LinearLayout stateLayout;
    TextView statusView;
    TextView finalPriceView;

    LinearLayout contactLayout;
    ImageView phoneIcon;
    ImageView talkIcon;

    LinearLayout bottomTipsLayout;

    LinearLayout commentLayout;
    ImageView assignAvatarView;
    TextView assignNameView;
    TextView commentContentView;
    TextView commentDateView;
    RatingBar commentRatingBar;

    /**
     * Requires arguments holding a Serializable "applicant". The assignment flags and comment list
     * are read only in the default mode, so a caller using isTaDetail need not supply them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicant = (Applicant) getArguments().getSerializable("applicant");


        isTaDetail = getArguments().getBoolean("isTaDetail", false);
        if (!isTaDetail) {
            canAssign = getArguments().getBoolean("can_assign", false);
            hasCanAssign = getArguments().getBoolean("has_can_assign", false);
            comments = (ArrayList<GrabComment>) getArguments().getSerializable("comment");
        }

        // Built once here and reused by every avatar load in bindData and bindStatus.
        displayOptions = new DisplayImageOptions.Builder().displayer(
                new ImageViewDisplayer())
                .showImageForEmptyUri(R.drawable.user_avatar)
                .showImageOnFail(R.drawable.user_avatar)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    /**
     * All findViewById calls run before bindData because the bind methods write straight into
     * these fields. The view is inflated without attaching, so the container only supplies layout
     * parameters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_applicant_qhr_detail, container,
                false);

        operateButton = (Button) view.findViewById(R.id.operate);

        contactLayout2 = (LinearLayout) view.findViewById(R.id.layout_contact2);
        phoneIcon2 = (ImageView) view.findViewById(R.id.phone2);
        talkIcon2  = (ImageView) view.findViewById(R.id.talk2);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.name);
        distanceView = (TextView) view.findViewById(R.id.distance);
        successGrabView = (TextView) view.findViewById(R.id.success_grab);

        starsLayout = (RelativeLayout) view.findViewById(R.id.layout_stars);
        scoreBar = (RatingBar) view.findViewById(R.id.score);
        grabStarsView = (TextView) view.findViewById(R.id.grab_stars);

        labelLayout = (RelativeLayout) view.findViewById(R.id.layout_label);
        rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
        labelsView = (WordWrapView) view.findViewById(R.id.labels);

        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        contentView = (TextView) view.findViewById(R.id.content);

        offerPriceView = (TextView) view.findViewById(R.id.offer_price);
        applicantCommentView = (TextView) view.findViewById(R.id.applicant_comment);

        stateLayout = (LinearLayout) view.findViewById(R.id.layout_state);
        statusView = (TextView) view.findViewById(R.id.status);
        finalPriceView = (TextView) view.findViewById(R.id.final_price);

        contactLayout = (LinearLayout) view.findViewById(R.id.layout_contact);
        phoneIcon = (ImageView) view.findViewById(R.id.phone);
        talkIcon  = (ImageView) view.findViewById(R.id.talk);

        bottomTipsLayout = (LinearLayout) view.findViewById(R.id.bottom_tips);

        commentLayout = (LinearLayout) view.findViewById(R.id.layout_comment);
        assignAvatarView = (ImageView) view.findViewById(R.id.assign_avatar);
        assignNameView = (TextView) view.findViewById(R.id.assign_name);
        commentContentView = (TextView) view.findViewById(R.id.comment_content);
        commentDateView = (TextView) view.findViewById(R.id.comment_date);

        commentRatingBar = (RatingBar) view.findViewById(R.id.comment_starts);

        bindData();
        return view;
    }

    /**
     * Picks which side of the record to show from isTaDetail and fills the shared header rows,
     * then branches. The other-party mode hides distance and content and uses my_follow_tags. The
     * default mode fills distance, content, offer price and comment, uses follow_tags and calls
     * bindStatus. Click listeners are attached last in both modes.
     */
    private void bindData() {
        String avatar = "";
        if(isTaDetail)
            avatar = applicant.getGrab_user_avatar();
        else
            avatar = applicant.getApplicant_user_avatar();

        if(TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, displayOptions);
        } else {
            ImageLoader.getInstance().displayImage(avatar, avatarView, displayOptions);
        }

        nameView.setText(isTaDetail ? applicant.getGrab_user_name() : applicant.getApplicant_user_name());
        // The counter gets the 次 suffix and the score the 分 suffix; a grab_stars of "4.5" shows
        // four and a half stars on the bar and the text 4.5分.
        successGrabView.setText(applicant.getSuccess_grab() + "次");

        scoreBar.setRating(Float.valueOf(applicant.getGrab_stars()));
        grabStarsView.setText(applicant.getGrab_stars() + "分");

        // Opens the evaluation screen with the applicant_* account and entity ids in both modes.
        starsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //查看抢单人评价
                Intent intent = new Intent(getActivity(), ViewQhrEvaluateActivity.class);
                intent.putExtra("account_id", applicant.getApplicant_account_id());
                intent.putExtra("entity_id", applicant.getApplicant_entity_id());
                startActivity(intent);
            }
        }); //查看他人评价

        // In this mode the first contact row is hidden and the second shown here directly, since
        // bindStatus will not run.
        if(isTaDetail) {
            distanceView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);

            contactLayout.setVisibility(View.GONE);
            contactLayout2.setVisibility(View.VISIBLE);
            bindLabels(applicant.getMy_follow_tags());
        } else {
            distanceView.setText(applicant.getHelp_distance());
            contentView.setText(applicant.getHelp_content());

            // The offer price is shown as received with a ￥ prefix, unlike the final price, which
            // bindStatus formats to two decimals.
            offerPriceView.setText("￥" + applicant.getOffer_price());
            applicantCommentView.setText(applicant.getApplicant_comment());

            //标签
            bindLabels(applicant.getFollow_tags());

            //state
            bindStatus();
        }

        bindClickListeners();
    }

    /**
     * Redraws the tag row from scratch on each call. A null or empty array hides the arrow and
     * leaves the row untouched. With more than three tags, the row becomes a toggle between
     * showing three tags and showing all of them.
     */
    private void bindLabels(final ApplicantTag[] tags) {
        if(tags == null || tags.length <= 0) {
            rightArrow.setVisibility(View.GONE);
            return;
        }

        if(labelsExpanded) {
            // Clearing first keeps repeated calls from the toggle from stacking duplicate tag
            // views.
            labelsView.removeAllViews();

            for (int i = 0; i < tags.length; i++) {
                ApplicantTag tag = tags[i];
                TextView textView = new TextView(getActivity());
                // TextView相关属性的设置
                textView.setText(tag.getName());

                textView.setBackgroundResource(R.drawable.label_my_bg);
                textView.setTextSize(12);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);

                labelsView.addView(textView);


            }
        } else {
            // Caps the collapsed view at three: five tags show the first three, and two tags show
            // both.
            int visibleIndex = tags.length > 3 ? 3 : tags.length;
            labelsView.removeAllViews();

            for (int i = 0; i < visibleIndex; i++) {
                ApplicantTag tag = tags[i];
                TextView textView = new TextView(getActivity());
                // TextView相关属性的设置
                textView.setText(tag.getName());
                textView.setBackgroundResource(R.drawable.label_my_bg);
                textView.setTextSize(12);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);

                labelsView.addView(textView);


            }
        }

        // The listener captures this same array, so each tap flips labelsExpanded and redraws from
        // it. With three or fewer tags there is nothing to hide, so no listener is set and the
        // arrow is hidden.
        if(tags.length > 3) {
            labelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    labelsExpanded = !labelsExpanded;
                    bindLabels(tags);
                }
            });

        } else {
            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Runs in default mode only. Codes "1" and "7" form the pending branch, which decides whether
     * the assign button is offered. Any other code gets a status icon, a label, the formatted
     * final price and the second contact row, plus the first comment when the code is "5".
     */
    private void bindStatus() {
        if (applicant.getApplicant_status().equals("1") || applicant.getApplicant_status().equals("7")) { //待定标，呼唤响应或取消定标

            // Code "7" also shows the status row with the rejection icon and the formatted final
            // price, then takes the same assign decision as code "1".
            if(applicant.getApplicant_status().equals("7")) {
                bottomTipsLayout.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);

                Drawable top = getResources().getDrawable(R.drawable.zhuangtai_jujue);
                // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
                top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
                statusView.setCompoundDrawables(top, null, null, null);
                statusView.setText("无应答");

                // The "#0.00" pattern forces two decimals and at least one integer digit, so a
                // final price of 12.5 shows as ￥12.50 and 0.5 as ￥0.50.
                DecimalFormat priceFormat = new DecimalFormat("#0.00");
                BigDecimal finalPrice = new BigDecimal(applicant.getFinal_price());
                double finalPriceValue = finalPrice.doubleValue();
                String finalPriceText = priceFormat.format(finalPriceValue);
                finalPriceView.setText("￥" + finalPriceText);
            }
            // When no assign button is offered, the tips row and first contact row are hidden and
            // the second contact row is shown instead.
            if(hasCanAssign) {
                if(canAssign) { //显示指派按钮
                    operateButton.setVisibility(View.VISIBLE);
                    operateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAssignDialog();
                        }
                    }); //指派
                } else { //不显示指派按钮
                    bottomTipsLayout.setVisibility(View.GONE);
                    contactLayout.setVisibility(View.GONE);
                    contactLayout2.setVisibility(View.VISIBLE);
                }

            } else {
                // Without the explicit flag, the button depends only on the help status being "1".
                // With "1" on the literal's side, a null help status simply takes the else branch.
                if("1".equals(applicant.getHelp_status())) { //显示指派按钮
                    operateButton.setVisibility(View.VISIBLE);
                    operateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAssignDialog();
                        }
                    }); //指派
                } else { //不显示指派按钮
                    bottomTipsLayout.setVisibility(View.GONE);
                    contactLayout.setVisibility(View.GONE);
                    contactLayout2.setVisibility(View.VISIBLE);
                }
            }

        } else {
            stateLayout.setVisibility(View.VISIBLE);
            Drawable top;
            // Icon choice: "4" gets zhuangtai_lv1, "6" gets the rejection icon, and any other
            // code, including unlisted ones, gets zhuangtai_lv.
            if(applicant.getApplicant_status().equals("4")) {
                top = getResources().getDrawable(R.drawable.zhuangtai_lv1);
            } else if(applicant.getApplicant_status().equals("6")) {
                top = getResources().getDrawable(R.drawable.zhuangtai_jujue);
            } else {
                top = getResources().getDrawable(R.drawable.zhuangtai_lv);
            }
            // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
            top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
            statusView.setCompoundDrawables(top, null, null, null);
            // Codes not matched here, including "6", fall through to the last label.
            if("2".equals(applicant.getApplicant_status())) {
                statusView.setText("支付中");
            } else if("3".equals(applicant.getApplicant_status())) {
                statusView.setText("已指派");
            } else if("4".equals(applicant.getApplicant_status())) {
                statusView.setText("工作中");
            } else if("5".equals(applicant.getApplicant_status())) {
                statusView.setText("已完成");
            } else {
                statusView.setText("已拒绝");
            }

            DecimalFormat priceFormat = new DecimalFormat("#0.00");
            BigDecimal finalPrice = new BigDecimal(applicant.getFinal_price());
            double finalPriceValue = finalPrice.doubleValue();
            String finalPriceText = priceFormat.format(finalPriceValue);
            finalPriceView.setText("￥" + finalPriceText);

            //已完成
            if("5".equals(applicant.getApplicant_status())) {
                if(comments != null && comments.size() > 0) {
                    GrabComment comment = comments.get(0);
                    commentLayout.setVisibility(View.VISIBLE);
                    String avatar = comment.getComment_user_avatar();
                    if(TextUtils.isEmpty(avatar)) {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, assignAvatarView, displayOptions);
                    } else {
                        ImageLoader.getInstance().displayImage(avatar, assignAvatarView, displayOptions);
                    }
                    assignNameView.setText(comment.getComment_user_name());
                    commentContentView.setText(comment.getComment_content());

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                    // The create date is in seconds, so it is multiplied by 1000L into
                    // milliseconds before building the Date; the L suffix keeps the multiplication
                    // in long arithmetic.
                    commentDateView.setText(formatter.format(new Date(comment.getComment_create_date() * 1000L)));

                    commentRatingBar.setRating(Float.valueOf(comment.getComment_star()));
                }
            }
            contactLayout.setVisibility(View.GONE);
            contactLayout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a title-less dialog for entering the agreed price, with the offer price shown through
     * the hint. On confirm, it passes the price to the host activity's requestAssign.
     */
    private void showAssignDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
        // Window features must be requested before setContentView is called further down, or
        // Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_paihuo_assign, null);
        final EditText priceEditText = (EditText) view.findViewById(R.id.final_price);
        // Limits the price to one digit after the point and to no leading zero before other
        // digits. Each setText here re-enters this watcher with the corrected text.
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Counts the digits after the point: "12.34" has length 5 and point index 2,
                    // giving 2 > 1, so it is cut to "12.3".
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                        priceEditText.setText(s);
                        priceEditText.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor placed after the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    priceEditText.setText(s);
                    priceEditText.setSelection(2);
                }

                // A leading zero followed by anything but a point is reduced to just "0", so "05"
                // becomes "0".
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        priceEditText.setText(s.subSequence(0, 1));
                        priceEditText.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Catches text that still starts with "." after the change and replaces the whole
                // text with "0.", cursor after the point.
                if (!TextUtils.isEmpty(s) && s.toString().startsWith(".")) {
                    priceEditText.setText("0.");
                    priceEditText.setSelection(2);
                }
            }
        });
        // The hint carries the offer price with a leading ￥, which the confirm handler strips off
        // when the field is left empty.
        priceEditText.setHint("￥" + applicant.getOffer_price());
        // Clicking clears the hint, so an empty field no longer falls back to the offer price.
        priceEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                priceEditText.setHint("");
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button confirm = (Button) view.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input falls back to the hint minus its first character, so hint ￥25 gives
                // "25"; a cleared hint gives "" and leads to the toast.
                String confirmText = priceEditText.getText().toString();
                if(TextUtils.isEmpty(confirmText)) {
                    String hint = priceEditText.getHint().toString();
                    // the hint is cleared once the field is clicked
                    confirmText = hint.length() > 0 ? hint.substring(1, hint.length()) : "";
                }

                // Only a positive price is sent, so "0" or "0." shows the toast and keeps the
                // dialog open. The cast requires the host activity to be ApplicantDetailActivity.
                if(!TextUtils.isEmpty(confirmText) && Double.valueOf(confirmText) > 0) {
                    //调用指派定标接口
                    ((ApplicantDetailActivity) getActivity()).requestAssign(applicant.getApplicant_id(), confirmText);
                    dialog.dismiss();
                } else
                    showToast("协商价须大于0!");
            }
        });

        dialog.setContentView(view);

        // Sizes the dialog to 80% of the display width, so 1080 px gives 864 px; this happens
        // after the content is set and before the dialog is shown.
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (point.x * 0.8);
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    /**
     * Attaches the call and chat handlers to both contact rows; the user can only reach the row
     * that bindData or bindStatus left visible.
     */
    private void bindClickListeners() {
        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the applicant phone number and falls back to the grab phone number; with
                // neither, a toast is shown and no call is made.
                String phoneNumer = applicant.getApplicant_cellphone();
                if(StringUtils.isEmpty(phoneNumer)) {
                    phoneNumer = applicant.getGrab_cellphone();
                }
                if(TextUtils.isEmpty(phoneNumer)) {
                    showToast(getString(R.string.invalid_phone_num));
                    return;
                }

                PhoneUtils.call(getActivity(), phoneNumer);
            }
        }); //响应人电话
        talkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //联聊天

                int remoteAccountId = Integer.valueOf(applicant.getApplicant_account_id());
                int entityId = Integer.valueOf(applicant.getApplicant_entity_id());

                // Auto-connect below uses the AppState account id. The local id passed to the chat
                // screen comes from the share data store instead: the account id in the user app,
                // the entity's account id otherwise.
                AccountInfo accountInfo = AppState.getInstance().getAccountInfo();

                int accountId;
                if (WNBaseApplication.getInstance().isUserApp()) {
                    accountId = Integer.parseInt(WNBaseApplication.getShareDataStore().getAccountInfo().getAccountId());
                } else {
                    accountId = WNBaseApplication.getShareDataStore().getEntity().getEntity_account_id();
                }


                // Auto-connect is enabled for this local, remote and entity triple before the chat
                // screen opens.
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), remoteAccountId, entityId);
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                intent.putExtra("local_account_id", accountId);
                intent.putExtra("remote_account_id", remoteAccountId); //响应者或指派者
                intent.putExtra("entity_id", entityId);
                // The display name follows the mode, while the remote ids above always come from
                // the applicant_* fields.
                intent.putExtra("remote_name", isTaDetail ? applicant.getGrab_user_name(): applicant.getApplicant_user_name());
                startActivity(intent);

            }
        }); //响应人聊天

        phoneIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same number lookup and fallback as the first phone icon.
                String phoneNumer = applicant.getApplicant_cellphone();
                if(StringUtils.isEmpty(phoneNumer)) {
                    phoneNumer = applicant.getGrab_cellphone();
                }
                if(TextUtils.isEmpty(phoneNumer)) {
                    showToast(getString(R.string.invalid_phone_num));
                    return;
                }

                PhoneUtils.call(getActivity(), phoneNumer);
            }
        }); //抢单人电话
        talkIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the first chat icon, this handler gives the chat screen the AppState
                // account id as the local id in any app, the same id used for auto-connect.
                int remoteAccountId = Integer.valueOf(applicant.getApplicant_account_id());
                int entityId = Integer.valueOf(applicant.getApplicant_entity_id());

                AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), remoteAccountId, entityId);
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                intent.putExtra("remote_account_id", remoteAccountId); //响应者或指派者
                intent.putExtra("entity_id", entityId);
                intent.putExtra("remote_name", isTaDetail ? applicant.getGrab_user_name(): applicant.getApplicant_user_name());
                startActivity(intent);
            }
        }); //抢单人聊天
    }
}
