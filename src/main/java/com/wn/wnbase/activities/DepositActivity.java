/*
 * Top-up screen that lets the user pick one of five fixed amounts or type a custom one in a grid,
 * choose a payment channel and confirm it in a dialog, after which UserAccountManager asks the
 * server for a prepay order. The server answer arrives in onResult, which records the trade id and
 * then hands off to the WeChat SDK, the Alipay PayTask or the UnionPay plugin. The selected index,
 * the custom amount and the trade id live in the persisted DepositState, so they survive
 * recreation. Alipay runs on a worker thread and posts its result to mHandler, while UnionPay
 * reports through onActivityResult. A payment that succeeds on either path sets result code 100
 * and finishes, and onResume does the same when a shared-preferences flag asks for it.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DigestUtil;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.RsaSigner;
import com.wn.wnbase.util.ViewBackgroundUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import merchant.common.StateView;
import merchant.prepay.AlipayResult;
import merchant.prepay.PrepayResponse;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.task.TaskController;
import com.unionpay.UPPayAssistEx;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DepositActivity extends BaseActivity implements HttpDataManager.HttpCallback{

    public static boolean sRunning = false;

    private static String TAG = "DepositActivity";

    private GridView mGridView;
    private List<String> mAmounts;
    private RelativeLayout mAlipayView;
    private RelativeLayout mWeixinView;
    private RelativeLayout mUnionPayView;
    private AmountAdapter mAdapter;
    private EditText mAmountInput;
    private StateView mStateView;
    private PayReq mPayReq;
    private StringBuffer mSignInfo;
    private UserAccountManager mAccountManager;
    private AlertDialog mInputDialog;

    /**
     * Receives messages from the worker threads started in startAlipay (what 1, raw Alipay result
     * string) and check (what 2, a Boolean). It is built without an explicit Looper during
     * construction on the main thread, so the toasts and finish calls below run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    AlipayResult alipayResult = new AlipayResult((String) msg.obj);
                    alipayResult.parse();
                    String resultStatus = alipayResult.getResultStatus();
                    // “9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(DepositActivity.this, "",Toast.LENGTH_SHORT).show();
                        // Result code 100 tells the caller a payment completed; the same code is
                        // used by onResume and the UnionPay success path, while back and home
                        // navigation return RESULT_OK instead.
                        setResult(100);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // “8000”代表支付结果还在等待确认
                        Toast.makeText(DepositActivity.this, "充值结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值判断为支付失败
                        Toast.makeText(DepositActivity.this, "",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2: {
                    Toast.makeText(DepositActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Built at field initialisation with this activity as context; it is registered with an app id
     * lazily in getPayReq and again in sendWxRequest before each send.
     */
    final IWXAPI mWxApi = WXAPIFactory.createWXAPI(this, null);

    /**
     * Channel identifiers passed from the row click listeners through showPayConfirmDialog to
     * requestPay, which compares against them to pick the server call.
     */
    private int mAlipayType = 0;
    private int mWeixinType = 1;
    private int mUnionPayType = 2;

    /**
     * Persisted state: mCurrentSelectIndex runs from 0 to mAmounts.size(), where the value equal
     * to size (5) means the custom cell and mInputAmount is the amount; mPayTradeID comes from the
     * server's prepay response and is read by the Alipay order and the UnionPay start.
     */
    protected static class DepositState extends BaseActivity.PersistenceState {
        private int mCurrentSelectIndex;
        private String mInputAmount;
        private String mPayTradeID;
    }

    public DepositState getState() {
        return (DepositState)getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new DepositState();
    }

    private void initAmounts() {
        // Arrays.asList gives a fixed-size list; with five entries the adapter's extra custom cell
        // sits at index 5.
        mAmounts = Arrays.asList("100", "200", "300", "500", "1000");
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        boolean result = false;
        // Back returns RESULT_OK rather than 100, so the caller can tell leaving the screen apart
        // from a completed payment.
        if (keyCoder == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCoder, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeEnabled(true);
        setTitle(getString(R.string.deposit));
        setContentView(R.layout.activity_deposit);
        mGridView = (GridView)findViewById(R.id.deposit_grid_view);
        RelativeLayout container = (RelativeLayout)findViewById(R.id.pay_container_view);
        mStateView = new StateView(this, container);

        mAccountManager = new UserAccountManager(new TaskController());

        initAmounts();
        //默认选中
        if (savedInstanceState == null) {
            getState().mInputAmount = "";
            getState().mCurrentSelectIndex = 0;
            if (getIntent().hasExtra("shortageAmount")) {
                // Index 5 equals mAmounts.size(), the custom cell, so an incoming shortage becomes
                // the selected amount; for example shortageAmount 37 sets mInputAmount to "37" and
                // getSelectedAmount returns "37".
                getState().mCurrentSelectIndex = 5;
                getState().mInputAmount = ""
                        + getIntent().getIntExtra("shortageAmount", 1);
            }
        }

        mAdapter = new AmountAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Called when item has been clicked
                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                             // The adapter appends one cell after the fixed
                                             // amounts; tapping it opens the input dialog, and the
                                             // selection only moves there once the dialog is
                                             // confirmed with a valid value.
                                             if (position == mAmounts.size()) {
                                                 showAmountInputDialog();
                                             } else {
                                                 getState().mCurrentSelectIndex = position;
                                                 mAdapter.notifyDataSetChanged();
                                             }
                                         }
                                     }
        );

        mAlipayView = (RelativeLayout)findViewById(R.id.deposit_with_alipay);
        mAlipayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "您是否确认使用支付宝支付￥" + getDisplayFee() + "" + getSelectedAmount() + "";
                showPayConfirmDialog(mAlipayType, text);
            }
        });

        mWeixinView = (RelativeLayout)findViewById(R.id.deposit_with_weixin);
        mWeixinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "您是否确认使用微信支付￥" + getDisplayFee() + "" + getSelectedAmount() + "";
                showPayConfirmDialog(mWeixinType, text);
            }
        });

        mUnionPayView = (RelativeLayout)findViewById(R.id.deposit_with_unionpay);
        // The UnionPay row is hidden, though its click listener is still attached below.
        mUnionPayView.setVisibility(View.GONE);
        mUnionPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "您是否确认使用银联支付￥" + getDisplayFee() + "" + getSelectedAmount() + "";
                showPayConfirmDialog(mUnionPayType, text);
            }
        });

    }

    private String getSelectedAmount() {
        // Returns the fixed amount at the selected index, or the custom text for the trailing
        // cell; for example index 2 gives "300" and index 5 gives mInputAmount.
        return getState().mCurrentSelectIndex < mAmounts.size() ?
                mAmounts.get(getState().mCurrentSelectIndex) : getState().mInputAmount;
    }

    private String getDisplayFee() {
        // Multiplies the selected amount by 0.1 as a float before formatting; for example "500"
        // passes 50.0 to the format.
        return String.format("", NumberUtil.toFloat(getSelectedAmount()) * 0.1f);
    }

    private PayReq getPayReq() {
        // One PayReq is created and reused for every WeChat payment on this screen, and the API is
        // registered the first time, picking the registration by test mode; sendWxPrepay fills the
        // request before sendWxRequest sends it.
        if (mPayReq == null) {
            mPayReq = new PayReq();
            if (WNBaseApplication.getInstance().isTestMode()) {
                mWxApi.registerApp("");
            } else {
                mWxApi.registerApp("");
            }
        }
        return mPayReq;
    }

    private void showPayConfirmDialog(final int i, String confirmText) {
        // Custom confirmation dialog for the chosen channel: cancel only dismisses, while OK
        // starts requestPay with the channel id captured in i and then dismisses.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("");
        TextView content = (TextView) dialog.findViewById(R.id.text);
        content.setText(confirmText);
        TextView cancel = (TextView) dialog.findViewById(R.id.button1);
        cancel.setText(getString(R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        TextView ok = (TextView) dialog.findViewById(R.id.button2);
        ok.setText(getString(R.string.confirm));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPay(i);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When isNeedFinish has been set in the default shared preferences, the screen reports 100
        // and closes, then resets the flag so later openings are not closed at once.
        if (settings.getBoolean("isNeedFinish", false)) {

            setResult(100);
            finish();
            settings.edit().putBoolean("isNeedFinish", false).apply();
        }
    }

    private void requestPay(int i) {
        // Only the server prepay call starts here; the payment SDK is launched later from
        // onResult. mSignInfo is recreated for WeChat so each attempt's signing trace starts
        // empty, and the callback is held through a WeakReference so a pending request does not
        // keep the activity alive.
        if (i == mWeixinType) {
            mSignInfo = new StringBuffer();
            mAccountManager.payByWeixin(getSelectedAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (i == mAlipayType) {
            mAccountManager.payByAlipay(getSelectedAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (i == mUnionPayType) {
            mAccountManager.payByUnionPay(getSelectedAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void showAmountInputDialog() {
        // Builds an AlertDialog holding a single EditText that limits the text to decimal form
        // with at most one fractional digit. Only the positive button stores the value and
        // switches the grid selection to the custom cell.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.please_input_deposit_amount));

        //Add an EditText view to get user input
        LinearLayout layout = new LinearLayout (this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutLp.setMargins((int) getResources().getDimension(R.dimen.size_8), 0,
                (int) getResources().getDimension(R.dimen.size_8), 0);
        // This second setMargins replaces the first one, so the field ends with size_10 left and
        // right margins and a size_20 top margin.
        layoutLp.setMargins(getResources().getDimensionPixelOffset(R.dimen.size_10),
                getResources().getDimensionPixelOffset(R.dimen.size_20),
                getResources().getDimensionPixelOffset(R.dimen.size_10), 0);

        mAmountInput = new EditText(this);
        mAmountInput.setSingleLine();
        InputFilter[] FilterArray = new InputFilter[1];
        // The length filter caps the text at seven characters, for example "9999999" or "99999.9".
        FilterArray[0] = new InputFilter.LengthFilter(7);
        mAmountInput.setFilters(FilterArray);
        mAmountInput.setInputType(EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);

        layout.addView(mAmountInput, layoutLp);
        mAmountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);


        mAmountInput.setBackgroundColor(getResources().getColor(R.color.lgray));

        //控制输入金额的样式
        mAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Keeps at most one digit after the point: "12.34" has its point at index 2 and 5
                // - 1 - 2 = 2 > 1, so it is cut to subSequence(0, 4) = "12.3". setText fires the
                // watcher again, but the shortened text passes every check, so it does not loop.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                        mAmountInput.setText(s);
                        mAmountInput.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." and the cursor moves to position 2, after the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    mAmountInput.setText(s);
                    mAmountInput.setSelection(2);
                }

                // A leading zero may only be followed by a point: "05" collapses to "0", while
                // "0.5" is kept. Returning here skips nothing else, since this is the last rule.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        mAmountInput.setText(s.subSequence(0, 1));
                        mAmountInput.setSelection(1);
                        return;
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Prefills the last custom amount, so reopening the dialog shows the previous value.
        if (getState().mInputAmount != null) {
            mAmountInput.setText(getState().mInputAmount);
        }

        builder.setView(layout);

        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty or blank input only shows a toast and leaves the stored state unchanged.
                if (TextUtils.isEmpty(mAmountInput.getText().toString().trim())) {
                    showToast("输入微币数量不能为空");
                    return;
                } else if (NumberUtil.toFloat(mAmountInput.getText().toString().trim()) > 10000000) {
                    showToast("超过最大可以充值数量");
                } else {
                    hideKeyboard();
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mAmountInput.getWindowToken(), 0);

                    if (mInputDialog != null) {
                        mInputDialog.dismiss();
                    }

                    // The raw text is stored and the selection moves to the custom cell (index 5);
                    // notifyDataSetChanged then redraws the grid so that cell shows the amount and
                    // the highlight.
                    getState().mInputAmount = mAmountInput.getText().toString();
                    getState().mCurrentSelectIndex = mAmounts.size();

                    if (mInputDialog != null) {
                        mInputDialog = null;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel hides the keyboard and closes the dialog, leaving the earlier
                        // selection and mInputAmount as they were.
                        hideKeyboard();
                        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(mAmountInput.getWindowToken(), 0);
                        dialog.cancel();
                        if (mInputDialog != null) {
                            mInputDialog = null;
                        }
                        if (getState().mInputAmount != null
                                && !TextUtils.isEmpty(getState().mInputAmount)) {
                        }
                    }
                }
        );

        // mInputDialog is kept so the positive handler can dismiss it; the keyboard is opened once
        // the dialog is shown so the field is ready for typing.
        mInputDialog = builder.create();
        mInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                showKeyboard(mAmountInput);
            }
        });
        mInputDialog.show();
    }

    private String createNonceStr() {
        // Draws a random number from 0 to 9999, takes its decimal string and returns the
        // DigestUtil hex digest of its bytes; for example 42 digests the bytes of "42".
        return DigestUtil.hexDigest(String.valueOf(new Random().nextInt(10000)).getBytes());
    }

    private long getTimestamp() {
        // Seconds since the epoch, for example 1,700,000,000,123 ms becomes 1,700,000,000.
        return System.currentTimeMillis() / 1000;
    }

    private String signWxParams(List<NameValuePair> data) {
        // Joins the pairs in list order as name=value&, appends key= plus the WeChat API key from
        // AppState, then hex-digests the string and upper-cases it; for example a=1 and b=2 sign
        // "a=1&b=2&key=K". The order is set by the caller.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            builder.append(data.get(i).getName());
            builder.append('=');
            builder.append(data.get(i).getValue());
            builder.append('&');
        }
        builder.append("key=");
        builder.append(AppState.getInstance().getPayKey().getWx_pay_api_key());

        // mSignInfo is created in requestPay's WeChat branch, which is the request whose response
        // leads here.
        mSignInfo.append("sign str\n" + builder.toString() + "\n\n");

        String sign = DigestUtil.hexDigest(builder.toString().getBytes()).toUpperCase();
        WNBaseLogger.error("orion", sign);
        return sign;
    }

    private void sendWxPrepay(String prepayId) {
        // Fills the shared PayReq from the server's prepay id with a fresh nonce and timestamp,
        // then signs the fields.
        PayReq req = getPayReq();
        if (WNBaseApplication.getInstance().isTestMode()) {
            req.appId		= "";
            req.partnerId	= "";
        } else {
            req.appId		= "";
            req.partnerId	= "";
        }

        req.prepayId	= prepayId;
        // The package field is the fixed value "Sign=WXPay" and is included in the signed
        // parameters below.
        req.packageValue = "Sign=WXPay";
        req.nonceStr	= createNonceStr();
        req.timeStamp	= String.valueOf(getTimestamp());

        // The pairs are added in alphabetical order of their names, and signWxParams keeps list
        // order, so the signed string comes out sorted.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign	= signWxParams(signParams);


        mSignInfo.append("prepay_id\n" + prepayId + "\n\n");
        mSignInfo.append("sign\n" + req.sign + "\n\n");

        WNBaseLogger.error("orion", signParams.toString());
    }

    private void sendWxRequest() {
        // Registers the app again and sends the PayReq that sendWxPrepay just filled; onResult
        // calls the two in that order.
        if (WNBaseApplication.getInstance().isTestMode()) {
            mWxApi.registerApp("");
        } else {
            mWxApi.registerApp("");
        }
        mWxApi.sendReq(mPayReq);
    }

    @Override
    public void onStart(String tag) {
        Log.d(TAG, "didStartRequest " + tag);
        // Any server request shows the loading state until onResult or onFailure resets it.
        mStateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String httpCall, Boolean success, String statusText, Object responseObject) {
        // Clears the loading state first, so it is reset on both success and failure.
        mStateView.setState(StateView.ViewState.STATE_NULL);
        Log.d(TAG, "didFinish " + httpCall + responseObject);

        // A failed call shows the server's status text and stops before any branch reads
        // responseObject.
        if (!success) {
            showToast(statusText);
            return;
        }

        // Each branch stores out_trade_no in both AppState.lastPayTradeID and the persisted state
        // before launching its channel, because buildOrderString and showUnionPayInstallDialog
        // read it through getPayTradeId.
        if (httpCall.equalsIgnoreCase("weixin_pay")) {
            PrepayResponse response = (PrepayResponse)responseObject;
            AppState.getInstance().lastPayTradeID = response.out_trade_no;
            getState().mPayTradeID = response.out_trade_no;
            sendWxPrepay(response.prepay_id);
            sendWxRequest();
        }

        // This branch prepares the Alipay order from the currently selected amount once the trade
        // id is stored.
        if (httpCall.equalsIgnoreCase("")) {
            PrepayResponse response = (PrepayResponse)responseObject;
            AppState.getInstance().lastPayTradeID = response.out_trade_no;
            getState().mPayTradeID = response.out_trade_no;

            startAlipay(getSelectedAmount());
        }

        if (httpCall.equalsIgnoreCase("union_pay")) {
            PrepayResponse response = (PrepayResponse)responseObject;
            AppState.getInstance().lastPayTradeID = response.out_trade_no;
            getState().mPayTradeID = response.out_trade_no;

            showUnionPayInstallDialog();
        }
    }

    @Override
    public void onFailure(String httpCall, int code) {
        // Transport-level failure: resets the view state and shows the server error text with the
        // HTTP code.
        Log.d(TAG, "didFailRequest " + httpCall + " code = " + code);
        mStateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The UnionPay plugin returns its outcome in the pay_result extra; a null intent or an
        // empty result is ignored without any dialog.
        if (data == null) {
            return;
        }

        String msg = "";
        /*
        * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
        */
        final String payResult = data.getExtras().getString("pay_result");
        if (!TextUtils.isEmpty(payResult)) {
            if (payResult.equalsIgnoreCase("success")) {
                msg = "";
            } else if (payResult.equalsIgnoreCase("fail")) {
                msg = "";
            } else if (payResult.equalsIgnoreCase("cancel")) {
                msg = "用户取消了支付";
            }
        } else {
            return;
        }

        // Shows the outcome; its button finishes with code 100 only when pay_result was success,
        // and otherwise it just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (payResult.equalsIgnoreCase("success")) {
                    setResult(100);
                    finish();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showUnionPayInstallDialog() {
        // Starts the UnionPay plugin with the stored trade id; when startPay returns -1 or 2 the
        // code offers to install the plugin instead.
        int rsp = UPPayAssistEx.startPay(this, null, null, getPayTradeId(),  "");
        if (rsp == -1 || rsp == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("完成购买需要安装银联支付控件，是否安装？");

            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 执行安装
                    UPPayAssistEx.installUPPayPlugin(DepositActivity.this);
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void startAlipay(String amountStr) {

        // The total fee is one tenth of the amount, computed in double precision; for example
        // "200" passes 20.0 to the format. The order string must be final before signing, since
        // the signature covers exactly this text.
        String orderInfo = buildOrderString("", "" + amountStr + "",
                String.format("", NumberUtil.toFloat(amountStr) * 0.1).trim());

        // RSA-signs the order text; only the signature is URL-encoded, and the order fields are
        // sent as they are.
        String sign = signOrder(orderInfo);
        try {
            /**
             * 仅需对sign 做URL编码
             */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, the signature would be sent unencoded.
            e.printStackTrace();
        }

        /**
         * 完整的符合支付宝参数规范的订单信息
         */
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

        // PayTask.pay is called off the main thread, and its result string is handed to mHandler
        // as message 1 for parsing on the UI thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(DepositActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 检测支付宝帐号是否存在
     */
    public void check(View v) {
        // Runs checkAccountIfExist on a worker thread and posts the Boolean as message 2, which
        // the handler shows in a toast.
        Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(DepositActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();

                Message msg = new Message();
                msg.what = 2;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();

    }

    /**
     * 构造支付订单参数信息
     *
     * @param subject 订单标题
     * @param body 订单描述
     * @param price 订单支付金额
     */
    public String buildOrderString(String subject, String body, String price) {
        // Builds key="value" pairs joined by &, each value wrapped in double quotes; out_trade_no
        // comes from the stored server trade id, so it must be set before this call.
        String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

        orderInfo += "";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + getPayTradeId() + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + getNotifyUrl() + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

        return orderInfo;
    }

    /**
     * get the out_trade_no for an order.
     *
     */
    public String getPayTradeId() {
        // Set in onResult from the server's prepay response; it is null until a prepay call has
        // succeeded.
        return getState().mPayTradeID;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content
     *            待签名订单信息
     */
    public String signOrder(String content) {
        // Signs with the Alipay RSA private key held by AppState's pay key.
        return RsaSigner.sign(content, AppState.getInstance().getPayKey().getAlipay_rsa_private());

    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    public String getSignType() {
        // Appended to the pay string after the signature so the type travels with it.
        return "sign_type=\"RSA\"";
    }

    public String getNotifyUrl() {
        return "http://mobile.example/app/apiv1/pay/alipaynotify";
    }
    /**
     * Caches the four child views found once per inflated grid cell. bind outlines the selected
     * position with the blue rounded stroke and paints the others white.
     */
    private class  AmountViewHolder {
        private TextView moneyLabel;
        private ImageView backgroundImage;
        private TextView amountLabel;
        private RelativeLayout containerView;
        public AmountViewHolder (View view) {
            amountLabel = (TextView)view.findViewById(R.id.amount_label);
            containerView = (RelativeLayout)view.findViewById(R.id.container_view);
            moneyLabel = (TextView)view.findViewById(R.id.money_amount_label);
            backgroundImage = (ImageView)view.findViewById(R.id.gold_background_img);
        }

        public void bind(String amount, int position) {

            if (getState().mCurrentSelectIndex == position) {
                ViewBackgroundUtil.setBackground(backgroundImage, getResources().getDrawable(R.drawable.blue_stroke_with_round_corner));
            } else {
                ViewBackgroundUtil.setBackground(backgroundImage, getResources().getDrawable(R.color.White));
            }

            // The custom cell with no amount yet shows "-"; otherwise the money label formats one
            // tenth of the amount, for example "37" passes 3.7 to the format and the amount label
            // shows "37".
            if (position >= mAmounts.size()
                    && TextUtils.isEmpty(getState().mInputAmount)){
                moneyLabel.setText("-");
                amountLabel.setText("");
            } else {
                String moneyText = String.format("", NumberUtil.toFloat(amount) * 0.1f );
                moneyLabel.setText(moneyText);
                amountLabel.setText(amount + "");
            }
        }
    }
    /**
     * Grid adapter over the fixed amounts plus one trailing custom cell, so getCount is 5 + 1 = 6,
     * and getItem returns mInputAmount for index 5.
     */
    private class AmountAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            //还有一个是自定义
            return 2;
        }

        @Override
        public int getCount() {
            //mAmounts.size()为固定的数量，最后一项为自定义的
            return mAmounts.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < mAmounts.size() ?
                    mAmounts.get(position) : getState().mInputAmount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String amount = (String)getItem(position);
            AmountViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent; the holder is stored as the tag so recycled cells
                // reuse it instead of repeating the view lookups.
                convertView = getLayoutInflater().inflate(R.layout.deposit_fix_amount_item, null);
                holder = new AmountViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AmountViewHolder)convertView.getTag();
            }

            holder.bind(amount, position);

            return convertView;
        }
    }

}
