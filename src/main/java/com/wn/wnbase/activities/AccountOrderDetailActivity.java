/*
 * Shows one trade's detail screen: onCreate copies the launching intent's extras into an
 * OrderState, starts an optional pay countdown and asks CommonAccountManager for the order detail.
 * The manager reports back through the HttpCallback methods, where onStart marks the StateView as
 * loading and onResult or onFailure clears it. A successful detail result is stored in the state,
 * chooses which buttons show from test mode, the notification-list flag and the order type, and
 * then bindDetail fills the views and wires the click listeners. Button actions open a
 * confirmation dialog, send another request, and handle its answer in onResult by action name.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeDiffUtils;
import com.wn.wnbase.widgets.QRCodeEncodeView;

import java.lang.ref.WeakReference;
import java.util.Date;

import merchant.comment.OrderPayment;
import merchant.comment.TradeDetail;
import merchant.comment.TradeDetailResponse;
import merchant.comment.TradePayFlagResponse;
import merchant.comment.TradeRecord;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;

/**
 * The activity is its own HttpCallback and passes itself wrapped in a WeakReference with every
 * request. So the manager's reference alone does not keep a finished screen alive.
 */
public class AccountOrderDetailActivity extends BaseActivity implements
        HttpDataManager.HttpCallback {

    /**
     * The handler is static, so every instance of this screen shares it. Each instance posts and
     * removes only its own countdownTask.
     */
    private static Handler uiHandler = new Handler();

    /**
     * StateView wraps the root layout. Its loading state is the guard that requestDetail checks
     * before sending another detail query.
     */
    protected StateView stateLayout;
    private TextView itemNameView;
    private TextView itemDescView;
    private TextView addressView;
    private TextView phoneView;
    private TextView codeView;
    private Button purchaseButton;
    private Button commentButton;
    private TextView timeView;
    private TextView leftPayTimeView;
    private QRCodeEncodeView qrCodeView;
    private TextView scanCodeView;
    private LinearLayout merchantPane;
    private Button moneyButton;
    private Button cancelButton;
    private Button confirmCollectButton;
    private Button feedbackButton;
    private Button chatToCustomerButton;
    private Button chatButton;
    private Button phoneButton;
    private LinearLayout customerLayout;
    private LinearLayout customerInfoLayout;
    private TextView deliveryTypeView;
    private TextView customerNameView;
    private TextView customerPhoneView;
    private TextView customerAddressView;

    /**
     * It is built with the activity's lifecycle tracker, and onStop calls cancelAll on it for any
     * request still pending.
     */
    private CommonAccountManager orderManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read only on first creation. On recreation the fields already held in the
        // persistence state are kept and the intent is not parsed again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // trade_no and order_type are both required. Without either one the screen closes
            // before any layout is set, so none of the view fields are bound.
            if (intent == null || !intent.hasExtra("trade_no") || !intent.hasExtra("order_type")) {
                finish();
                return;
            }
            getState().tradeNo = intent.getStringExtra("trade_no");
            // order_type arrives as a string and Integer.valueOf parses it, so it must be a
            // decimal integer such as "2". The code uses values 1 to 4 to choose buttons in
            // onResult.
            getState().orderType = Integer.valueOf(intent.getStringExtra("order_type"));

            if (intent.hasExtra("order"))
                getState().orderRecord = (TradeRecord) intent.getSerializableExtra("order");
            if (intent.hasExtra("biz_flag"))
                getState().merchant_BizFlag = intent.getStringExtra("biz_flag");
            if (intent.hasExtra("from_flag"))
                getState().merchant_fromFlag = intent.getStringExtra("from_flag");
            if (intent.hasExtra("notification_id"))
                getState().notificationID = intent.getStringExtra("notification_id");
            if (intent.hasExtra("trade_biz_no"))
                getState().tradeBizNo = intent.getStringExtra("trade_biz_no");
            if (intent.hasExtra("from_notification_list"))
                getState().fromNotificationList = intent.getStringExtra("from_notification_list");
            if (intent.hasExtra("customer_account_id"))
                getState().customerAccountID = intent.getStringExtra("customer_account_id");
            if (intent.hasExtra("trade_comm_id"))
                getState().tradeCommID = intent.getStringExtra("trade_comm_id");
            // 剩余支付时间
            if (intent.hasExtra("left_pay_time"))
                getState().leftPayTime = intent.getStringExtra("left_pay_time");
            // 聊天对象的显示名
            if (intent.hasExtra("chat_target"))
                getState().chatTargetUserName = intent.getStringExtra("chat_target");
        }

        // Views are bound right after the content view is set, because bindViews also reads
        // leftPayTime from the state, which was filled just above.
        setContentView(R.layout.activity_account_order_detail);
        bindViews();
        // These three stay hidden until the detail result decides the layout. INVISIBLE, unlike
        // GONE, keeps their space so the screen does not shift when they appear.
        qrCodeView.setVisibility(View.INVISIBLE);
        purchaseButton.setVisibility(View.INVISIBLE);
        scanCodeView.setVisibility(View.INVISIBLE);

        setupActionBar();
        setTitle(R.string.common_order_detail);
        orderManager = new CommonAccountManager(getLifecycleTracker());

        // The StateView must exist before requestDetail runs, because that method reads its
        // current state.
        stateLayout = new StateView(this, (LinearLayout) findViewById(R.id.root_view));
        // The detail is requested on every creation, so a recreated screen binds its views again.
        requestDetail();
        // The countdown runs only when the intent supplied a left_pay_time.
        if (getState().leftPayTime != null)
            startCountdown();
    }

    /**
     * Posting without a delay makes the first tick run on the next handler pass. After that, the
     * task reposts itself once per second.
     */
    private void startCountdown() {
        uiHandler.post(countdownTask);
    }

    /**
     * The task works out the time left on each tick from the current clock and the stored
     * deadline. Because it keeps no running counter, a delayed tick still shows the correct time.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            long now = DateTimeUtils.toMillis(new Date());
            // leftPayTime is read as a count of seconds and multiplied by 1000 to match the
            // millisecond value of now. For example, "90" becomes 90000. A value that is not
            // numeric makes Long.valueOf throw.
            long deadline = Long.valueOf(getState().leftPayTime) * 1000;
            // Once the deadline has passed, the timeout text replaces the countdown and the
            // purchase button is disabled. The task still reposts every second, so the same text
            // and state are applied again on each tick.
            if (now >= deadline) {
                leftPayTimeView.setText(getString(R.string.findout_seckill_pay_timeout));
                purchaseButton.setEnabled(false);
            } else {
                showCountdown(leftPayTimeView, TimeDiffUtils.getTimeDiff(now, deadline));
            }
            // This reposts unconditionally, whichever branch ran. The chain ends only through
            // removeCallbacks in onDestroy.
            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Callbacks are removed before the superclass teardown, so no tick runs against a destroyed
     * screen.
     */
    @Override
    public void onDestroy() {
        if (uiHandler != null)
            uiHandler.removeCallbacks(countdownTask);
        super.onDestroy();
    }

    /**
     * times is read by index: [1] hours, [2] minutes, [3] seconds. Index 0 is not used here. Each
     * value below 10 gets a leading zero and is wrapped in red color markup by
     * StringUtils.colorText.
     */
    public void showCountdown(TextView view, int[] times) {
        int seconds = times[3];
        int minutes = times[2];
        int hours = times[1];
        String text;
        // With hours above zero, the three-part format is used, so {x,1,2,5} renders as 01, 02,
        // 05. With zero hours only minutes and seconds are shown, so {x,0,4,9} renders as 04, 09.
        if (hours > 0) {
            text = getString(R.string.findout_seckill_pay_left,
                    StringUtils.colorText(hours < 10 ? "0" + hours : hours, "#e65757"),
                    StringUtils.colorText(minutes < 10 ? "0" + minutes : minutes, "#e65757"),
                    StringUtils.colorText(seconds < 10 ? "0" + seconds : seconds, "#e65757"));
        } else {
            text = getString(R.string.findout_seckill_pay_left_time,
                    StringUtils.colorText(
                            minutes < 10 ? "0" + minutes : minutes, "#e65757"),
                    StringUtils.colorText(seconds < 10 ? "0" + seconds : seconds, "#e65757"));
        }
        // Html.fromHtml turns the color markup added by colorText into styled text before it is
        // set.
        view.setText(Html.fromHtml(text));
    }

    /**
     * The cast holds only while the persistence object is an OrderState, which createPersistence
     * supplies below. Changing one of these requires changing the other.
     */
    public OrderState getState() {
        return (OrderState) getPersistence();
    }

    /**
     * This holds everything the screen needs across recreation: the intent extras, the parsed
     * order type, and the detail once it arrives.
     */
    protected static class OrderState extends PersistenceState {
        private String tradeNo;
        private String fromNotificationList;
        private String merchant_fromFlag;
        private String merchant_BizFlag;
        private String tradeBizNo;
        private String notificationID;
        private String customerAccountID;
        private String tradeCommID;
        private String isDeliveryAddress;
        /**
         * This is an absolute deadline in seconds, compared against the current time by
         * countdownTask. When it is null, no countdown starts and the pay-time view stays in its
         * layout default.
         */
        private String leftPayTime;
        private String chatTargetUserName;
        private TradeRecord orderRecord;
        /**
         * 1 and 2 show chat and phone buttons, 3 shows the confirm-collect button, and 4 shows the
         * feedback button. In test mode, 3 shows the comment button instead of the purchase
         * button.
         */
        private int orderType;
        /**
         * This is null until a successful account_order_detail result stores it. onRestart uses
         * the null check to decide whether to query again. bindDetail, the dialogs and the phone
         * listener read it without checking.
         */
        protected TradeDetail orderDetial;
    }

    @Override
    protected PersistenceState createPersistence() {
        return new OrderState();
    }

    /**
     * The view fields are only bound here, so this must run after setContentView and before
     * anything touches them.
     */
    private void bindViews() {
        itemNameView = (TextView) findViewById(R.id.second_kill_trading_item_name);
        itemDescView = (TextView) findViewById(R.id.second_kill_trading_item_desc);
        addressView = (TextView) findViewById(R.id.second_kill_trading_shopper_address);
        phoneView = (TextView) findViewById(R.id.second_kill_trading_shopper_phone);
        purchaseButton = (Button) findViewById(R.id.second_kill_item_detail_purchase_button);
        commentButton = (Button) findViewById(R.id.second_kill_item_detail_comment_button);
        timeView = (TextView) findViewById(R.id.second_kill_trading_time);
        codeView = (TextView) findViewById(R.id.second_kill_trading_code);
        qrCodeView = (QRCodeEncodeView) findViewById(R.id.qr_code_encoder);
        scanCodeView = (TextView) findViewById(R.id.second_kill_trading_scancode);
        merchantPane = (LinearLayout) findViewById(R.id.pane_merchant);
        cancelButton = (Button) findViewById(R.id.second_kill_item_detail_cancel_button);
        moneyButton = (Button) findViewById(R.id.second_kill_item_detail_money_button);
        chatToCustomerButton = (Button) findViewById(R.id.second_kill_item_detail_chat_to_customer);
        feedbackButton = (Button) findViewById(R.id.second_kill_item_detail_look_feedback);
        confirmCollectButton = (Button) findViewById(R.id.second_kill_item_detail_confirm_collect);
        chatButton = (Button) findViewById(R.id.chat);
        phoneButton = (Button) findViewById(R.id.phone);
        leftPayTimeView = (TextView) findViewById(R.id.tv_left_pay_time);
        // This field is made visible only when a deadline was passed in, matching the condition
        // used to start the countdown.
        if (getState().leftPayTime != null) {
            leftPayTimeView.setVisibility(View.VISIBLE);
        }
        customerLayout = (LinearLayout) findViewById(R.id.layout_customer);
        customerInfoLayout = (LinearLayout) findViewById(R.id.customer_info);
        deliveryTypeView = (TextView) findViewById(R.id.delivery_type);
        customerNameView = (TextView) findViewById(R.id.customer_name);
        customerPhoneView = (TextView) findViewById(R.id.customer_tell);
        customerAddressView = (TextView) findViewById(R.id.customer_addr);
    }

    /**
     * This is called from onResult only after orderDetial is stored, because the delivery block
     * and several listeners read getState().orderDetial rather than the parameter.
     */
    private void bindDetail(TradeDetail detail) {
        itemNameView.setText(detail.getTrade_comm_name());
        itemDescView.setText(detail.getTrade_comm_desc());
        addressView.setText(getString(R.string.findout_seckill_order_shopper_address, detail.getTrade_entity_address()));
        phoneView.setText(getString(R.string.findout_seckill_order_shopper_phone, detail.getTrade_entity_cellphone()));
        codeView.setText(detail.getTrade_biz_no());
        // The purchase date is in seconds and is scaled to milliseconds. It is formatted in UTC on
        // both sides, so the shown time is UTC, not the device zone.
        timeView.setText(TimeDiffUtils.formatTime(1000L * Long.valueOf(detail.getTrade_purchase_date()), "UTC", "UTC", "yyyy-MM-dd HH:mm"));
        // Coupon orders lose the purchase button unless the order type is 1. This runs after the
        // visibility choices in onResult, so it overrides them.
        if (getState().orderRecord != null && "coupon".equals(getState().orderRecord.getTrade_note_type()) && getState().orderType != 1)
            purchaseButton.setVisibility(View.GONE);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 1, this hands the stored TradeRecord to CommonTradeActivity with invoke
                // source 1004 and its payment deadline, then closes this screen. It needs
                // orderRecord from the intent, since it is read without a null check.
                if (getState().orderType == 1) {
                    TradeRecord order = getState().orderRecord;
                    Intent intent = new Intent(AccountOrderDetailActivity.this, CommonTradeActivity.class);
                    intent.putExtra("trade_no", order.getTrade_no());
                    intent.putExtra("object", order);
                    intent.putExtra("invoke_source", 1004);
                    // The payment deadline is a string on the record and is parsed with
                    // Long.valueOf, so it must be numeric.
                    intent.putExtra("trade_end", Long.valueOf(order.getPayment_deadline()));
                    startActivity(intent);
                    finish();
                } else if (getState().orderType == 2) {
                    // For type 2, the confirm dialog runs action 101, which sends receiveMyGoods
                    // with the detail's biz number. Other types do nothing on click.
                    showActionDialog(101, getState().orderDetial.getTrade_biz_no());
                }
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountOrderDetailActivity.this, SeckillCommentCreateActivity.class);
                intent.putExtra("trade_no", getState().tradeNo);
                startActivity(intent);
            }
        });
        // Money collection always asks for confirmation first. The request itself is sent from
        // showConfirmDialog.
        moneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showConfirmDialog();
            }

        });
        // Cancel only closes the screen. It sends no request.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmCollectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a non-blank notification ID is present, action 102 runs with no arguments, so
                // the dialog takes its notification branch. Otherwise only a from-flag of "0"
                // starts a request, and any other combination does nothing.
                if (getState().notificationID != null && !getState().notificationID.trim().equals("")) {
                    showActionDialog(102);
                } else {
                    if (getState().merchant_fromFlag != null && getState().merchant_fromFlag.equals("0")) {
                        showActionDialog(102, getState().merchant_fromFlag);
                    }
                }
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountOrderDetailActivity.this, TicketCommentsActivity.class);
                // The entity ID is concatenated with an empty string to turn the number from
                // AppState into a string extra.
                String entityId = (AppState.getInstance().getEntity().getEntity_id()) + "";
                String couponId = getState().tradeCommID;
                intent.putExtra("entity_id", entityId);
                intent.putExtra("coupon_id", couponId);
                startActivity(intent);
            }
        });
        // 联系对方
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int localAccountID = AppState.getInstance().getEntity().getEntity_account_id();
                // customerAccountID must be a decimal integer string. Integer.parseInt throws on
                // null or any other text.
                int remoteAccountId = Integer.parseInt(getState().customerAccountID);
                String remoteName = getState().chatTargetUserName != null ? getState().chatTargetUserName : "";
                // Auto-connect is enabled for this local and remote account pair before the chat
                // screen opens. Entity ID 0 is passed both here and in the intent.
                XMPPChatManager.getInstance().enableAutoConnect(localAccountID, remoteAccountId, 0);
                Intent intent = new Intent(AccountOrderDetailActivity.this,
                        ChattingActivity.class);
                intent.putExtra("local_account_id", localAccountID);
                intent.putExtra("remote_account_id", remoteAccountId);
                intent.putExtra("entity_id", 0);
                intent.putExtra("remote_name", remoteName);
                startActivity(intent);
            }
        });

        // 显示客户配送信息
        if (!WNBaseApplication.getInstance().isTestMode() && !"2".equals(getState().merchant_BizFlag)) {
            // This block runs only outside test mode and when the biz flag is not "2". A
            // has_shipping value of 1 shows the consignee's name, contact and full address; any
            // other value hides that block.
            customerLayout.setVisibility(View.VISIBLE);

            // 判断是否送货上门
            if (getState().orderDetial.getTrade_delivery_addr().getHas_shipping() == 1) {
                deliveryTypeView.setText("送货上门");
                customerInfoLayout.setVisibility(View.VISIBLE);
                customerNameView.setText(getState().orderDetial.getTrade_delivery_addr().getDelivery_consignee());
                customerPhoneView.setText(getState().orderDetial.getTrade_delivery_addr().getDelivery_contact());
                customerAddressView.setText(getState().orderDetial.getTrade_delivery_addr().getDelivery_full_addr());
            } else {
                deliveryTypeView.setText("客户自提");
                customerInfoLayout.setVisibility(View.GONE);
            }
        } else {
            customerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This is called from onCreate and onRestart. The query always carries the trade number and
     * biz flag taken from the intent.
     */
    private void requestDetail() {
        // This skips a new query while one is still loading. The loading state is set in
        // onStart.
        if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
            orderManager.queryOrderDetail(getState().tradeNo, getState().merchant_BizFlag, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Each request the manager starts switches the StateView to loading. This is the state that
     * makes requestDetail skip a duplicate query.
     */
    @Override
    public void onStart(String actionName) {
        stateLayout.setState(StateView.ViewState.STATE_LOADING);
    }

    /**
     * The results of all four requests arrive here and are told apart by action name, ignoring
     * case. The loading state is cleared first, whatever the outcome, so later requests are not
     * blocked.
     */
    @Override
    public void onResult(String actionName, Boolean result, String msg, Object data) {
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        if (actionName.equalsIgnoreCase("account_order_detail")) {
            if (!result) {
                if (msg != null)
                    showToast(msg);
                else
                    showToast(getString(R.string.order_detail_failure));
            } else {
                // The detail must be stored before the visibility logic and bindDetail below,
                // because both read it from the state.
                getState().orderDetial = ((TradeDetailResponse) data).getTradeDetial();
                if (getState().orderType == 1) {
                    purchaseButton.setText(
                            R.string.findout_seckill_item_pay_confirem);
                }
                // In test mode the chat and phone buttons are hidden, and only the purchase or
                // comment button is chosen by order type. A biz flag of "2" then hides comment as
                // well.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    chatButton.setVisibility(View.GONE);
                    phoneButton.setVisibility(View.GONE);
                    if (getState().orderType != 3) {
                        commentButton.setVisibility(View.GONE);
                        purchaseButton.setVisibility(View.VISIBLE);
                    } else {
                        purchaseButton.setVisibility(View.GONE);
                        commentButton.setVisibility(View.VISIBLE);
                    }
                    if ("2".equals(getState().merchant_BizFlag))
                        commentButton.setVisibility(View.GONE);
                    // A non-coupon type 2 order shows a QR code. For trade number 123, the encoded
                    // text is {"function":"payImmediately","trade_no":123}, with the number
                    // written unquoted.
                    if (getState().orderType == 2 && (getState().orderRecord == null || !getState().orderRecord.getTrade_note_type().equals("coupon"))) {
                        qrCodeView.setVisibility(View.VISIBLE);
                        scanCodeView.setVisibility(View.VISIBLE);
                        String text = "{\"function\":\"payImmediately\"" + ",\"trade_no\":" + getState().orderDetial.getTrade_no() + "}";
                        qrCodeView.encodeText(this, text);
                    }
                } else {
                    // A screen opened from the notification list shows the merchant pane and skips
                    // the per-type switch entirely.
                    if (getState().fromNotificationList != null && getState().fromNotificationList.equals("yes")) {
                        purchaseButton.setVisibility(View.GONE);
                        qrCodeView.setVisibility(View.INVISIBLE);
                        scanCodeView.setVisibility(View.INVISIBLE);
                        merchantPane.setVisibility(View.VISIBLE);
                    } else {
                        // Types 1 and 2 get the same treatment: chat and phone visible, plus the
                        // phone listener. Types 3 and 4 hide chat and phone and show the
                        // confirm-collect or feedback button. Any other type leaves the layout
                        // defaults.
                        switch (getState().orderType) {
                            case 1:
                                purchaseButton.setVisibility(View.GONE);
                                chatToCustomerButton.setVisibility(View.GONE);
                                chatButton.setVisibility(View.VISIBLE);
                                phoneButton.setVisibility(View.VISIBLE);
                                setupPhoneCall();
                                break;
                            case 2:
                                purchaseButton.setVisibility(View.GONE);
                                chatToCustomerButton.setVisibility(View.GONE);
                                chatButton.setVisibility(View.VISIBLE);
                                phoneButton.setVisibility(View.VISIBLE);
                                setupPhoneCall();
                                break;
                            case 3:
                                purchaseButton.setVisibility(View.GONE);
                                confirmCollectButton.setVisibility(View.VISIBLE);
                                chatButton.setVisibility(View.GONE);
                                phoneButton.setVisibility(View.GONE);
                                break;
                            case 4:
                                purchaseButton.setVisibility(View.GONE);
                                feedbackButton.setVisibility(View.VISIBLE);
                                chatButton.setVisibility(View.GONE);
                                phoneButton.setVisibility(View.GONE);
                            default:
                                break;
                        }
                    }
                }
                // bindDetail runs after the visibility choices, so its coupon check on the
                // purchase button gets the final say.
                bindDetail(getState().orderDetial);
                // The options menu is rebuilt once the detail is present, so any menu state that
                // depends on it is refreshed.
                invalidateOptionsMenu();
            }
        } else if (actionName.equalsIgnoreCase("receive_my_goods")) {
            if (!result) {
                if (msg != null)
                    showToast(msg);
                else
                    showToast(getString(R.string.confirm_receive_goods_failure));
            } else {
                showReceiveGoodsDialog();
            }
        } else if (actionName.equalsIgnoreCase("account_order_pay_now")) {
            if (!result) {
                // On a failed payment, data is cast to OrderPayment and its code is read without a
                // null check. A code of insufficient_balance opens the deposit prompt with the
                // shortage amount, and other codes show a toast.
                OrderPayment payment = (OrderPayment) data;
                if (payment.getCode().equalsIgnoreCase("insufficient_balance")) {
                    showDepositDialog(payment.shortage_amount);
                } else {
                    if (msg != null)
                        showToast(msg);
                    else
                        showToast(getString(R.string.order_pay_failure));
                }
            } else {
                showPaySuccessDialog();
            }
        } else if (actionName.equalsIgnoreCase("receive_my_money")) {
            if (!result) {
                if (msg != null)
                    showToast(msg);
                else
                    showToast(getString(R.string.confirm_receive_money_failure));
            } else {
                // trade_pay_flag decides which history screen the success dialog's second button
                // opens: "1" opens cash history, anything else opens pay history.
                showReceiveMoneyDialog(((TradePayFlagResponse) data).trade_pay_flag);
            }
        }
    }

    /**
     * This is installed only for types 1 and 2 outside test mode. The number is read from the
     * delivery address at click time, and an empty one gives a toast instead of a dial.
     */
    public void setupPhoneCall() {
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = getState().orderDetial.getTrade_delivery_addr().getDelivery_contact();
                if (TextUtils.isEmpty(phone))
                    showToast(getString(R.string.invalid_phone_num));
                else
                    PhoneUtils.dial(AccountOrderDetailActivity.this, phone);
            }
        });
    }

    /**
     * 弹出确认收款的Dialog
     */
    private void showConfirmDialog() {
        // This asks before sending receiveMyMoney with the notification ID, the detail's biz
        // number and both merchant flags.
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        // The no-title feature must be requested before setContentView, because Android rejects
        // window features once content has been added. The same order is repeated in every dialog
        // below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("是否执行该动作");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("确定");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the request is sent, and the answer comes back
                // through onResult under receive_my_money.
                orderManager.receiveMyMoney(getState().notificationID, getState().orderDetial.getTrade_biz_no(), getState().merchant_fromFlag, getState().merchant_BizFlag, new WeakReference<HttpDataManager.HttpCallback>(AccountOrderDetailActivity.this));
            }
        });

        dialog.show();
    }

    /**
     * 弹出选择动作Dialog
     */
    private void showActionDialog(final int action, final String... args) {
        // action picks the request and args carries its parameters. Action 100 and action 101 each
        // read args[0], so they need at least one argument.
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("是否执行该动作");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("确定");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (action) {
                    case 100:
                        orderManager.payOrderNow(args[0], 1, new WeakReference<HttpDataManager.HttpCallback>(AccountOrderDetailActivity.this));
                        break;
                    case 101:
                        orderManager.receiveMyGoods(args[0], new WeakReference<HttpDataManager.HttpCallback>(AccountOrderDetailActivity.this));
                        break;
                    case 102:
                        // With a first argument of "0", this sends notification ID "0", the
                        // detail's biz number and both flags. Otherwise it sends the stored
                        // notification ID, the intent's trade_biz_no, and fixed flags "1" and "0".
                        if (args != null && args.length > 0 && args[0].equals("0")) {
                            orderManager.receiveMyMoney("0", getState().orderDetial.getTrade_biz_no(), getState().merchant_fromFlag, getState().merchant_BizFlag, new WeakReference<HttpDataManager.HttpCallback>(AccountOrderDetailActivity.this));
                        } else {
                            orderManager.receiveMyMoney(getState().notificationID, getState().tradeBizNo, String.valueOf(1), String.valueOf(0), new WeakReference<HttpDataManager.HttpCallback>(AccountOrderDetailActivity.this));
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.show();
    }

    /**
     * 弹出充值Dialog
     */
    private void showDepositDialog(final int amount) {
        // amount is the shortage reported by the failed payment and is forwarded unchanged to
        // openDepositActivity.
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("账户余额不足");
        TextView text_view = (TextView) dialog.findViewById(R.id.text);
        text_view.setText("账户余额不足,请点击充值进行充值.");
        TextView btn1 = (TextView) dialog.findViewById(R.id.button1);
        btn1.setText(getString(R.string.cancel));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView btn2 = (TextView) dialog.findViewById(R.id.button2);
        btn2.setText("充值");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static running flag on DepositActivity is set before that screen is opened.
                DepositActivity.sRunning = true;
                openDepositActivity(amount);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 弹出支付提示的Dialog
     */
    private void showPaySuccessDialog() {
        // This dialog shows only its second button, since the first is hidden. That button marks
        // the customer order list for refresh on tab 1 through its static fields, then closes this
        // screen.
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("支付成功");
        TextView text_view = (TextView) dialog.findViewById(R.id.text);
        text_view.setText("您已成功完成支付,确认收货请到我的订单.");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button1.setVisibility(View.GONE);
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("我的订单");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AccountOrderCustomerRecordActivity.needsRefresh = true;
                AccountOrderCustomerRecordActivity.pendingTab = 1;
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 弹出收款成功的Dialog
     */
    private void showReceiveMoneyDialog(final String payment_channel) {
        // payment_channel is the trade_pay_flag from the receive_my_money result.
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("收款成功");
        TextView text_view = (TextView) dialog.findViewById(R.id.text);
        text_view.setText("您已成功完成收款,如需查询余额请到我的账户.");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // RESULT_OK is set before each finish on this path, so a caller waiting for a
                // result sees the collection as done.
                setResult(RESULT_OK);
                // 如果是通知列表界面进入的详情页，则直接关闭
                if (getState().fromNotificationList != null
                        && getState().fromNotificationList.equals("yes")) {
                    finish();
                } else if (getState().merchant_fromFlag != null
                        && getState().merchant_fromFlag.equals("0")) {
                    finish();
                } else {
                    // The merchant order list is marked for refresh on tab 3 only when the screen
                    // came neither from the notification list nor with a from-flag of "0".
                    AccountOrderMerchantRecordActivity.needsRefresh = true;
                    AccountOrderMerchantRecordActivity.pendingTab = 3;
                    finish();
                }
            }
        });
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("我的账户");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 如果是通知列表界面进入的详情页，则关闭通知列表页
                if (getState().fromNotificationList != null
                        && getState().fromNotificationList.equals("yes")) {
                    // When opened from the notification list, the second button also closes that
                    // list through its static currentActivity, if one is set.
                    if (AccountNotificationsActivity.currentActivity != null)
                        AccountNotificationsActivity.currentActivity.finish();
                }
                if (!TextUtils.isEmpty(payment_channel) && payment_channel.equals("1")) {
                    Intent intent = new Intent(AccountOrderDetailActivity.this, AccountCashHistoryActivity.class);
                    startActivity(intent);
                } else {
                    // 跳转至历史纪录
                    String account_id = AppState.getInstance()
                            .getAccountInfo().getAccountId();
                    Intent intent = new Intent(
                            AccountOrderDetailActivity.this,
                            AccountPayHistoryAcitivty.class);
                    intent.putExtra("account_id", account_id);
                    startActivity(intent);
                }
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 弹出收货成功的Dialog
     */
    private void showReceiveGoodsDialog() {
        // After goods are received, only the confirm button is shown. It marks the customer order
        // list for refresh on tab 2 and closes this screen.
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("收货成功");
        TextView text_view = (TextView) dialog.findViewById(R.id.text);
        text_view.setText("您已成功收货,货款将被转给商家.");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setVisibility(View.GONE);
        button1.setText("取消");
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("确认");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AccountOrderCustomerRecordActivity.needsRefresh = true;
                AccountOrderCustomerRecordActivity.pendingTab = 2;
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Transport failures arrive here instead of onResult. The loading state is cleared so that
     * requestDetail can query again, and the code is shown in the toast.
     */
    @Override
    public void onFailure(String actionName, int code) {
        Log.d("AccountOrderDetailActivity", "didFailRequest " + actionName + " code = " + code);
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    public void onStop() {
        // Requests are cancelled whenever the screen stops, and onRestart requests the detail
        // again if it has not arrived.
        if (orderManager != null)
            orderManager.cancelAll();
        // The state is reset because cancelled requests never reach onResult. Otherwise the
        // StateView would stay in loading and requestDetail would skip its query after a restart.
        if (stateLayout != null)
            stateLayout.setState(StateView.ViewState.STATE_NULL);
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Only a missing detail triggers a new query. Once a detail has been stored, returning to
        // the screen does not refresh it.
        if (getState().orderDetial == null)
            requestDetail();
    }
}
