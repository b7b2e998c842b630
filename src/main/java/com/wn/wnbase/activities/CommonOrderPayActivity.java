/*
 * Takes the user through paying one or more orders with gold coins, Alipay, WeChat Pay or
 * UnionPay. onCreate copies the launch extras into a PayParams object, and every later step reads
 * it through getPayParams. submitPay picks a CommonAccountManager request from the checked radio
 * button and pay_tag, and the reply comes back through this class's HttpCallback methods. For a
 * prepay reply, onResult hands off to a payment SDK: Alipay runs on a worker thread and posts to
 * MessageHandler, WeChat sets the static payReturning flag that onResume checks, and UnionPay
 * answers through onActivityResult. Success paths end in finishWithResult, and most failure paths
 * re-enable the submit and confirm buttons so the user can retry.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DigestUtil;
import com.wn.wnbase.util.RsaSigner;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import com.unionpay.UPPayAssistEx;
import merchant.comment.OrderPayment;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.prepay.AlipayResult;
import merchant.prepay.PrepayResponse;
import merchant.session.AppState;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonOrderPayActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    /**
     * Payment state returned by createPersistence and read back through getPayParams. pay_tag 0
     * pays every number in mTrade_no as a batch, and 2 selects the help-order flow with a balance
     * line and confirm button. Any other value pays only mTrade_no[0]. Amounts are kept as
     * strings, and pay_total_gold must parse as a double.
     */
    private static class PayParams extends BaseActivity.PersistenceState {
        private String pay_total_cash;
        private String pay_total_gold;
        private int is_delivery;
        private String[] mTrade_no;
        /**
         * Filled from out_trade_no in onResult and used later as the Alipay out_trade_no and the
         * UnionPay transaction number.
         */
        private String mPayTradeID;
        private int payment_flag;
        private int pay_tag;
        private long deadLine;
        /**
         * A value of 1 clears the title text after the views are bound.
         */
        private int fromFlag = 0;
        private String account_gold_total;
    }

    /**
     * Static, so it is shared by every instance. launchWxPay sets it just before leaving for
     * WeChat, and onResume reads it once and clears it.
     */
    public static boolean payReturning = false;
    private TextView orderPriceView;
    private TextView totalCashView;
    private TextView totalGoldView;
    private RadioGroup payTypeGroup;
    private Button submitButton;
    private TextView dateView;
    /**
     * Created at field initialisation on the activity's thread. The Alipay worker thread sends
     * messages to it and the countdown posts runnables to it.
     */
    private MessageHandler handler = new MessageHandler();
    /**
     * Created lazily by getPayReq. sendWxPay fills it and launchWxPay sends this same object, so
     * sendWxPay must run first.
     */
    private PayReq payReq;
    private IWXAPI wxApi;
    private CommonAccountManager payManager;
    private StateView stateView;
    private TextView titleView;
    private Button confirmButton;
    private RelativeLayout confirmLayout;
    private TextView tipsView;


    @Override
    protected PersistenceState createPersistence() {
        return new PayParams();
    }

    private PayParams getPayParams() {
        return (PayParams) getPersistence();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.common_order_pay);
        setTitle("");

        // Every payment request goes through this manager, and onStop cancels its pending
        // requests.
        payManager = new CommonAccountManager(getLifecycleTracker());
        wxApi = WXAPIFactory.createWXAPI(this, null);

        //接收跳转参数

        getPayParams().pay_tag = getIntent().getIntExtra("key_pay_tag",1);
        // With no extras, pay_tag and payment_flag default to 1 (single-order path). deadLine
        // defaults to 0, which makes the countdown report a timeout on its first tick.
        getPayParams().payment_flag = getIntent().getIntExtra("key_payment_flag", 1);
        getPayParams().is_delivery = getIntent().getIntExtra("key_is_delivery",0);
        // Single-order paths read element 0, so the array needs at least one entry before a
        // payment is submitted.
        getPayParams().mTrade_no = getIntent().getStringArrayExtra("key_trade_no");
        getPayParams().deadLine = getIntent().getLongExtra("key_deadline",0);
        getPayParams().pay_total_cash = getIntent().getStringExtra("key_total_cash");
        getPayParams().pay_total_gold = getIntent().getStringExtra("key_total_gold");
        getPayParams().fromFlag = getIntent().getIntExtra("key_business_from",0);

        // Only the pay_tag 2 layout shows this balance, and it stays null when the extra is
        // absent.
        if (getIntent().hasExtra("account_gold_total")){
            getPayParams().account_gold_total = getIntent().getStringExtra("account_gold_total");
        }

        // initViews must run before bindPayInfo, because bindPayInfo writes into the views it
        // finds.
        initViews();

        bindPayInfo();
        if (getPayParams().fromFlag == 1){
            if (titleView != null){
                titleView.setText("");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // True only after returning from WeChat. If the isNeedFinish preference is true it is
        // reset to false, so a later resume cannot finish again, and the activity closes with
        // success. Otherwise both buttons are re-enabled for another try.
        if (payReturning) {
            payReturning = false;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            if (pref.getBoolean("isNeedFinish", false)) {
                pref.edit().putBoolean("isNeedFinish", false).apply();
                finishWithResult();
            } else {
                submitButton.setEnabled(true);
                confirmButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onStop() {
        // Pending account requests are cancelled on every stop.
        if (payManager != null) {
            payManager.cancelAll();
        }
        super.onStop();
    }

    /**
     * Formats with one decimal place using a new formatter per call, e.g. 7 gives "7.0" and
     * 3.14159 gives "3.1".
     */
    private String formatPrice(double price) {
        NumberFormat priceFormat = new DecimalFormat("0.0");
        return priceFormat.format(price);
    }

    private void initViews() {

        stateView = new StateView(this, (RelativeLayout) this.findViewById(R.id.content_view));
        stateView.setState(StateView.ViewState.STATE_NULL);

        dateView = (TextView) this.findViewById(R.id.left_date);
        totalCashView = (TextView) this.findViewById(R.id.pay_total_cash);
        totalGoldView = (TextView) this.findViewById(R.id.pay_total_gold);
        orderPriceView = (TextView) this.findViewById(R.id.order_total_price);
        titleView = (TextView) this.findViewById(R.id.gouwutitle);
        payTypeGroup = (RadioGroup) this.findViewById(R.id.order_pay_type);
        // Switches the displayed price between the formatted gold amount and the raw cash string.
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.order_pay_type_coin) {
                    orderPriceView.setText("" + formatPrice(Double.parseDouble(getPayParams().pay_total_gold)) + "");
                } else {
                    orderPriceView.setText("" + getPayParams().pay_total_cash + "");
                }
            }
        });
        submitButton = (Button) this.findViewById(R.id.order_pay_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before sending to block a double submit. Failure paths in onResult,
                // onActivityResult and MessageHandler turn it back on.
                submitButton.setEnabled(false);
                submitPay();
            }
        });

        confirmLayout = (RelativeLayout) this.findViewById(R.id.layout_confirm_1);
        confirmButton = (Button) this.findViewById(R.id.confirm_pay);
        tipsView = (TextView) this.findViewById(R.id.tips);
    }

    /**
     * Coin payment has three routes chosen by pay_tag. Alipay, WeChat and UnionPay have two: batch
     * for pay_tag 0, otherwise the first trade number only. So pay_tag 2 uses the single-order
     * route for those three.
     */
    private void submitPay() {
        int checkedRadioId = payTypeGroup.getCheckedRadioButtonId();
        if (checkedRadioId == R.id.order_pay_type_coin) {
            //金币支付
            if (getPayParams().pay_tag == 0) {
                payManager.payOrdersWithGold(getPayParams().mTrade_no,new WeakReference<HttpDataManager.HttpCallback>(this));
            } else if (getPayParams().pay_tag == 2){
                payManager.payHelpOrder(getPayParams().mTrade_no[0],new WeakReference<HttpDataManager.HttpCallback>(this));
            }else{
                payManager.payOrderNow(getPayParams().mTrade_no[0],getPayParams().payment_flag,new WeakReference<HttpDataManager.HttpCallback>(this));
            }

        } else if (checkedRadioId == R.id.order_pay_type_alipay) {
            //订单支付alipay
            if (getPayParams().pay_tag == 0) {
                payManager.payAlipayBatch(getPayParams().mTrade_no, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
            else{
                payManager.payOrderAlipay(getPayParams().mTrade_no[0], new WeakReference<HttpDataManager.HttpCallback>(this));
            }

        } else if (checkedRadioId == R.id.order_pay_type_wx) {
            //订单支付wx
            if (getPayParams().pay_tag == 0) {
                payManager.payWechatBatch(getPayParams().mTrade_no, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
            else{
                payManager.payOrderWechat(getPayParams().mTrade_no[0], new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else if (checkedRadioId == R.id.order_pay_type_unionpay) {
            //订单支付unionpay
            if (getPayParams().pay_tag == 0) {
                payManager.payUnionPayBatch(getPayParams().mTrade_no, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
            else{
                payManager.payOrderUnionPay(getPayParams().mTrade_no[0], new WeakReference<HttpDataManager.HttpCallback>(this));
            }

        } else {
            // Either button may have started this call, so both are re-enabled before asking for a
            // choice.
            submitButton.setEnabled(true);
            confirmButton.setEnabled(true);
            showToast("请选择支付方式!");
        }
    }

    /**
     * Fills the amount labels and the tips line, then chooses between the balance display (pay_tag
     * 2) and the payment countdown.
     */
    private void bindPayInfo() {

        totalCashView.setText("" + getPayParams().pay_total_cash);
        totalGoldView.setText(formatPrice(Double.parseDouble(getPayParams().pay_total_gold)));
        String tips = getString(R.string.ph_complete_);
        SpannableStringBuilder ssb = new SpannableStringBuilder(tips);
        String icon = "icon";
        // Four placeholder characters are inserted at the start, and the ImageSpan over range 0..4
        // draws the drawable in their place.
        ssb.insert(0,icon);
        ImageSpan span = new ImageSpan(this,
                BitmapFactory.decodeResource(this.getResources(), R.drawable.help_baozhang));
        ssb.setSpan(span,0,icon.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipsView.setText(ssb);

        // This branch replaces the countdown line with the account balance and uses confirmButton
        // as the trigger instead of the confirm layout.
        if(getPayParams().pay_tag == 2 ){
            dateView.setBackgroundResource(R.color.common_bg);
            dateView.setTextColor(this.getResources().getColor(R.color.secondary_text));
            dateView.setText(Html.fromHtml("你当前的微币余额为: <font color=\"#ff0000\">"+getPayParams().account_gold_total+"</font> 微币"));
            confirmLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmButton.setEnabled(false);
                    submitPay();
                }
            });
        }else{
            startCountdown();
        }
    }

    /**
     * deadLine is in epoch seconds, hence the multiply by 1000 against the current time in
     * milliseconds. The first tick comes after one second. The runnable reposts itself every
     * second until the deadline has passed, then disables both buttons and stops.
     */
    private void startCountdown() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long ms = getPayParams().deadLine * 1000 - new Date().getTime();
                if (ms < 0) {
                    dateView.setText("支付已超时,请重新下单");
                    submitButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                    return;
                }
                // Example: 3,725,000 ms left gives h = 1, m = 2, s = 5. A part that is zero is
                // left out of the text.
                long h = ms / 3600000;
                long m = (ms / 60000) % 60;
                long s = (ms / 1000) % 60;
                StringBuilder timeout = new StringBuilder();
                timeout.append("支付剩余时间: ");
                if (h > 0) timeout.append(h).append("");
                if (m > 0) timeout.append(m).append("");
                if (s > 0) timeout.append(s).append("");
                dateView.setText(timeout.toString());
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    public void onStart(String tag) {
        // Shows loading for any request, and onResult and onFailure both reset it.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean isSuccess, String desc, Object result) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Only this action casts the result to OrderPayment on failure. An insufficient_balance
        // code opens the recharge dialog for shortage_amount, and other failures show desc or a
        // generic message.
        if (action.equalsIgnoreCase("account_order_pay_now")) {
            if (!isSuccess) {
                submitButton.setEnabled(true);
                confirmButton.setEnabled(true);
                OrderPayment payment = (OrderPayment) result;
                //账户余额不足，点击充值
                if (payment.getCode().equalsIgnoreCase("insufficient_balance")) {
                    showBalanceDialog(payment.shortage_amount);
                } else {
                    if (desc != null) {
                        showToast(desc);
                    } else {
                        showToast(getString(R.string.order_pay_failure));
                    }
                }
            } else {
                finishWithResult();
            }
        } else if (!isSuccess) {
            // Any other failed action re-enables the buttons and shows the server's description.
            submitButton.setEnabled(true);
            confirmButton.setEnabled(true);
            showToast(desc);
        } else {
            // Each prepay action stores out_trade_no in the AppState singleton and in PayParams
            // before starting its SDK. A successful action not named here does nothing further.
            if (action.equalsIgnoreCase("account_order_ali_pay")) {
                //订单支付Alipay
                PrepayResponse res = (PrepayResponse) result;
                AppState.getInstance().lastPayTradeID = res.out_trade_no;
                getPayParams().mPayTradeID = res.out_trade_no;
                startAlipay();
            }
            if(action.equalsIgnoreCase("account_order_wx_pay"))
            {
                //订单支付WX
                PrepayResponse res = (PrepayResponse)result;
                AppState.getInstance().lastPayTradeID = res.out_trade_no;
                getPayParams().mPayTradeID = res.out_trade_no;
                // This call fills payReq, which launchWxPay then sends, so the order of the two
                // calls matters.
                sendWxPay(res.prepay_id);
                launchWxPay();
            }
            if(action.equalsIgnoreCase("account_order_union_pay")){
                //订单支付unionpay
                PrepayResponse res =(PrepayResponse)result;
                AppState.getInstance().lastPayTradeID = res.out_trade_no;
                getPayParams().mPayTradeID = res.out_trade_no;
                startUnionPay();
            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Clears the loading state and shows a server error message with the action name appended.
        showToast(getString(R.string.server_error) + ", " + action);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the deposit screen with result code 100 retries the coin payment. pay_tag
        // 0 is retried as a batch, and every other value goes through payOrderNow.
        if (requestCode == REQ_DEPOSIT && resultCode == 100) {
            if (getPayParams().pay_tag == 0) {
                payManager.payOrdersWithGold(getPayParams().mTrade_no,new WeakReference<HttpDataManager.HttpCallback>(this));
            }
            else{
                payManager.payOrderNow(getPayParams().mTrade_no[0],getPayParams().payment_flag,new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
        // Reads a pay_result extra from any returning activity, as the UnionPay plugin supplies.
        // success finishes, while fail and cancel re-enable both buttons and show a toast.
        if (data != null) {
            String pay_result = data.getExtras().getString("pay_result");
            if (!TextUtils.isEmpty(pay_result)) {
                if (pay_result.equalsIgnoreCase("success")) {
                    finishWithResult();
                } else {
                    submitButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                    if (pay_result.equalsIgnoreCase("fail")) {
                        showToast("");
                    } else if (pay_result.equalsIgnoreCase("cancel")) {
                        showToast("用户取消了支付");
                    }
                }
            }
        }
    }

    /**
     * The shortage amount is passed through to openDepositActivity. The dialog's second button
     * sets DepositActivity.sRunning before opening the deposit screen, and the first button only
     * dismisses.
     */
    private void showBalanceDialog(int needPrice) {
        final int price = needPrice;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText("账户余额不足");
        TextView dialogText = (TextView) dialog.findViewById(R.id.text);
        dialogText.setText("账户余额不足,请点击充值进行充值.");

        TextView leftBtn = (TextView) dialog.findViewById(R.id.button1);
        leftBtn.setText(getString(R.string.cancel));
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView rightBtn = (TextView) dialog.findViewById(R.id.button2);
        rightBtn.setText("");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepositActivity.sRunning = true;
                openDepositActivity(price);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns RESULT_OK to the caller with key_operate set to 1 and the delivery flag from the
     * launch extras.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("key_operate", 1);
        result.putExtra("key_delivery", getPayParams().is_delivery);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Handles messages on the thread that created the handler. SDK_PAY_FLAG carries the raw string
     * returned by the Alipay PayTask.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    AlipayResult paymentResult = new AlipayResult((String) msg.obj);
                    String resultStatus = paymentResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        finishWithResult();
                    } else {
                        submitButton.setEnabled(true);
                        confirmButton.setEnabled(true);
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            showToast("支付结果确认中");
                        } else {
                            // 其他值判断为支付失败
                            showToast("");
                            // Closing without setResult leaves the caller with the default
                            // RESULT_CANCELED.
                            finish();
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // Shows whatever object the message carries, as text.
                    showToast("检查结果为：" + msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }


    //支付宝支付代码开始
    public void startAlipay() {
        // The trade id is passed as the subject, the body embeds mPayTradeID, and the price is the
        // cash total. Only the sign value is URL-encoded; the rest of the string goes out as
        // built.
        final String orderInfo = getOrderInfo(getPayTradeId(), "为订单编号为" + getPayParams().mPayTradeID + "", getPayParams().pay_total_cash);
        String sign = sign(orderInfo);
        try {
            /**
             * 仅需对sign 做URL编码
             */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Result has the shape orderInfo&sign="<encoded>"&sign_type="RSA". If encoding throws, the
        // raw signature is used.
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
        // PayTask.pay blocks until the SDK finishes, so it runs on its own thread and hands its
        // result string to the handler as an SDK_PAY_FLAG message.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(CommonOrderPayActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        // 在后台线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Builds key="value" pairs joined by '&'. out_trade_no comes from getPayTradeId rather than
     * from a parameter, so mPayTradeID must be set first. The exact string returned here is what
     * sign() signs, so the field order and quoting are part of the signed content.
     */
    public String getOrderInfo(String subject, String body, String price) {

        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

        orderInfo += "&out_trade_no=" + "\"" + getPayTradeId() + "\"";


        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + getNotifyUrl() + "\"";

        // 接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

        return orderInfo;
    }

    // 回调url
    public String getNotifyUrl() {
        return "http://pay.example/apiv1/pay/alipaynotifyforcash";
    }

    /**
     * get the out_trade_no for an order. 获取外部订单号
     */
    public String getPayTradeId() {
        // Null until onResult has stored a prepay response.
        return getPayParams().mPayTradeID;
    }

    /**
     * 使用RSA私钥对订单信息签名
     *
     * @param content 待签名订单信息
     */
    public String sign(String content) {
        // Signs with the Alipay RSA private key held by the AppState pay key object.
        return RsaSigner.sign(content, AppState.getInstance().getPayKey().getAlipay_rsa_private());
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    public String getSignType() {
        return "sign_type=\"RSA\"";
    }

    //微信支付代码开始

    private void sendWxPay(String prepayId) {
        // Fills the shared PayReq. appId and partnerId are chosen by test mode, the nonce is
        // random, and the timestamp is in seconds.
        PayReq req = getPayReq();

        if (WNBaseApplication.getInstance().isTestMode()) {
            req.appId = "";
            req.partnerId = "";
        }else {
            req.appId = "";
            req.partnerId = "";
        }
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = genNonceStr();
        req.timeStamp = String.valueOf(getTimestamp());

        //必须是增序排列
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        // signWxParams joins these in list order, so this insertion order is the signing order.
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        // The signature covers exactly the six fields just set, so changing any of them after this
        // line would not match the signature.
        req.sign = signWxParams(signParams);
        WNBaseLogger.error("orion", signParams.toString());
    }

    /**
     * On first use, creates the request object and registers the WeChat app id once.
     */
    private PayReq getPayReq(){
        if(payReq == null){
            payReq = new PayReq();
            if (WNBaseApplication.getInstance().isTestMode()) {
                wxApi.registerApp("");
            }else{
                wxApi.registerApp("");
            }
        }
        return payReq;
    }

    private String genNonceStr() {
        // Digest of a random integer from 0 to 9999, so there are at most 10,000 distinct nonces.
        return DigestUtil.digest(String.valueOf(new Random().nextInt(10000)).getBytes());
    }

    private long getTimestamp() {
        // Seconds since the epoch, as the timeStamp field carries.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Builds name=value& for each pair, appends key=<api key>, digests the bytes and upper-cases
     * the result. Example: appid=A&noncestr=N&package=P&partnerid=Q&prepayid=R&timestamp=T&key=K.
     */
    private String signWxParams(List<NameValuePair> signParams) {
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < signParams.size(); i++) {
            temp.append(signParams.get(i).getName());
            temp.append('=');
            temp.append(signParams.get(i).getValue());
            temp.append('&');
        }

        temp.append("key=").append(AppState.getInstance().getPayKey().getWx_pay_api_key());
        String sign = DigestUtil.digest(temp.toString().getBytes()).toUpperCase();
        WNBaseLogger.error("orion", sign);
        return sign;
    }

    /**
     * Registers the app again, then sets payReturning before sending, so the onResume that follows
     * the return from WeChat takes the payment-return branch.
     */
    private void launchWxPay() {
        if (WNBaseApplication.getInstance().isTestMode()) {
            wxApi.registerApp("");
        }else {
            wxApi.registerApp("");
        }
        payReturning = true;

        wxApi.sendReq(payReq);
    }

    //微信支付代码结束

    public void startUnionPay(){
        // The trade id is passed as the transaction number. When the payment does start, its
        // result comes back through onActivityResult as the pay_result extra.
        int ret = UPPayAssistEx.startPay(CommonOrderPayActivity.this, null, null, getPayTradeId(), "");
        if (ret == -1 || ret == 2){
            // 需要安装支付控件
            AlertDialog.Builder builder = new AlertDialog.Builder(CommonOrderPayActivity.this);
            builder.setTitle("");
            builder.setMessage("完成购买需要安装银联支付控件，是否安装？");

            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button installs the plugin, and the positive button only
                    // dismisses the dialog.
                    UPPayAssistEx.installUPPayPlugin(CommonOrderPayActivity.this);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }


}
