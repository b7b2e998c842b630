/*
 * Shows one cash or discount coupon message for a customer account and lets the merchant register
 * it or cancel. onCreate stores the intent extras in fields, then initViews binds the views and
 * buttons. Every onStart reloads the coupon through PublicMessageManager2, and the username is
 * fetched through TradeManager only when no "user_name" extra was given. All three kinds of
 * request report back to the shared onResult, which picks a branch by action name. The StateView
 * over the coupon panel shows loading while a request runs and is reset on each result or failure.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PublicMessageManager2;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.util.DateTimeUtils;

import java.lang.ref.WeakReference;

import merchant.account.UserNameResponse;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.premsg.PreMessage;
import merchant.premsg.PreMessageList;
import com.wn.merchant.R;
import merchant.session.BaseResponse;

public class RegisterCouponActivity extends BaseActivity implements HttpDataManager.HttpCallback {


    /**
     * Sends the username query and the coupon registration request.
     */
    private TradeManager couponRequester;
    /**
     * Sends the single public-message query that loads the coupon shown on screen.
     */
    private PublicMessageManager2 cashCouponRequester;

    private ImageLoader imageLoader;

    private DisplayImageOptions imageOptions;

    private ImageView avatarView;
    private TextView userNameView;
    private TextView couponTitleView;
    private ImageView couponImageView;
    private TextView couponTypeView;
    private TextView amountView;
    private TextView contentView;
    private TextView validityView;
    private TextView usageStatusView;
    private Button cancelButton;
    private Button okButton;

    private StateView couponStateView;

    /**
     * These request parameters come from the intent in onCreate; the int ids default to 0 and the
     * strings to null when an extra is absent.
     */
    private int accountId;
    private int messageId;
    /**
     * A value of "cash" or "coupon", compared ignoring case, selects both the screen title and the
     * type label; any other value sets neither.
     */
    private String messageType;
    private String messageFrom;
    private int entityId;
    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBarForBack(true);
        setContentView(R.layout.activity_register_coupon_detail);
        Intent intent = getIntent();

        if (intent == null) {
            finish();
        } else {

            this.messageId = intent.getIntExtra("message_id", 0);
            this.messageFrom = intent.getStringExtra("message_from");
            this.messageType = intent.getStringExtra("message_type");
            this.entityId = intent.getIntExtra("entity_id", 0);
            this.accountId = intent.getIntExtra("account_id", 0);
            this.userName = intent.getStringExtra("user_name");

            if ("cash".equalsIgnoreCase(messageType)){
                setTitle(getString(R.string.register_cash_coupon_title));
            }else if ("coupon".equalsIgnoreCase(messageType)){
                setTitle(getString(R.string.register_discount_coupon_title));
            }

            this.imageLoader = ImageLoader.getInstance();
            this.imageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                    .showImageOnFail(R.drawable.ic_image_placeholder).cacheInMemory(true).cacheOnDisk(true).build();

            // Both managers get the lifecycle tracker, and every request passes this activity as
            // its callback through a WeakReference.
            this.couponRequester = new TradeManager(getLifecycleTracker());
            this.cashCouponRequester = new PublicMessageManager2(getLifecycleTracker());

            initViews();
        }

    }

    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.avatar_image);
        userNameView = (TextView) findViewById(R.id.user_name);
        couponTitleView = (TextView) findViewById(R.id.coupon_title);
        couponImageView = (ImageView) findViewById(R.id.coupon_image);
        couponTypeView = (TextView) findViewById(R.id.coupon_type);
        amountView = (TextView) findViewById(R.id.coupon_amount);
        contentView = (TextView) findViewById(R.id.coupon_content);
        validityView = (TextView) findViewById(R.id.coupon_validity_range);
        usageStatusView = (TextView) findViewById(R.id.coupon_usage_status);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        okButton = (Button) findViewById(R.id.btn_trade_ok);

        LinearLayout exchangeCouponPanel = (LinearLayout) findViewById(R.id.cash_coupon_view);
        // The StateView wraps the coupon panel so the loading state can be shown over it.
        couponStateView = new StateView(this, exchangeCouponPanel);

        // The username is fetched only when the extra is null or empty. The label is set now
        // anyway and is overwritten when the query_username result arrives.
        if (TextUtils.isEmpty(userName)){
            fetchUsername();
        }

        userNameView.setText(userName);

        // The avatar URL is derived from the account id, and nothing is loaded if it comes back
        // null or empty.
        String imageUrl = ImageUrls.avatarUrl(accountId);
        if (imageUrl != null && !"".equals(imageUrl)) {
            imageLoader.displayImage(imageUrl, avatarView, imageOptions);
        }

        // Cancel asks for confirmation first: the positive button dismisses the dialog and
        // finishes the activity, while the negative one only dismisses the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.confirm_cancel_title);
                String message = getString(R.string.confirm_cancel_message);
                String positiveText = getString(R.string.confirm_ok);
                String negativeText = getString(R.string.confirm_cancel);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                };

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                showConfirmDialog(title, message, positiveText, negativeText, positiveListener, negativeListener);
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration sends the entity id, account id, message type, message id and
                // source taken from the intent; the outcome arrives as the "register_coupon"
                // action in onResult.
                registerCoupon();
            }
        });
    }


    /**
     * This is the lifecycle onStart, separate from the onStart(String) request callback further
     * down. Because it runs each time the screen becomes visible, the coupon is reloaded after
     * returning from another activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadCoupon();
    }

    private void loadCoupon(){

        // Stays in the loading state until onResult or onFailure sets STATE_NULL.
        couponStateView.setState(StateView.ViewState.STATE_LOADING);
        cashCouponRequester.singleQueryPublicMessage(messageId, new WeakReference<HttpDataManager.HttpCallback>(RegisterCouponActivity.this));
    }

    /**
     * Fills the coupon views from one PreMessage, turning a null title or null content into an
     * empty string.
     */
    public void showCoupon(PreMessage coupon){
        String title;
        if (coupon.getMessageTitle() != null){
            title = coupon.getMessageTitle();
        }else {
            title = "";
        }

        couponTitleView.setText(title);

        String content;
        if(coupon.getMessageContent() != null){
            content = coupon.getMessageContent();
        }else {
            content = "";
        }

        contentView.setText(content);

        String startPeriod;
        String endPeriod;

        if (coupon.getMessageStartDate() != null) {
            // The start and end timestamps are in seconds and are multiplied by 1000 for
            // formatMillis. The pattern gives a two-digit year and an unpadded month and day, and
            // a null date leaves that side empty.
            long startTime = coupon.getMessageStartDateTimeStamp() * 1000L;
            String formatPattern = "yy" + "年" + "M" + "月" + "d" + "日";
            startPeriod = DateTimeUtils.formatMillis(startTime, formatPattern);

        }else {
            startPeriod = "";
        }

        if (coupon.getMessageEndDate() != null) {
            long endTime = coupon.getMessageEndDateTimeStamp() * 1000L;
            String formatPattern = "yy" + "年" + "M" + "月" + "d" + "日";
            endPeriod = DateTimeUtils.formatMillis(endTime, formatPattern);

        }else {
            endPeriod = "";
        }

        // The two sides are joined with a dash, so a coupon with only an end date shows text
        // starting with the dash, and one with neither date shows the dash alone.
        String couponPeriod = startPeriod + "—" + endPeriod;

        validityView.setText(couponPeriod);

        // A default image path is resolved to a full URL; without one, the placeholder drawable is
        // set directly.
        String imagePath = coupon.getDefaultImagePath();
        if (imagePath != null){
            String absImagePath = ImageUrls.toAbsoluteUrl(imagePath);
            imageLoader.displayImage(absImagePath, couponImageView, imageOptions, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
            couponImageView.setImageDrawable(drawable);
        }

        if ("cash".equalsIgnoreCase(messageType)){
            couponTypeView.setText(getString(R.string.money_message));
        } else if ("coupon".equalsIgnoreCase(messageType)){
            couponTypeView.setText(getString(R.string.discount_message));
        }

        // The amount label shows the coupon's first price value as returned.
        String amountValue = coupon.getFirstPriceValue();
        amountView.setText(amountValue);

    }

    private void fetchUsername() {
        couponRequester.queryUsername(accountId, new WeakReference<HttpDataManager.HttpCallback>(RegisterCouponActivity.this));
    }

    private void registerCoupon(){
        couponRequester.registerCoupon(entityId, accountId, messageType, messageId, messageFrom, new WeakReference<HttpDataManager.HttpCallback>(RegisterCouponActivity.this));
    }

    /**
     * Request-start callback for any action, including the username and registration calls; it
     * puts the coupon panel into the loading state.
     */
    @Override
    public void onStart(String action) {
        couponStateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean success, String errorMsg, Object response) {
        // The reset happens before the action checks, so the loading state ends for every action,
        // including failed ones.
        couponStateView.setState(StateView.ViewState.STATE_NULL);

        // The branches are separate if blocks, each matched ignoring case; an early return on
        // failure ends the method once its own branch has run.
        if (action.equalsIgnoreCase(cashCouponRequester.SINGLE_QUERY_ACTION)){
            if (!success) {
                showToastWithDuration(getString(R.string.load_cash_coupon_failure), 1);
                return;
            } else {
                PreMessageList result = (PreMessageList)response;
                if (result.getCode().equalsIgnoreCase("success")){
                    // Only the first message of a successful list is shown; an empty list leaves
                    // the views unchanged and shows no toast.
                    if (result.getMessageList().size() > 0){
                        PreMessage coupon = result.getMessageList().get(0);
                        showCoupon(coupon);

                    }
                } else {
                    // A reply whose code is not "success" shows the load failure text followed by
                    // the server's error message.
                    showToastWithDuration(getString(R.string.load_cash_coupon_failure) + result.getErrorMsg(), 1);
                }
            }
        }

        if (action.equalsIgnoreCase("query_username")){
            if (!success){
                showToastWithDuration(getString(R.string.fetch_username_failure), 1);
                return;
            }else {
                UserNameResponse result = (UserNameResponse)response;
                if (result.getCode().equalsIgnoreCase("success")){
                    // The fetched name also replaces the field, so a later successful registration
                    // passes it on to RegisterTradeActivity.
                    userName = result.getUser_name();
                    userNameView.setText(userName);
                } else {
                    showToastWithDuration(getString(R.string.fetch_username_failure) + result.getErrorMsg(), 1);
                }
            }
        }



        if (action.equalsIgnoreCase("register_coupon")){
            if (!success){
                showToastWithDuration(getString(R.string.trade_failed), 1);
            }else {
                BaseResponse result = (BaseResponse)response;
                if (result.getCode().equalsIgnoreCase("success")){
                    // On success the trade screen is opened on top. This activity is not finished,
                    // so going back returns here and onStart reloads the coupon.
                    Intent intent = new Intent(this, RegisterTradeActivity.class);

                    intent.putExtra("account_id", accountId);
                    intent.putExtra("user_name", userName);
                    startActivity(intent);

                } else {
                    showToastWithDuration(getString(R.string.trade_failed) + result.getErrorMsg(), 1);
                }
            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        // Transport-level failures log the action and code, end the loading state and show
        // server_error with the code.
        Log.d("WNRegisterCouponActivity", "didFailRequest " + action + " code = " + code);
        couponStateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }
}
