/*
 * Shows a checkout screen for one order and pays it with coin balance, Alipay, WeChat Pay or
 * UnionPay. onCreate reads the order number, a serialized item and a source code from the Intent.
 * It then picks an init method that copies the item's name, images, description, prices and amount
 * into the persisted TradeInfo. refreshView fills the views and starts a once-a-second countdown
 * to the trade deadline. Submit asks CommonAccountManager for the chosen payment, and its
 * HttpCallback replies reach onResult, which hands the returned payment trade id to the matching
 * SDK. Results return through the handler, onResume with needCheckPay, or onActivityResult, and
 * each ends in a result dialog or re-enables submit.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.DigestUtil;
import com.wn.wnbase.util.RsaSigner;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeDiffUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import merchant.catalog2.CouponInfo;
import merchant.catalog2.Product;
import merchant.catalog2.SeckillCommodity2;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import merchant.comment.OrderPayment;
import merchant.comment.TradeRecord;
import merchant.model.ProductInfo;
import merchant.prepay.AlipayResult;
import merchant.prepay.PrepayResponse;
import com.wn.merchant.R;
import merchant.session.AppState;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Deprecated
public class CommonTradeActivity extends BaseActivity implements HttpCallback {

	/**
	 * Created on the main thread, so messages posted from the Alipay pay thread and the countdown
	 * runnable both run here, where touching views is allowed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case SIGN_ALIPAY: {
					AlipayResult result = new AlipayResult((String) msg.obj);
					String resultInfo = result.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultInfo, "9000")) {
						showPayResultDialog(true);
					} else {
						// Re-enabled before the status branch so that both the pending and the
						// failed outcome let the user tap submit again.
						submitButton.setEnabled(true);
						// 判断resultStatus 为非"9000"则代表可能支付失败支付结果确认中
						if (TextUtils.equals(resultInfo, "8000")) {
							showToast("支付结果确认中");

						} else {
							showToast("");
							showPayResultDialog(false);
						}
					}

				}
					break;
				case SIGN_ALIPAY_CHECK:
					showToast("检查结果为：" + msg.obj);
					break;
			}
		}

	};

	@Override
	protected PersistenceState createPersistence() {
		// Returning TradeInfo here is what makes the cast in getState hold.
		return new TradeInfo();
	}

	/**
	 * Order data kept through PersistenceState. onCreate fills the Intent fields, and one init
	 * method fills the product fields; refreshView, the countdown and the dialogs read them back.
	 */
	private static class TradeInfo extends PersistenceState {
		private String mTrade_no;

		private String mPayTradeID;

		/**
		 * Its runtime type depends on mInvokeSource: 1001 SeckillCommodity2, 1002 CouponInfo, 1003
		 * catalog2 Product, 1004 TradeRecord, 1005 catalog Product, 1006 ProductInfo. Any other
		 * type makes the init method's cast throw ClassCastException.
		 */
		private Object mObject;
		private int mInvokeSource;

		private String productName;
		private BigDecimal productPrice;
		private BigDecimal productAmount;
		private String[] productImages;
		private String productDesc;
		/**
		 * Amount actually charged. Coin mode shows it times ten, and the Alipay order sends it as
		 * total_fee.
		 */
		private BigDecimal totalPay;
		/**
		 * Read only by the success dialog to choose which order-history tab to open.
		 */
		private int isShipping;
		/**
		 * Deadline in seconds since the epoch; startCountdown multiplies it by 1000. With the
		 * default 0, the first tick already counts as expired and disables submit.
		 */
		private long mTradeDate;
		private String timeLength;

	}

	private TradeInfo getState() {
		return (TradeInfo) getPersistence();
	}

	private StateView stateView;
	private TextView orderTotalPrice;
	private Button submitButton;
	private RadioGroup payTypeGroup;
	private TextView leftDate;

	private ImageView productPicture;
	private TextView productName;

	private TextView productDesc;

	private TextView productPrice;

	private TextView buyTotal;
	private TextView totalTips;

	private TextView totalPrice;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private RelativeLayout countLayout;
	private TextView totalLabel;

	private CommonAccountManager payManager;

	/**
	 * Static, so it survives while the WeChat app is in front. sendWxRequest sets it, and the next
	 * onResume consumes it once.
	 */
	public static boolean needCheckPay = false;

	/**
	 * Built lazily by getWxRequest, filled by payWechat and sent by sendWxRequest. All three must
	 * use this same instance.
	 */
	private PayReq payReq;
	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		setContentView(R.layout.activity_common_trade);
		setTitle("");

		initViews();

		payManager = new CommonAccountManager(getLifecycleTracker());

		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();

		wxApi = WXAPIFactory.createWXAPI(this, null);

		// With no invoke_source the default -1 matches no case below, so no init method runs, no
		// view gets filled and the countdown never starts.
		getState().mTrade_no = getIntent().getStringExtra("trade_no");
		getState().mObject = getIntent().getSerializableExtra("object");
		getState().mInvokeSource = getIntent().getIntExtra("invoke_source", -1);
		getState().mTradeDate = getIntent().getLongExtra("trade_end", 0l);
		getState().timeLength = getIntent().getStringExtra("service_time");

		int source = getState().mInvokeSource;
		// Each case sets the layout mode and copies one object type into state, then calls
		// refreshView. Case 1004 picks its layout from the record's trade type instead.
		switch (source) {
			case 1001:
				initSeckill();
				break;
			case 1002:
				initCoupon();
				break;
			case 1003:
				initGoods();
				break;
			case 1004:
				initTradeNote();
				break;
			case 1005:
				initSpecial();
				break;
			case 1006:
				initService();
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared first so later resumes, such as returning from another screen, do
		// not show the dialog again. The preference is reset after reading so that the next WeChat
		// payment starts from false.
		if (needCheckPay) {

			needCheckPay = false;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if (sp.getBoolean("isNeedFinish", false)) {
				sp.edit().putBoolean("isNeedFinish", false).apply();
				showPayResultDialog(true);
			} else {
				submitButton.setEnabled(true);
				showPayResultDialog(false);
			}

		}

	}

	@Override
	public void onStop() {
		if (payManager != null) {
			payManager.cancelAll();
		}
		super.onStop();
	}

	private void initViews() {
		stateView = new StateView(this, (RelativeLayout) findViewById(R.id.content_view));
		stateView.setState(ViewState.STATE_NULL);

		orderTotalPrice = (TextView) findViewById(R.id.order_total_price);
		leftDate = (TextView) findViewById(R.id.left_date);
		productPicture = (ImageView) findViewById(R.id.product_picture);
		productName = (TextView) findViewById(R.id.product_name);
		productDesc = (TextView) findViewById(R.id.product_desc);
		productPrice = (TextView) findViewById(R.id.product_price);
		buyTotal = (TextView) findViewById(R.id.buy_total);
		totalTips = (TextView) findViewById(R.id.total_tips);
		countLayout = (RelativeLayout) findViewById(R.id.count);

		totalLabel = (TextView) findViewById(R.id.total_lable);
		totalPrice = (TextView) findViewById(R.id.total_price);
		// Visible by default; setLayoutMode hides these again in service mode.
		countLayout.setVisibility(View.VISIBLE);
		totalTips.setVisibility(View.VISIBLE);

		payTypeGroup = (RadioGroup) findViewById(R.id.order_pay_type);
		// Recomputes the shown total whenever the payment type changes. Coin shows totalPay times
		// 10, rounded half-up to one decimal: 12.35 gives 123.50, then 123.5. Every other type
		// shows totalPay as stored. It also fires from refreshView's check call, so totalPay must
		// already be set then.
		payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.order_pay_type_coin) {
					BigDecimal coin = getState().totalPay.multiply(new BigDecimal(10)).setScale(1, BigDecimal.ROUND_HALF_UP);
					orderTotalPrice.setText("" + coin.toString() + "");
				} else {
					orderTotalPrice.setText("" + getState().totalPay.toString() + "");
				}
			}
		});

		submitButton = (Button) findViewById(R.id.order_pay_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until a failure path in the handler, onResult, onResume or
				// onActivityResult enables it again, so a second tap cannot start a second
				// payment.
				submitButton.setEnabled(false);
				int id = payTypeGroup.getCheckedRadioButtonId();
				if (id == R.id.order_pay_type_coin) {
					payManager.payOrderNow(getState().mTrade_no, 1,
							new WeakReference<HttpCallback>(CommonTradeActivity.this));
				} else if (id == R.id.order_pay_type_alipay) {
					payManager.payOrderAlipay(getState().mTrade_no, new WeakReference<HttpCallback>(CommonTradeActivity.this));
				} else if (id == R.id.order_pay_type_wx) {
					payManager.payOrderWechat(getState().mTrade_no, new WeakReference<HttpCallback>(CommonTradeActivity.this));
				} else if (id == R.id.order_pay_type_unionpay) {
					payManager.payOrderUnionPay(getState().mTrade_no, new WeakReference<HttpCallback>(CommonTradeActivity.this));
				}
			}
		});
	}

	/**
	 * Set by setLayoutMode. When true, refreshView leaves buyTotal and totalPrice alone, so
	 * totalPrice keeps the duration text written by the service paths.
	 */
	boolean isServiceMode = true;

	private void initSeckill() {
		setLayoutMode(1001);
		SeckillCommodity2 object = (SeckillCommodity2) getState().mObject;
		getState().productName = object.getSeckill_comm_name();
		getState().productImages = object.getSeckill_comm_image_list().toArray(
				new String[object.getSeckill_comm_image_list().size()]);
		getState().productDesc = object.getSeckill_comm_desc();
		// A zero unit price makes refreshView hide the price row, so a seckill item shows only its
		// total.
		getState().productPrice = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		getState().productAmount = new BigDecimal(object.getSeckill_comm_sold_amount());
		getState().totalPay = new BigDecimal(object.getSeckill_total_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

		refreshView();

	}

	private void initCoupon() {
		setLayoutMode(1002);
		CouponInfo object = (CouponInfo) getState().mObject;

		getState().productName = object.getCoupon_name();
		getState().productImages = object.getCoupon_images();
		getState().productDesc = object.getCoupon_desc();
		getState().productPrice = new BigDecimal(object.getCoupon_present_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
		getState().productAmount = new BigDecimal(object.getCoupon_purchased_amount());
		// The total comes from the object's own total field and is not recomputed from price times
		// amount.
		getState().totalPay = new BigDecimal(object.getVoupon_total_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

		refreshView();
	}

	/**
	 * Surcharge rule: anything charged beyond price times amount is shown in totalTips. For
	 * example, price 10.00, amount 3 and total 35.00 give 5.00, which is shown. A difference of
	 * zero or less hides the tip, because compareTo returns 1 only when strictly greater.
	 */
	private void initGoods() {
		setLayoutMode(1003);

		Product object = (Product) getState().mObject;
		getState().productName = object.getProduct_name();
		getState().productImages = object.getProduct_images();
		getState().productDesc = object.getProduct_desc();
		getState().productPrice = new BigDecimal(object.getProduct_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
		getState().productAmount = new BigDecimal(object.getProduct_total_count());
		// Taken as the BigDecimal the object returns, without rescaling to two decimals.
		getState().totalPay = object.getProduct_total_price();
		getState().isShipping = Integer.valueOf(object.getProduct_is_shipping());
		BigDecimal total = getState().productPrice.multiply(getState().productAmount);
		BigDecimal delatPrice = getState().totalPay.subtract(total);
		if (delatPrice.compareTo(new BigDecimal(0)) == 1) {
			totalTips.setVisibility(View.VISIBLE);
			totalTips.setText("" + delatPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "");
		} else {
			totalTips.setVisibility(View.GONE);
		}

		refreshView();
	}

	/**
	 * Only 1006 gives the service layout. Any other value, including the 1 used by initTradeNote,
	 * gives the counted-goods layout.
	 */
	public void setLayoutMode(int mode) {
		if (mode == 1006) {
			countLayout.setVisibility(View.GONE);
			totalTips.setVisibility(View.INVISIBLE);

			totalLabel.setText("");
			isServiceMode = true;
		} else {
			countLayout.setVisibility(View.VISIBLE);
			totalTips.setVisibility(View.VISIBLE);
			isServiceMode = false;
			totalLabel.setText("");
		}
	}

	/**
	 * Same surcharge logic as initGoods, but based on the special price instead of the regular
	 * one.
	 */
	private void initSpecial() {
		setLayoutMode(1005);

		merchant.catalog.Product object = (merchant.catalog.Product) getState().mObject;
		getState().productName = object.getProduct_name();
		getState().productImages = object.getProduct_images();
		getState().productDesc = object.getProduct_desc();
		getState().productPrice = new BigDecimal(object.getProduct_special_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
		getState().productAmount = new BigDecimal(object.getProduct_total_count());
		getState().totalPay = object.getProduct_total_price();
		BigDecimal total = getState().productPrice.multiply(getState().productAmount);
		BigDecimal delatPrice = getState().totalPay.subtract(total);
		if (delatPrice.compareTo(new BigDecimal(0)) == 1) {
			totalTips.setVisibility(View.VISIBLE);
			totalTips.setText("" + delatPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "");
		} else {
			totalTips.setVisibility(View.GONE);
		}

		refreshView();

	}

	/**
	 * Service items have no amount, so productAmount stays unset; service mode keeps refreshView
	 * from reading it. The charge equals the unit price, and totalPrice shows the service_time
	 * text from the Intent.
	 */
	private void initService() {
		setLayoutMode(1006);

		ProductInfo info = (ProductInfo) getState().mObject;
		getState().productName = info.getProduct_name();
		getState().productImages = info.getProduct_images();
		getState().productDesc = info.getProduct_desc();
		getState().productPrice = new BigDecimal(info.getProduct_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

		getState().totalPay = new BigDecimal(info.getProduct_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
		getState().isShipping = Integer.valueOf(info.getProduct_is_home_service());
		totalPrice.setText(getState().timeLength);
		refreshView();

	}

	private void initTradeNote() {
		TradeRecord object = (TradeRecord) getState().mObject;

		// A booking-service record uses the service layout. Its duration is recomputed from the
		// record's start and end times and replaces any service_time passed in the Intent.
		if (!object.getTrade_note_type().equals("booking-service")) {
			setLayoutMode(1);
		} else {
			setLayoutMode(1006);
			getState().timeLength = formatDuration(object.getTrade_service_start_time(), object.getTrade_service_end_time());
			totalPrice.setText(getState().timeLength);
		}

		getState().productName = object.getTrade_comm_name();
		getState().productImages = object.getTrade_comm_images();
		getState().productDesc = object.getTrade_comm_desc();
		getState().productPrice = new BigDecimal(object.getTrade_unit_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
		getState().productAmount = new BigDecimal(object.getTrade_amount());
		getState().totalPay = new BigDecimal(object.getTrade_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

		// The surcharge tip applies only to these two trade types; for the others totalTips keeps
		// whatever setLayoutMode left.
		if (object.getTrade_note_type().equals("pre-product") || object.getTrade_note_type().equals("spot-product")) {
			BigDecimal total = getState().productPrice.multiply(getState().productAmount);
			BigDecimal delatPrice = getState().totalPay.subtract(total);
			if (delatPrice.compareTo(new BigDecimal(0)) == 1) {
				totalTips.setVisibility(View.VISIBLE);
				totalTips.setText("" + delatPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "");
			} else {
				totalTips.setVisibility(View.GONE);
			}
		}
		refreshView();
	}

	/**
	 * Returns whole hours, not capped at 24, followed by the leftover minutes. Minutes are padded
	 * to two digits and left out when zero. For example, 90 minutes is 5,400,000 ms, giving hour
	 * "1" and minutes "30", and 65 minutes gives "1" and "05". If parsing throws, the stamps
	 * parsed so far keep their values and the rest stay 0.
	 */
	public String formatDuration(String startTime, String endTime) {
		SimpleDateFormat forma = new SimpleDateFormat("");
		Long startStamp = 0l;
		Long endStamp = 0l;

		try {
			Date start = forma.parse(startTime);
			startStamp = start.getTime();
			Date end = forma.parse(endTime);
			endStamp = end.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		Long t = endStamp - startStamp;
		String hour = "" + t / (1000 * 60 * 60) + "";
		String m = "" + t / (1000 * 60) % 60 + "";
		String min = "";
		if (m.equals("0")) {
			min = "";
		} else {
			min = m.length() == 1 ? "0" + m : m + "";
		}
		String result = hour + "" + min + "";

		return result;
	}

	/**
	 * Must run after the init method has set state. It loads only the first image, resolved
	 * through ImageUrls.toAbsoluteUrl, and falls back to the empty-data drawable.
	 */
	private void refreshView() {
		if (getState().productImages != null && getState().productImages.length > 0) {
			imageLoader.displayImage(ImageUrls.toAbsoluteUrl(getState().productImages[0]), productPicture, imageOptions);
		} else {
			productPicture.setImageResource(R.drawable.emptydate);
		}
		productName.setText(getState().productName);
		String desc = getState().productDesc;
		// Long descriptions are cut to 50 characters plus "...", so an 80-character text shows as
		// 53.
		if (desc.length() > 50) {
			desc = desc.substring(0, 50) + "...";
		}
		productDesc.setText(desc);
		if (getState().productPrice.compareTo(new BigDecimal(0)) == 1) {
			productPrice.setText(getString(R.string.placeholder_price, getState().productPrice));
		} else {
			productPrice.setVisibility(View.GONE);
		}

		if (!isServiceMode) {
			buyTotal.setText(getState().productAmount.toString());

			totalPrice.setText(getString(R.string.placeholder_price, getState().totalPay.toString()));
		}

		// Checking the WeChat option triggers the radio listener, which is what first fills
		// orderTotalPrice.
		payTypeGroup.check(R.id.order_pay_type_wx);

		startCountdown();
	}

	/**
	 * Each tick recomputes the time left from the current clock rather than counting down, and
	 * reposts itself every 1000 ms while time remains. Once the deadline passes it shows the
	 * timeout text, disables submit and stops reposting. Values below 10 get a leading zero, so 7
	 * becomes "07", and the hour field is dropped when it is zero.
	 */
	private void startCountdown() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long now = DateTimeUtils.toMillis(new Date());
				long end = getState().mTradeDate * 1000;
				if (now < end) {
					int[] parts = TimeDiffUtils.getDiffParts(now, end);
					int second = parts[3];
					int minute = parts[2];
					int hour = parts[1];
					String text = null;
					if (hour > 0) {
						text = getString(R.string.findout_seckill_pay_left,
								StringUtils.format(hour < 10 ? "0" + hour : hour, ""),
								StringUtils.format(minute < 10 ? "0" + minute : minute, ""),
								StringUtils.format(second < 10 ? "0" + second : second, ""));
					} else {
						text = getString(R.string.findout_seckill_pay_left_time,
								StringUtils.format(minute < 10 ? "0" + minute : minute, ""),
								StringUtils.format(second < 10 ? "0" + second : second, ""));
					}

					// Parsed as HTML, so markup in the string resource is rendered rather than
					// shown as text.
					leftDate.setText(Html.fromHtml(text));
					handler.postDelayed(this, 1000);
				} else {
					leftDate.setText(getString(R.string.findout_seckill_pay_timeout));
					submitButton.setEnabled(false);
				}
			}
		}, 1000);
	}

	@Override
	public void onStart(String apiName) {
		// Paired with onResult and onFailure, which both return the state view to STATE_NULL.
		stateView.setState(ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String apiName, Boolean success, String result, Object response) {
		stateView.setState(ViewState.STATE_NULL);
		if (apiName.equalsIgnoreCase("account_order_pay_now")) {
			if (!success) {
				submitButton.setEnabled(true);
				OrderPayment payment = (OrderPayment) response;
				if (payment.getCode().equalsIgnoreCase("insufficient_balance")) {
					showBalanceDialog(payment.shortage_amount);
				} else {
					if (result != null)
						showToast(result);
					else
						showToast(getString(R.string.order_pay_failure));
				}
			} else {
				showPayResultDialog(true);
			}
		} else {
			if (!success) {
				submitButton.setEnabled(true);
				showToast(result);
			} else {

				if (apiName.equalsIgnoreCase("account_order_ali_pay")) {
					PrepayResponse prepay = (PrepayResponse) response;
					// getPayTradeID reads the state copy when building the Alipay order string.
					AppState.getInstance().lastPayTradeID = prepay.out_trade_no;
					getState().mPayTradeID = prepay.out_trade_no;
					payAlipay();
				}

				if (apiName.equalsIgnoreCase("account_order_wx_pay")) {
					PrepayResponse prepay = (PrepayResponse) response;
					AppState.getInstance().lastPayTradeID = prepay.out_trade_no;
					getState().mPayTradeID = prepay.out_trade_no;
					// payWechat must run first, because it fills and signs the payReq that
					// sendWxRequest sends.
					payWechat(prepay.prepay_id);
					sendWxRequest();
				}

				if (apiName.equalsIgnoreCase("account_order_union_pay")) {
					PrepayResponse prepay = (PrepayResponse) response;
					AppState.getInstance().lastPayTradeID = prepay.out_trade_no;
					getState().mPayTradeID = prepay.out_trade_no;
					payUnionPay();
				}

			}

		}
	}

	@Override
	public void onFailure(String apiName, int errorCode) {
		// Only clears the loading state and logs; the submit button keeps its current enabled
		// state.
		stateView.setState(ViewState.STATE_NULL);
		Log.e("CommonTradeActivity", getString(R.string.server_error) + ", " + apiName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_DEPOSIT) {
			if (resultCode == 100) {
				payManager.payOrderNow(getState().mTrade_no, 1, new WeakReference<HttpCallback>(CommonTradeActivity.this));
			}
		}
		if (data != null) {
			Bundle bundle = data.getExtras();
			String result = bundle.getString("pay_result");
			if (!TextUtils.isEmpty(result)) {
				if (result.equalsIgnoreCase("success")) {
					showPayResultDialog(true);
				} else {
					submitButton.setEnabled(true);
					if (result.equalsIgnoreCase("fail")) {
						showToast("");
					} else if (result.equalsIgnoreCase("cancel")) {
						showToast("用户取消了支付");
					}
				}
			}
		}

	}

	/**
	 * The parameter receives OrderPayment.shortage_amount from onResult and is passed unchanged to
	 * openDepositActivity. The deposit screen's result then comes back through onActivityResult as
	 * REQ_DEPOSIT.
	 */
	private void showBalanceDialog(final int depositType) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		TextView titleView = (TextView) dialog.findViewById(R.id.text_title);
		titleView.setText("账户余额不足");
		TextView contentView = (TextView) dialog.findViewById(R.id.text);
		contentView.setText("账户余额不足,请点击充值进行充值.");
		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText(getString(R.string.cancel));
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("");
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marked as running before launch so that DepositActivity sees the flag from its
				// first moment.
				DepositActivity.sRunning = true;
				openDepositActivity(depositType);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The first button closes this screen. The second opens order history with jumpTo: 0 after a
	 * failure, 2 after success for a service purchase (source 1006) or a non-shipping item, and 1
	 * otherwise, then closes this screen.
	 */
	private void showPayResultDialog(final boolean success) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		TextView titleView = (TextView) dialog.findViewById(R.id.text_title);
		titleView.setText(success ? "" : "");
		TextView contentView = (TextView) dialog.findViewById(R.id.text);
		contentView.setText(
				success ? "您已成功完成支付,确认收货请到我的订单." : "支付失败,可到我的订单中重新支付.");
		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText("");
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitButton.setEnabled(false);
				dialog.dismiss();
				finish();
			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("");
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent intent = new Intent(CommonTradeActivity.this, AccountOrderHistoryActivity.class);
				if (success) {
					if (getState().mInvokeSource == 1006) {
						intent.putExtra("jumpTo", 2);
					} else {
						if (getState().isShipping == 0) {
							intent.putExtra("jumpTo", 2);
						} else {
							intent.putExtra("jumpTo", 1);
						}
					}

				} else {
					intent.putExtra("jumpTo", 0);
				}
				startActivity(intent);
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * The signed string is the order fields, then the URL-encoded RSA signature, then sign_type.
	 * If UTF-8 encoding throws, the unencoded signature is sent. PayTask.pay blocks until the user
	 * finishes, so it runs on its own thread and posts the result back to the handler as
	 * SIGN_ALIPAY.
	 */
	public void payAlipay() {
		String orderInfo = buildAlipayOrder(getState().productName, getState().productDesc,
				getState().totalPay.toString());
		String sign = signAlipay(orderInfo);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(CommonTradeActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SIGN_ALIPAY;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}

	/**
	 * Builds key="value" pairs joined by "&" in a fixed order. out_trade_no comes from the trade
	 * id stored in onResult, so this must not run before that reply. it_b_pay gives the payment a
	 * 30-minute limit.
	 */
	public String buildAlipayOrder(String subject, String body, String price) {
		String orderInfo = ""; // 签约合作者身份ID
		orderInfo += "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
		orderInfo += "&";
		orderInfo += "out_trade_no=" + "\"" + getPayTradeID() + "\"";
		orderInfo += "&";
		orderInfo += "subject=" + "\"" + subject + "\"";
		// 商品详情
		orderInfo += "&";
		orderInfo += "body=" + "\"" + body + "\"";
		// 商品金额
		orderInfo += "&";
		orderInfo += "total_fee=" + "\"" + price + "\"";
		// 服务器异步通知页面
		orderInfo += "&";
		orderInfo += "notify_url=" + "\"" + getNotifyUrl() + "\"";
		// 接口名称， 固定值
		orderInfo += "&";
		orderInfo += "service=\"mobile.securitypay.pay\"";
		// 支付类型， 固定值
		orderInfo += "&";
		orderInfo += "payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&";
		orderInfo += "_input_charset=\"utf-8\"";
		orderInfo += "&";
		orderInfo += "it_b_pay=\"" + 30 + "m" + "\"";
		return orderInfo;
	}

	public String getNotifyUrl() {
		return "http://mobile.example/app/apiv1/pay/alipaynotifyforcash";
	}

	public String getPayTradeID() {
		return getState().mPayTradeID;
	}

	public String signAlipay(String content) {
		// Signs with the RSA private key held in AppState's pay key; the key must be loaded before
		// any Alipay payment.
		return RsaSigner.sign(content, AppState.getInstance().getPayKey().getAlipay_rsa_private());
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * Message codes understood by the handler; SIGN_ALIPAY carries the raw result string from
	 * PayTask.
	 */
	private static final int SIGN_ALIPAY = 1;
	private static final int SIGN_ALIPAY_CHECK = 2;

	/**
	 * Fills the shared payReq for the WeChat SDK. The signing pairs are added in ascending key
	 * order: appid, noncestr, package, partnerid, prepayid, timestamp. buildWxSign joins them in
	 * list order, so new fields must be inserted in sorted position.
	 */
	private void payWechat(String prepay_id) {
		PayReq req = getWxRequest();
		if (WNBaseApplication.getInstance().isTestMode()) {
			req.appId = "";
			req.partnerId = "";
		} else {
			req.appId = "";
			req.partnerId = "";
		}
		req.prepayId = prepay_id;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = genNonceStr();
		req.timeStamp = String.valueOf(genTimestamp());

		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		req.sign = buildWxSign(signParams);
		WNBaseLogger.error("paytrace", signParams.toString());
	}

	/**
	 * Creates the request and registers the app with the WeChat API only on first use; later calls
	 * return the same object.
	 */
	private PayReq getWxRequest() {
		if (payReq == null) {
			payReq = new PayReq();

			if (WNBaseApplication.getInstance().isTestMode()) {
				wxApi.registerApp("");
			} else {
				wxApi.registerApp("");
			}
		}
		return payReq;
	}

	/**
	 * The nonce is DigestUtil.encode of the decimal text of a random number from 0 to 9999.
	 */
	private String genNonceStr() {
		Random random = new Random();
		return DigestUtil.encode(String.valueOf(random.nextInt(10000)).getBytes());
	}

	private long genTimestamp() {
		// Seconds, not milliseconds, because the value is placed into the request's timeStamp
		// field.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * The digest input has the form "appid=..&noncestr=..&..&timestamp=..&key=" followed by the
	 * API key from AppState. The upper-cased digest becomes req.sign.
	 */
	private String buildWxSign(List<NameValuePair> params) {
		StringBuilder paramBuilder = new StringBuilder();
		for (int i = 0; i < params.size(); ++i) {
			paramBuilder.append(params.get(i).getName());
			paramBuilder.append('=');
			paramBuilder.append(params.get(i).getValue());
			paramBuilder.append('&');
		}
		paramBuilder.append("key=").append(AppState.getInstance().getPayKey().getWx_pay_api_key());
		byte[] key = paramBuilder.toString().getBytes();
		String sign = DigestUtil.encode(key).toUpperCase();
		WNBaseLogger.error("paytrace", sign);
		return sign;
	}

	private void sendWxRequest() {

		if (WNBaseApplication.getInstance().isTestMode()) {
			wxApi.registerApp("");
		} else {
			wxApi.registerApp("");
		}
		// Set before handing off, so that when WeChat returns control, onResume reads the outcome
		// from preferences.
		needCheckPay = true;
		wxApi.sendReq(payReq);
	}

	public void payUnionPay() {
		// -1 or 2 means the UnionPay plugin is not available
		int status = com.unionpay.UPPayAssistEx.startPay(this, null, null, getState().mPayTradeID, "");
		// The dialog's negative button starts the UnionPay plugin install, and its positive button
		// only dismisses the dialog.
		if (status == -1 || status == 2) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
			builder.setNegativeButton("", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					com.unionpay.UPPayAssistEx.installUPPayPlugin(CommonTradeActivity.this);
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
