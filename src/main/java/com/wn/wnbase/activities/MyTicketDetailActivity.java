/*
 * Shows one purchased coupon. On first launch it reads the trade number, detail id and image path
 * from the launching intent, asks TicketManager for the detail, and binds the returned Coupon into
 * the views. The request reports back through the HttpCallback methods: they switch the loading
 * state and, on success, store the Coupon and call bindTicket. The intent values and the loaded
 * Coupon live in TicketDetailState, the persistence object obtained through createPersistence and
 * getPersistence, so a restore can redraw from it. Once bound, the detail link, call button and
 * chat button each act on that stored Coupon.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.TicketManager;
import com.wn.wnbase.managers.XMPPChatManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import merchant.account.AccountInfo;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import merchant.coupon2.Coupon;
import com.wn.merchant.R;
import merchant.response3.MyCouponDetailResponse;
import merchant.session.AppState;
import merchant.task.TaskController;

public class MyTicketDetailActivity extends BaseActivity implements
        HttpCallback {

    private ImageView ticketImage;
    private TextView ticketName;
    private TextView ticketDesc;
    private TextView costPrice;
    private TextView presentPrice;
    private TextView ticketNum;
    private TextView totalPrice;
    private TextView purchaseTime;
    private TextView validityPeriod;
    private TextView detailLink;
    private ImageButton phoneButton;
    private ImageButton messageButton;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private TicketManager ticketManager;
    private StateView stateLayout;

    private void bindViews() {
        ticketImage = (ImageView) this.findViewById(R.id.ticket_image);
        ticketName = (TextView) this.findViewById(R.id.ticket_name);
        ticketDesc = (TextView) this.findViewById(R.id.ticket_desc);
        costPrice = (TextView) this.findViewById(R.id.ticket_cost_price);
        presentPrice = (TextView) this.findViewById(R.id.ticket_present_price);
        ticketNum = (TextView) this.findViewById(R.id.ticket_num);
        totalPrice = (TextView) this.findViewById(R.id.ticket_total_price);
        purchaseTime = (TextView) this.findViewById(R.id.ticket_purchase_time);
        validityPeriod = (TextView) this.findViewById(R.id.ticket_period_validity);
        detailLink = (TextView) this.findViewById(R.id.ticket_to_detail);
        phoneButton = (ImageButton) this.findViewById(R.id.comm_phone);
        messageButton = (ImageButton) this.findViewById(R.id.comm_msg);
        // STATE_NULL is the idle state; the callbacks set it again whenever a request ends.
        stateLayout = new StateView(this,
                (RelativeLayout) findViewById(R.id.container));
        stateLayout.setState(ViewState.STATE_NULL);
    }

    /**
     * getDetailState casts getPersistence() to TicketDetailState, and that cast depends on this
     * override producing that type.
     */
    @Override
    protected PersistenceState createPersistence() {
        return new TicketDetailState();
    }

    public TicketDetailState getDetailState() {
        return (TicketDetailState) this.getPersistence();
    }

    private Coupon getTicket() {
        return getDetailState().ticket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setupActionBar();
        this.setContentView(R.layout.activity_ticket_detail);

        this.bindViews();

        setTitle("代金券详情");

        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer(getResources()
                                .getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
                .cacheOnDisk(true).build();

        ticketManager = new TicketManager(new TaskController());

        // Only a fresh launch reads the extras and sends the query. On a restore nothing is
        // requested, and the views are filled only if a ticket had already been loaded.
        if (savedInstanceState == null) {
            this.getDetailState().coupon_trade_no = this.getIntent()
                    .getStringExtra("coupon_trade_no");
            this.getDetailState().coupon_image = this.getIntent().getStringExtra(
                    "coupon_image");
            this.getDetailState().coupon_trade_detail_id = this.getIntent()
                    .getStringExtra("coupon_trade_detail_id");
            // The callback is wrapped in a WeakReference, so the pending request does not by
            // itself keep this activity reachable.
            ticketManager.queryTicketDetail(
                    this.getDetailState().coupon_trade_no,
                    this.getDetailState().coupon_trade_detail_id,
                    new WeakReference<HttpCallback>(this));
        } else if (getTicket() != null) {
            this.bindTicket();
        }
    }

    /**
     * Requires getDetailState().ticket to be set. It is called after a successful response whose
     * body is not null, and on a restore that kept the ticket.
     */
    private void bindTicket() {
        // A null or empty image path shows the placeholder drawable. Any other path is made
        // absolute through ImageUrls and loaded with rounded corners, and the same placeholder is
        // shown if the load fails.
        if (TextUtils.isEmpty(getDetailState().coupon_image)) {
            ticketImage.setImageResource(R.drawable.emptydate);
        } else {
            imageLoader
                    .displayImage(ImageUrls.toAbsoluteUrl(getDetailState().coupon_image),
                            ticketImage, imageOptions);
        }
        this.ticketName.setText(getTicket().getCoupon_name());
        this.ticketDesc.setText(getTicket().getCoupon_desc());
        // Prices arrive as strings and go through formatPrice before being put into the
        // placeholder strings.
        this.costPrice.setText(this.getString(R.string.placeholder_pric_1,
                this.formatPrice(getTicket().getCoupon_cost_price())));
        this.presentPrice.setText(this.getString(
                R.string.placeholder_price_2,
                this.formatPrice(getTicket().getCoupon_present_price())));
        this.ticketNum.setText(getTicket().getCoupon_purchase_amount());
        this.totalPrice.setText(this.getString(R.string.placeholder_price,
                this.formatPrice(getTicket().getCoupon_present_price())));
        this.purchaseTime.setText(getTicket().getCoupon_purchase_time());
        // The coupon times are multiplied by 1000 to turn seconds into the milliseconds Date
        // expects. The 1000L literal keeps the product in long arithmetic.
        long start_time = getTicket().getCoupon_start_time() * 1000L;
        long end_time = getTicket().getCoupon_end_time() * 1000L;
        // The pattern gives day precision, such as 2024.01.05 for that day. Formatting uses the
        // device's default time zone, so devices in different zones can show a different day for
        // the same timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String period = this.getString(R.string.placeholder_validity_period2,
                sdf.format(new Date(start_time)), sdf.format(new Date(end_time)));
        this.validityPeriod.setText(period);
        detailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyTicketDetailActivity.this, VouchersDetailActivity.class);
                // getTicket is read when the link is clicked, from the persisted state, not
                // captured when bindTicket ran.
                intent.putExtra("coupon_id", getTicket().getCoupon_id());
                startActivity(intent);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri
                        .parse("tel:" + getTicket().getCoupon_entity_phone());
                // ACTION_CALL places the call directly instead of opening the dialer. On Android
                // it needs the CALL_PHONE permission.
                Intent it = new Intent(Intent.ACTION_CALL, uri);
                MyTicketDetailActivity.this.startActivity(it);
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfo accountInfo = AppState.getInstance()
                        .getAccountInfo();
                // The local account id is parsed as an int, so a non-numeric id throws
                // NumberFormatException here, before the chat screen opens. Auto-connect is
                // enabled for the local and remote pair first, and the same ids are then passed to
                // ChattingActivity.
                XMPPChatManager
                        .getInstance()
                        .enableAutoConnect(
                                Integer.parseInt(accountInfo.getAccountId()),
                                getTicket().getCoupon_entity_account_id(),
                                getTicket().getCoupon_entity_id());
                Intent intent = new Intent(MyTicketDetailActivity.this, ChattingActivity.class);
                intent.putExtra(
                        "local_account_id",
                        Integer.parseInt(accountInfo.getAccountId()));
                intent.putExtra("remote_account_id",
                        getTicket().getCoupon_entity_account_id());
                intent.putExtra("entity_id",
                        getTicket().getCoupon_entity_id());
                intent.putExtra("remote_name",
                        getTicket().getCoupon_entity_name());
                MyTicketDetailActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onStart(String identifier) {
        stateLayout.setState(ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String identifier, Boolean requestState,
            String description, Object response) {
        // Loading is cleared for every result. A failed request shows the server's description, or
        // a fixed fallback text when the description is empty. A successful result is bound only
        // when the identifier is my_ticket_query_id and the body is not null; any other identifier
        // is ignored.
        stateLayout.setState(ViewState.STATE_NULL);
        if (!requestState) {
            this.showToast(TextUtils.isEmpty(description) ? "获取代金券详情失败" : description);
        } else if (identifier.equalsIgnoreCase("my_ticket_query_id")) {
            MyCouponDetailResponse my_coupon_detail = (MyCouponDetailResponse) response;
            if (my_coupon_detail != null) {
                getDetailState().ticket = my_coupon_detail.my_coupon_detail;
                bindTicket();
            }
        }
    }

    @Override
    public void onFailure(String error, int code) {
        stateLayout.setState(ViewState.STATE_NULL);
        // Shows the server_error text followed by the raw error string.
        this.showToast(this.getString(R.string.server_error) + ", " + error);
    }

    /**
     * Returns the literal text NULL for a null or empty price. Otherwise it returns the value with
     * two decimals and at least one integer digit, so "12.5" gives "12.50" and ".5" gives "0.50".
     * The decimal separator follows the default locale. A non-numeric string makes parseDouble
     * throw NumberFormatException.
     */
    private String formatPrice(String origin) {
        if (TextUtils.isEmpty(origin)) {
            return "NULL";
        } else {
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(Double.parseDouble(origin));
        }
    }

    /**
     * The fields are private but still readable from the enclosing activity, because this is a
     * nested class. ticket stays null until a successful query stores it.
     */
    protected static class TicketDetailState extends PersistenceState {
        private Coupon ticket;
        private String coupon_trade_no;
        private String coupon_trade_detail_id;
        private String coupon_image;
    }
}
