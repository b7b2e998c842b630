/*
 * Confirms and redeems one coupon identified by the biz_no passed in the launching intent.
 * onCreate stores that number in the activity's persistence state and asks TicketManager to scan
 * it; the scan result is kept in the same state as the ticket and drawn by bindTicket. The confirm
 * button opens a dialog whose confirm action sends the use request, and a successful use opens a
 * second dialog whose confirm closes the activity. Both requests report through the HttpCallback
 * methods, which switch the loading overlay on and off and branch on the action tag.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TicketManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.coupon2.CouponConfirmation;
import com.wn.merchant.R;
import merchant.response3.ConfirmCouponResponse;
import merchant.task.TaskController;

public class UseTicketConfirmActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private ImageView ticketImage;
    private TextView ticketName;
    private TextView ticketDesc;
    private TextView costPriceView;
    private TextView presentPriceView;
    private TextView tradeGoldView;
    private TextView payTypeView;
    private TextView validityView;
    private TextView bizNoView;
    private Button confirmButton;

    private TicketManager ticketManager;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;

    /**
     * Returns null until a successful scan result has been stored, so bindTicket and the use
     * request can run only after that.
     */
    private CouponConfirmation getTicket() {
        return getConfirmState().ticket;
    }

    private StateView stateView;

    /**
     * Formats the validity dates as year.month.day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Per-activity state made by createPersistence and read back through getPersistence.
     */
    protected static class ConfirmState extends BaseActivity.PersistenceState {
        private String biz_no;
        private CouponConfirmation ticket;
    }

    /**
     * The cast holds because createPersistence returns a ConfirmState.
     */
    public ConfirmState getConfirmState() {
        return (ConfirmState) getPersistence();
    }


    @Override
    protected PersistenceState createPersistence() {
        return new ConfirmState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_ticket_use_confirm);
        initViews();

        setTitle("返回");
        imageLoader = ImageLoader.getInstance();
        // Coupon images get corners rounded by the tiny_corner_radius dimension, fall back to the
        // emptydate drawable, and are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ticketManager = new TicketManager(new TaskController());

        // Without a biz_no extra no scan is requested and the screen stays unbound.
        if (getIntent().hasExtra("biz_no")) {
            String bizNo = getIntent().getStringExtra("biz_no");
            getConfirmState().biz_no = bizNo;
            ticketManager.scanTicket(bizNo, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void initViews() {
        ticketImage = (ImageView) findViewById(R.id.ticket_image);
        ticketName = (TextView) findViewById(R.id.ticket_name);
        ticketDesc = (TextView) findViewById(R.id.ticket_desc);

        costPriceView = (TextView) findViewById(R.id.ticket_cost_price);
        presentPriceView = (TextView) findViewById(R.id.ticket_present_price);
        tradeGoldView = (TextView) findViewById(R.id.ticket_trade_gold);
        payTypeView = (TextView) findViewById(R.id.ticket_pay_type);
        validityView = (TextView) findViewById(R.id.ticket_period_validity);
        bizNoView = (TextView) findViewById(R.id.ticket_biz_no);
        confirmButton = (Button) findViewById(R.id.ticket_confirm);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.container);
        stateView = new StateView(this, root);
        stateView.setState(StateView.ViewState.STATE_NULL);
    }



    private void bindTicket() {
        // Only the first of the coupon's images is shown; a null or empty array shows emptydate.
        if (getTicket().getCoupon_images() != null && getTicket().getCoupon_images().length != 0) {
            String imageUrl = ImageUrls.toAbsoluteUrl(getTicket().getCoupon_images()[0]);
            imageLoader.displayImage(imageUrl, ticketImage, imageOptions);
        } else {
            ticketImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
        }

        ticketName.setText(getTicket().getCoupon_name());
        ticketDesc.setText(getTicket().getCoupon_desc());
        // Prices arrive as strings and are formatted to two decimals before filling the
        // placeholders.
        costPriceView.setText(getString(R.string.placeholder_pric_1,formatPrice(getTicket().getCoupon_cost_price())));
        presentPriceView.setText(getString(R.string.placeholder_price_2, formatPrice(getTicket().getCoupon_trade_price())));
        tradeGoldView.setText(getTicket().getCoupon_trade_gold());
        payTypeView.setText(getPayTypeLabel(getTicket().getCoupon_pay_flag()));

        // Start and end times are in seconds. Multiplying by 1000L gives a long millisecond value,
        // so values above 2,147,483 seconds do not overflow int.
        long startTime = getTicket().getCoupon_start_time() * 1000L;
        long endTime = getTicket().getCoupon_end_time() * 1000L;

        String validity = getString(R.string.placeholder_validity_period2,
                dateFormat.format(new Date(startTime)),
                dateFormat.format(new Date(endTime)));
        validityView.setText(validity);

        bizNoView.setText(getTicket().getCoupon_biz_no());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 makes the dialog's confirm button send the use request.
                showConfirmDialog("使用确认", "确认使用此卡券吗?", 0);
            }
        });
    }

    /**
     * Builds a dialog with no title bar and cancel and confirm buttons. On confirm, type 0 sends
     * the use request, type 1 closes the activity and any other type only dismisses; the dialog is
     * always dismissed before the action runs.
     */
    private void showConfirmDialog(String title, String msg, final int type) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        TextView titleTextView = (TextView) dialog.findViewById(R.id.text_title);
        titleTextView.setText(title);
        TextView textView = (TextView) dialog
                .findViewById(R.id.text);
        textView.setText(msg);
        TextView leftText = (TextView) dialog.findViewById(R.id.button1);
        leftText.setText(getString(R.string.cancel));
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView rightText = (TextView) dialog.findViewById(R.id.button2);
        rightText.setText(getString(R.string.confirm));
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (type == 0) {
                    ticketManager.confirmTicketUse(
                            getTicket().getCoupon_biz_no(),
                            new WeakReference<HttpDataManager.HttpCallback>(UseTicketConfirmActivity.this)
                    );
                } else if (type == 1) {
                    finish();
                }
            }
        });

        dialog.show();
    }

    private String getPayTypeLabel(String payFlag) {
        // Resolves a string resource by name, for example pay flag "1" gives ticket_pay_type_1.
        // Each possible flag needs such a resource, because getIdentifier returns 0 for an unknown
        // name and getString(0) throws.
        String key = "ticket_pay_type_" + payFlag;
        int id = getResources().getIdentifier(key, "string", getPackageName());
        return getResources().getString(id);
    }

    @Override
    public void onStart(String tag) {
        // Loading state starts from this callback; onResult and onFailure both clear it.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean ok, String detail, Object result) {
        // Clears the overlay set in onStart before branching on the action.
        stateView.setState(StateView.ViewState.STATE_NULL);

        if (action.equalsIgnoreCase("ticket_scan_confirm")) {
            if (!ok) {
                showToast(TextUtils.isEmpty(detail) ? "获取代金券失败" : detail);
            } else {
                // A successful scan with no payload leaves the screen unbound.
                if (result == null) return;
                ConfirmCouponResponse resp = (ConfirmCouponResponse) result;
                // The ticket is saved in the persistence state before binding, so getTicket
                // returns it from then on.
                getConfirmState().ticket = resp.confirm_coupon;
                bindTicket();
            }
        } else if (action.equalsIgnoreCase("ticket_use_confirm")) {
            if (!ok) {
                showToast(TextUtils.isEmpty(detail) ? "代金券使用失败" : detail);
            } else {
                // Success opens a type 1 dialog, so confirming it closes this screen; cancelling
                // leaves it open.
                showConfirmDialog("提示", "兑换号为" + getTicket().getCoupon_biz_no() + "使用成功!",1);
            }
        }
    }

    @Override
    public void onFailure(String s, int code) {
        // Shows the action tag s after the server error text; the ticket and its bound views are
        // left as they were.
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", " + s);
    }

    /**
     * Returns "NULL" for null or empty input, otherwise parses the text as a double and keeps two
     * decimals, for example "12.5" gives "12.50" and "3" gives "3.00". The input must be numeric
     * text, or parseDouble throws.
     */
    private String formatPrice(String price) {
        if (TextUtils.isEmpty(price)) return "NULL";
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        return decimalFormat.format(Double.parseDouble(price));
    }
}
