/*
 * Shows one trade order's details and runs the follow-up action the order allows. It finishes with
 * a result when an action completes. onCreate reads trade_no, order_type and invoke_source from
 * the intent and asks OrderManager for the detail, passing this activity as a weakly held
 * HttpCallback. onResult dispatches on the response tag, stores the TradeDetail in the activity's
 * TradeDetailState, and calls renderOrderDetail, which fills the views and wires the buttons. A
 * button opens showConfirmDialog, which either starts the pay screen or sends another OrderManager
 * request; that reply returns through onResult, which sets a key_operate result and closes the
 * screen.
 */
package com.wn.wnbase.activities.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.OrderManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import merchant.account.AccountInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.StateView;
import merchant.order.TradeDetail;
import merchant.order.TradeProduct;
import merchant.order2.OrderProductView;
import merchant.payresult.TradeDetailResponse;
import merchant.payresult.TradePayResponse;
import com.wn.merchant.R;
import merchant.config.SearchParams;
import merchant.session.AppState;

/**
 * Every request this screen sends names this activity as its callback. onStart, onResult and
 * onFailure therefore handle the detail query as well as the deliver, collect, receive and comment
 * replies.
 */
public class AccountTradeDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {
	private ImageLoader imageLoader;
	private OrderManager tradeManager;
	/**
	 * Taken from the application's isTestMode flag. It decides the contact labels, which party the
	 * phone button dials, which action button is visible, and whether a QR code is drawn.
	 */
	private boolean merchantMode;
	private DisplayImageOptions options;
	private StateView stateView;
	private LinearLayout bottomOperationLayout, operateLayout, waitPayLayout, bizNoLayout, bizNoAltLayout, deliveryAddressLayout, nameLayout,
			addressLayout, countPriceLayout, customerAddressLayout, deliveryLayout, qrCodeLayout;
	private ImageView phoneImage, messageImage, qrCodeImage;
	private TextView otherOperateText, leftPayTimeText, tradeDateText, tradeNoText, bizNoText, entityNameText, entityAddressText, entityPhoneText,
			orderTotalAmountText, orderPayCashText, orderPayWeibiText, deliveryAmountText, deliveryCashText, pickupAmountText, pickupCashText,
			bizNoAltText, couponAmountText, couponCashText, consigneeNameText, consigneePhoneText, consigneeAddressText, nameLabel, addressLabel,
			phoneLabel, deliveryNameText, deliveryChargeText, deliveryText;
	/**
	 * Runs only the payment countdown. onDestroy clears it so the self-rescheduling tick stops
	 * with the activity.
	 */
	private Handler handler = new Handler();
	private View splitView;
	private LinearLayout deliveryCountLayout, pickupCountLayout, couponCountLayout;
	private LinearLayout productLayout;

	/**
	 * Holds the request parameters and the fetched detail in the persistence object that
	 * BaseActivity obtains through createPersistence. Every click handler and tick reads this
	 * object rather than activity fields.
	 */
	private static class TradeDetailState extends PersistenceState {
		/**
		 * Stays null until a detail response with a non-null order arrives. The click handlers
		 * wired in renderOrderDetail rely on it being set by then.
		 */
		private TradeDetail orderDetail;
		private String trade_no;
		/**
		 * Chooses the action row and the countdown: 1 pays, 2 ships, 3 collects, 5 confirms
		 * receipt or service, and 4 hides the action bar. The intent default is 0, which matches
		 * none of these.
		 */
		private int order_type;
		/**
		 * 0 (the intent default) uses the regular detail query and its field set. 1 uses the
		 * QR-code query and the alternate field names, for example trade_purchase_date instead of
		 * trade_date.
		 */
		private int invoke_source;
		/**
		 * Set by the countdown tick once the deadline has passed. The pay button reads it to
		 * refuse payment.
		 */
		private boolean timeout = false;// 支付是否超时.
	}

	/**
	 * The cast holds because createPersistence always returns a TradeDetailState.
	 */
	private TradeDetailState getDetailState() {
		return (TradeDetailState) getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		return new TradeDetailState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_detail);
		setupActionBar();
		setTitle("订单详情");
		// All three extras must be read before the query below, because they choose which query
		// runs and with which arguments.
		getDetailState().order_type = getIntent().getIntExtra("order_type", 0);
		getDetailState().trade_no = getIntent().getStringExtra("trade_no");
		getDetailState().invoke_source = getIntent().getIntExtra("invoke_source", 0);
		tradeManager = new OrderManager(getLifecycleTracker());
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
		// Must run before the query is issued, since onStart and onResult use stateView and the
		// other bound views.
		this.bindViews();
		this.merchantMode = WNBaseApplication.getInstance().isTestMode();
		// An invoke_source of 1 sends the QR-code detail query, whose reply arrives under the
		// order_qrcode_query_detail tag; any other value uses queryOrderDetail with order_type.
		if (getDetailState().invoke_source == 1) {
			tradeManager.queryQrcodeOrderDetail(getDetailState().trade_no, new WeakReference<HttpDataManager.HttpCallback>(this));
		} else {
			tradeManager.queryOrderDetail(getDetailState().trade_no, getDetailState().order_type, new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	private void bindViews() {
		// StateView draws its loading indicator inside the container layout; it starts in the
		// empty state until onStart switches it to loading.
		this.stateView = new StateView(this, (RelativeLayout) this.findViewById(R.id.container));
		this.stateView.setState(StateView.ViewState.STATE_NULL);
		this.bottomOperationLayout = (LinearLayout) this.findViewById(R.id.bottom_operation);
		this.operateLayout = (LinearLayout) this.findViewById(R.id.layout_operate);
		this.phoneImage = (ImageView) this.findViewById(R.id.operate_phone);
		this.messageImage = (ImageView) this.findViewById(R.id.operate_message);
		this.otherOperateText = (TextView) this.findViewById(R.id.operate_other);
		this.waitPayLayout = (LinearLayout) this.findViewById(R.id.layout_waitPay);
		this.leftPayTimeText = (TextView) this.findViewById(R.id.left_pay_time);
		this.tradeDateText = (TextView) this.findViewById(R.id.trade_date);
		this.tradeNoText = (TextView) this.findViewById(R.id.trade_no);
		this.bizNoLayout = (LinearLayout) this.findViewById(R.id.layout_bizNo);
		this.bizNoText = (TextView) this.findViewById(R.id.biz_no);
		this.deliveryAddressLayout = (LinearLayout) this.findViewById(R.id.delivery_address);
		this.splitView = this.findViewById(R.id.split);
		this.nameLayout = (LinearLayout) this.findViewById(R.id.layout_name);
		this.nameLabel = (TextView) this.findViewById(R.id.label_name);
		this.entityNameText = (TextView) this.findViewById(R.id.entity_name);
		this.addressLayout = (LinearLayout) this.findViewById(R.id.layout_address);
		this.addressLabel = (TextView) this.findViewById(R.id.label_address);
		this.entityAddressText = (TextView) this.findViewById(R.id.entity_address);
		this.phoneLabel = (TextView) this.findViewById(R.id.label_phone);
		this.entityPhoneText = (TextView) this.findViewById(R.id.entity_phone);
		customerAddressLayout = (LinearLayout) this.findViewById(R.id.layout_customer_address);
		this.consigneeNameText = (TextView) this.findViewById(R.id.consignee_name);
		this.consigneePhoneText = (TextView) this.findViewById(R.id.consignee_phone);
		this.consigneeAddressText = (TextView) this.findViewById(R.id.consignee_address);
		this.deliveryNameText = (TextView) this.findViewById(R.id.entity_name_);
		this.deliveryLayout = (LinearLayout) this.findViewById(R.id.layout_delivery);
		this.deliveryText = (TextView) this.findViewById(R.id.entity_delivery);
		this.productLayout = (LinearLayout) this.findViewById(R.id.layout_product);
		this.deliveryCountLayout = (LinearLayout) this.findViewById(R.id.layout_count_delivery);
		this.deliveryAmountText = (TextView) this.findViewById(R.id.count_delivery_amount);
		this.deliveryCashText = (TextView) this.findViewById(R.id.count_delivery_cash);
		this.deliveryChargeText = (TextView) this.findViewById(R.id.count_delivery_charge);
		this.pickupCountLayout = (LinearLayout) this.findViewById(R.id.layout_count_pickup);
		this.pickupAmountText = (TextView) this.findViewById(R.id.count_pickup_amount);
		this.pickupCashText = (TextView) this.findViewById(R.id.count_pickup_cash);
		couponCountLayout = (LinearLayout) this.findViewById(R.id.layout_count_coupon);
		this.couponAmountText = (TextView) this.findViewById(R.id.count_coupon_amount);
		this.couponCashText = (TextView) this.findViewById(R.id.count_coupon_cash);
		this.orderTotalAmountText = (TextView) this.findViewById(R.id.order_total_amount);
		this.orderPayCashText = (TextView) this.findViewById(R.id.order_pay_cash);
		this.orderPayWeibiText = (TextView) this.findViewById(R.id.order_pay_weibi);
		this.bizNoAltLayout = (LinearLayout) this.findViewById(R.id.layout_bizNo_);
		this.bizNoAltText = (TextView) this.findViewById(R.id.biz_no_);
		this.qrCodeLayout = (LinearLayout) this.findViewById(R.id.layout_qr_code);
		this.qrCodeImage = (ImageView) this.findViewById(R.id.qr_code);
		this.countPriceLayout = (LinearLayout) this.findViewById(R.id.count_price);
	}

	/**
	 * This switches to the loading view; onResult and onFailure switch it back.
	 */
	@Override
	public void onStart(String tag) {
		this.stateView.setState(StateView.ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String tag, Boolean isSuccess, String msg, Object data) {
		// Every reply first clears the loading view, whatever its tag or outcome.
		this.stateView.setState(StateView.ViewState.STATE_NULL);
		// The tags are tested one after another and case-insensitively; each reply matches at most
		// one branch. An unknown tag only clears the loading view.
		if (tag.equalsIgnoreCase("order_customer_query_detail") || tag.equalsIgnoreCase("order_merchant_query_detail")) {
			if (!isSuccess) {
				this.showToast(TextUtils.isEmpty(msg) ? "数据获取失败" : msg);
			} else {
				// For the detail tags, data is cast to TradeDetailResponse. When trade_order is
				// null nothing is rendered and no message is shown.
				TradeDetailResponse response = (TradeDetailResponse) data;
				if (response.trade_order != null) {
					getDetailState().orderDetail = response.trade_order;
					this.renderOrderDetail();
				}
			}
		}
		// The QR-code query fills trade_detail rather than trade_order.
		if (tag.equalsIgnoreCase("order_qrcode_query_detail")) {
			if (!isSuccess) {
				this.showToast(TextUtils.isEmpty(msg) ? "数据获取失败" : msg);
			} else {
				TradeDetailResponse response = (TradeDetailResponse) data;
				if (response.trade_detail != null) {
					getDetailState().orderDetail = response.trade_detail;
					// Blocks orders that belong to another entity. If the signed-in entity id
					// differs from the order's trade_entity_id, a non-cancelable alert appears and
					// its only button closes the screen.
					if (getDetailState().invoke_source == 1
							&& AppState.getInstance().getEntity().getEntity_id() != Integer.valueOf(getDetailState().orderDetail
									.getTrade_entity_id())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("提示");
						builder.setMessage("不能查看其它商家的订单!");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
								AccountTradeDetailActivity.this.finish();
							}
						});
						builder.setCancelable(false);
						builder.show();
						// Returning here skips rendering, so nothing from the other entity's order
						// appears behind the alert.
						return;
					}
					this.renderOrderDetail();
				}
			}
		}
		if (tag.equalsIgnoreCase("order_customer_receive")) {
			if (!isSuccess) {
				this.showToast(TextUtils.isEmpty(msg) ? "收货失败" : msg);
			} else {
				// A successful receive reports key_operate 3 to the caller. Delivery reports 2 and
				// the collect dialog reports 4, so the caller can tell the actions apart.
				Intent resultData = new Intent();
				resultData.putExtra("key_operate", 3);
				this.setResult(RESULT_OK, resultData);
				this.finish();
			}
		}
		if (tag.equalsIgnoreCase("order_customer_comment")) {
			if (!isSuccess) {
				this.showToast(TextUtils.isEmpty(msg) ? "评价失败" : msg);
			} else {
				this.showToast("评价成功");
			}
		}
		if (tag.equalsIgnoreCase("order_merchant_delivery")) {
			if (!isSuccess) {
				this.showToast(TextUtils.isEmpty(msg) ? "发货失败" : msg);
			} else {
				Intent resultData = new Intent();
				resultData.putExtra("key_operate", 2);
				this.setResult(RESULT_OK, resultData);
				this.finish();
			}
		}
		// A successful collect does not finish at once. It opens a dialog whose choice depends on
		// trade_pay_flag from the TradePayResponse.
		if (tag.equalsIgnoreCase("order_merchant_collect")) {
			if (!isSuccess) {
				this.showToast(TextUtils.isEmpty(msg) ? "收款失败" : msg);
			} else {
				TradePayResponse response = (TradePayResponse) data;
				this.showCollectSuccessDialog(response.trade_pay_flag);
			}
		}
	}

	@Override
	public void onFailure(String tag, int code) {
		this.stateView.setState(StateView.ViewState.STATE_NULL);
		// The request tag is appended to the server-error text, so the toast shows which call
		// failed.
		this.showToast(this.getString(R.string.server_error) + ", " + tag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1001 comes only from the pay branch of showConfirmDialog. The pay screen's
		// result intent is returned to this screen's caller with the order's trade_note_type
		// added, and then the screen closes.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			data.putExtra("trade_note_type", getDetailState().orderDetail.getTrade_note_type());
			this.setResult(RESULT_OK, data);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending countdown tick, so none runs against a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Builds the whole page from orderDetail in this order: bill number, QR code, date, contact
	 * block, delivery notice, product rows, per-group totals, paid amounts, then the phone,
	 * message and action buttons.
	 */
	private void renderOrderDetail() {
		// Only order_type 1 starts the payment countdown and keeps the primary bill-number row.
		// Every other type hides the wait-pay area and moves the bill number to the alternate row.
		if (getDetailState().order_type == 1) {
			this.startCountdown();
			bizNoText.setText(getDetailState().orderDetail.getTrade_biz_no());
		} else {
			this.waitPayLayout.setVisibility(View.GONE);
			bizNoLayout.setVisibility(View.GONE);
			this.bizNoAltLayout.setVisibility(View.VISIBLE);
			this.bizNoAltText.setText(getDetailState().orderDetail.getTrade_biz_no());
		}
		// The QR code appears only in merchantMode, for types 2 or 5 whose note type does not
		// contain "coupon". It encodes a small JSON text; for trade_no T1 the payload is
		// {"function":"payImmediately","trade_no":"T1"}.
		if ((getDetailState().order_type == 2 || getDetailState().order_type == 5) && merchantMode
				&& !getDetailState().orderDetail.getTrade_note_type().contains("coupon")) {
			qrCodeLayout.setVisibility(View.VISIBLE);
			String qrCodeContent = "{" + "\"function\":\"payImmediately\"," + "\"trade_no\":\"" + getDetailState().orderDetail.getTrade_no() + "\""
					+ "}";
			Bitmap qrBitmap = this.createQrBitmap(qrCodeContent);
			qrCodeImage.setImageBitmap(qrBitmap);
		}
		// For type 3 public-welfare orders in merchantMode, the QR payload carries the bill number
		// under spotproduct_scanqrcode instead of the trade number.
		if (getDetailState().order_type == 3 && merchantMode
				&& getDetailState().orderDetail.getTrade_note_type().contains("public-welfare")) {
			qrCodeLayout.setVisibility(View.VISIBLE);
			String qrCodeContent = "{" + "\"function\":\"spotproduct_scanqrcode\"," + "\"biz_no\":\"" + getDetailState().orderDetail.getTrade_biz_no()
					+ "\"" + "}";
			Bitmap qrBitmap = this.createQrBitmap(qrCodeContent);
			qrCodeImage.setImageBitmap(qrBitmap);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		// The server gives seconds, so the value is multiplied by 1000 to get the milliseconds
		// Date expects. Which timestamp is used depends on invoke_source.
		long trade_date = (getDetailState().invoke_source == 0) ? getDetailState().orderDetail.getTrade_date()
				: getDetailState().orderDetail.getTrade_purchase_date();
		tradeDateText.setText(dateFormat.format(new Date(trade_date * 1000L)));
		tradeNoText.setText(getDetailState().orderDetail.getTrade_no());
		// An exact "public-welfare" note type wins over merchantMode. Name, address and the
		// count/price block are hidden, and only the phone row is relabeled.
		if ("public-welfare".equals(getDetailState().orderDetail.getTrade_note_type())) {
			nameLayout.setVisibility(View.GONE);
			addressLayout.setVisibility(View.GONE);
			phoneLabel.setText("公益电话");
			entityPhoneText.setText(getDetailState().orderDetail.getTrade_entity_cellphone());
			countPriceLayout.setVisibility(View.GONE);
		} else if (merchantMode) {
			nameLabel.setText("商家信息");
			addressLabel.setText("商家地址");
			phoneLabel.setText("商家电话");
			entityNameText.setText(getDetailState().orderDetail.getTrade_entity_name());
			entityPhoneText.setText(getDetailState().orderDetail.getTrade_entity_cellphone());
			entityAddressText.setText(getDetailState().orderDetail.getTrade_entity_address());
			if (deliveryNameText != null && !StringUtils.isEmpty(getDetailState().orderDetail.getTrade_entity_name())) {
				deliveryNameText.setText(getDetailState().orderDetail.getTrade_entity_name());
			}
		} else {
			nameLabel.setText("买家信息");
			addressLabel.setText("买家地址");
			phoneLabel.setText("买家电话");
			// Buyer details come from the delivery address when the order is delivered. Otherwise,
			// with invoke_source 0, they come from the to-user fields and the address row is
			// hidden. Otherwise the address block and its divider are hidden and the entity name
			// is shown.
			if (getDetailState().orderDetail.getTrade_is_delivery() == 1) {
				entityNameText.setText(getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_consignee());
				entityPhoneText.setText(getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_contact());
				entityAddressText.setText(getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_full_addr());
				deliveryNameText.setText(getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_consignee());
			} else if (getDetailState().invoke_source == 0) {
				entityNameText.setText(getDetailState().orderDetail.getTrade_to_user_name());
				entityPhoneText.setText(getDetailState().orderDetail.getTrade_to_cell_phone());
				addressLayout.setVisibility(View.GONE);
				deliveryNameText.setText(getDetailState().orderDetail.getTrade_to_user_name());
			} else {
				deliveryAddressLayout.setVisibility(View.GONE);
				splitView.setVisibility(View.GONE);
				deliveryNameText.setText(getDetailState().orderDetail.getTrade_entity_name());
			}
		}
		// The separate consignee block is filled only for delivered orders in merchantMode; in
		// every other case it is hidden.
		if (merchantMode && getDetailState().orderDetail.getTrade_is_delivery() == 1) {// 是否配送订单, 0不配送,1配送.
			consigneeNameText.setText("收货人:" + getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_consignee());
			consigneePhoneText.setText("联系电话:" + getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_contact());
			consigneeAddressText.setText("收货地址:" + getDetailState().orderDetail.getTrade_delivery_addr().getDelivery_full_addr());
		} else {
			customerAddressLayout.setVisibility(View.GONE);
		}
		// The threshold string is inserted into the HTML as is, followed by 元, with the amount
		// highlighted in the accent color.
		if (getDetailState().orderDetail.getTrade_is_delivery() == 1) {
			final String price = getDetailState().orderDetail.getTrade_delivery_charge_threshold();
			deliveryText.setText(Html.fromHtml("购买送货上门商品满<font color=\"#f6693c\">" + price + "元</font>免配送费"));
		} else {
			deliveryLayout.setVisibility(View.GONE);
		}
		// Clears earlier product rows, so rendering again does not duplicate them.
		this.productLayout.removeAllViews();
		for (TradeProduct product : getDetailState().orderDetail.getTrade_products()) {
			OrderProductView orderProductView = new OrderProductView(this);
			orderProductView.bind(getDetailState().order_type, product, imageLoader, options);
			orderProductView.setInvoke_source(getDetailState().invoke_source);
			// Each row gets its own listener. Immediate evaluation opens the comment dialog for
			// that product; viewing evaluations opens the comment list that matches the product
			// type.
			orderProductView.setProductEvaluationListener(new OrderProductView.ProductEvaluationListener() {
				@Override
				public void onImmediateEvaluation(TradeProduct product) {
					AccountTradeDetailActivity.this.showCommentDialog(product);
				}

				@Override
				public void onViewEvaluation(TradeProduct product) {
					// Seckill products go to their own list, keyed by the product id parsed as an
					// Integer. Other types go to CommentsActivity with comment_type 3, 0 or 1; any
					// other product type sends no comment_type.
					if ("seckill".equals(product.getTrade_product_type())) {
						Intent intent = new Intent(AccountTradeDetailActivity.this, SeckillCommentListActivity.class);
						intent.putExtra("entity_id", AppState.getInstance().getEntity().getEntity_id());
						intent.putExtra("seckill_comm_id", Integer.valueOf(product.getTrade_product_id()));
						AccountTradeDetailActivity.this.startActivity(intent);
					} else {
						Intent intent = new Intent(AccountTradeDetailActivity.this, CommentsActivity.class);
						intent.putExtra("entity_id", AppState.getInstance().getEntity().getEntity_id());
						intent.putExtra("product_id", product.getTrade_product_id());
						if ("spot-product".equals(product.getTrade_product_type())) {// 现货商品.
							intent.putExtra("comment_type", 3);
						} else if ("pre-product".equals(product.getTrade_product_type())) {// 预售商品.
							intent.putExtra("comment_type", 0);
						} else if ("booking-service".equals(product.getTrade_product_type())) {// 预约服务.
							intent.putExtra("comment_type", 1);
						}
						AccountTradeDetailActivity.this.startActivity(intent);
					}
				}
			});
			orderProductView.refresh();
			this.productLayout.addView(orderProductView);
		}
		// Products fall into three groups: non-coupon delivered, non-coupon pickup, and coupon.
		// Each group's row is shown only when its count is above zero.
		int deliveryCount = this.countDeliveryItems(getDetailState().orderDetail.getTrade_products());
		int pickupCount = this.countPickupItems(getDetailState().orderDetail.getTrade_products());
		int couponCount = this.countCouponItems(getDetailState().orderDetail.getTrade_products());
		this.deliveryCountLayout.setVisibility(deliveryCount > 0 ? View.VISIBLE : View.GONE);
		if (deliveryCount > 0) {
			deliveryAmountText.setText("x" + deliveryCount);
			double deliveryPrice = this.sumDeliveryPrice(getDetailState().orderDetail.getTrade_products());
			deliveryCashText.setText(Html.fromHtml("总计:<font color=\"#f6693c\">￥" + this.formatPrice(deliveryPrice) + "</font>"));
			// The delivery fee uses trade_delivery_charge_cash for invoke_source 0 and
			// trade_delivery_charge otherwise. It is rounded to two places by formatPrice.
			BigDecimal deliveryCharge = new BigDecimal((getDetailState().invoke_source == 0) ? getDetailState().orderDetail
					.getTrade_delivery_charge_cash() : getDetailState().orderDetail.getTrade_delivery_charge());
			deliveryChargeText.setText(Html.fromHtml("配送费:<font color=\"#f6693c\">￥" + this.formatPrice(deliveryCharge.doubleValue()) + "</font>"));
		}
		this.pickupCountLayout.setVisibility(pickupCount > 0 ? View.VISIBLE : View.GONE);
		if (pickupCount > 0) {
			double pickupPrice = this.sumPickupPrice(getDetailState().orderDetail.getTrade_products());
			pickupAmountText.setText("x" + pickupCount);
			pickupCashText.setText(Html.fromHtml("总计:<font color=\"#f6693c\">￥" + this.formatPrice(pickupPrice) + "</font>"));
		}
		this.couponCountLayout.setVisibility(couponCount > 0 ? View.VISIBLE : View.GONE);
		if (couponCount > 0) {
			double couponPrice = this.sumCouponPrice(getDetailState().orderDetail.getTrade_products());
			couponAmountText.setText("x" + couponCount);
			couponCashText.setText(Html.fromHtml("总计:<font color=\"#f6693c\">￥" + this.formatPrice(couponPrice) + "</font>"));
		}
		// The line reads "共N件商品" with N from trade_amount, separate from the per-group counts
		// above.
		orderTotalAmountText.setText("共" + getDetailState().orderDetail.getTrade_amount() + "件商品");
		// With invoke_source 0, order_type 1 shows both cash and gold. Other types show cash alone
		// when trade_pay_flag is "1" and gold alone otherwise. invoke_source 1 always shows both,
		// using the cash_total and gold_total fields.
		if (getDetailState().invoke_source == 0) {
			if (getDetailState().order_type == 1) {
				orderPayCashText.setVisibility(View.VISIBLE);
				orderPayWeibiText.setVisibility(View.VISIBLE);
				orderPayCashText.setText(Html.fromHtml("实付:<font color=\"#f6693c\">￥" + this.formatPrice(getDetailState().orderDetail.getTrade_total_cash()) + "</font>"));
				orderPayWeibiText.setText(getDetailState().orderDetail.getTrade_total_gold() + "");
			} else {
				if (getDetailState().orderDetail.getTrade_pay_flag().equals("1")) {
					this.orderPayCashText.setVisibility(View.VISIBLE);
					this.orderPayWeibiText.setVisibility(View.GONE);
					orderPayCashText.setText(Html.fromHtml("实付:<font color=\"#f6693c\">￥" + this.formatPrice(getDetailState().orderDetail.getTrade_total_cash()) + "</font>"));
				} else {
					this.orderPayCashText.setVisibility(View.GONE);
					orderPayWeibiText.setVisibility(View.VISIBLE);
					orderPayWeibiText.setText(Html.fromHtml("实付:<font color=\"#f6693c\">" + getDetailState().orderDetail.getTrade_total_gold() + "</font>"));
				}
			}
		} else {
			orderPayCashText.setVisibility(View.VISIBLE);
			orderPayWeibiText.setVisibility(View.VISIBLE);
			orderPayCashText.setText(Html.fromHtml("实付:<font color=\"#f6693c\">￥" + this.formatPrice(getDetailState().orderDetail.getTrade_cash_total()) + "</font>"));
			orderPayWeibiText.setText(getDetailState().orderDetail.getTrade_gold_total() + "");
		}
		this.phoneImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In merchantMode the entity's phone is dialed; otherwise the to-user's phone.
				String phone = merchantMode ? getDetailState().orderDetail.getTrade_entity_cellphone() : getDetailState().orderDetail
						.getTrade_to_cell_phone();
				PhoneUtils.dial(AccountTradeDetailActivity.this, phone);
			}
		});
		this.messageImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both ids arrive as strings and are parsed here before the chat is opened.
				int remote_account_id = Integer.valueOf(getDetailState().orderDetail.getTrade_to_account_id());
				int entity_id = Integer.valueOf(getDetailState().orderDetail.getTrade_to_entity_id());
				AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
				// Enables auto-connect for this local/remote pair before ChattingActivity starts,
				// using the same ids that are passed in the intent.
				XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), remote_account_id, entity_id);
				Intent intent = new Intent(AccountTradeDetailActivity.this, ChattingActivity.class);
				intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
				intent.putExtra("remote_account_id", remote_account_id);
				intent.putExtra("entity_id", entity_id);
				intent.putExtra("remote_name", getDetailState().orderDetail.getTrade_to_user_name());
				AccountTradeDetailActivity.this.startActivity(intent);
			}
		});
		// Sets up the single action button for the order type. Types 1 and 5 show it only in
		// merchantMode; types 2 and 3 show it only outside merchantMode.
		if (getDetailState().order_type == 1) {
			otherOperateText.setVisibility(merchantMode ? View.VISIBLE : View.GONE);
			otherOperateText.setText("确认付款");
			otherOperateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The timeout flag is set by the countdown. After the deadline a tap only
					// shows a toast and never reaches the pay screen.
					if (getDetailState().timeout) {
						showToast("支付已超时,请重新下单");
					} else {
						showConfirmDialog(1, "确认付款给商家?");
					}
				}
			});
		} else if (getDetailState().order_type == 2) {
			otherOperateText.setVisibility(merchantMode ? View.GONE : View.VISIBLE);
			// Coupon orders of type 2 never show the ship button, even outside merchantMode.
			if (getDetailState().orderDetail.getTrade_note_type().contains("coupon")) {
				otherOperateText.setVisibility(View.GONE);
			} else {
				otherOperateText.setText("确认发货");
				otherOperateText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccountTradeDetailActivity.this.showConfirmDialog(2, "确认给买家发货?");
					}
				});
			}
		} else if (getDetailState().order_type == 5) {
			otherOperateText.setVisibility(merchantMode ? View.VISIBLE : View.GONE);
			// The note type is checked again inside the click handler, so the prompt always
			// matches the order's current detail.
			boolean booking_service = getDetailState().orderDetail.getTrade_note_type().equals("booking-service");
			otherOperateText.setText(booking_service ? "确认服务" : "确认收货");
			otherOperateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean booking_service = getDetailState().orderDetail.getTrade_note_type().equals(
							"booking-service");
					AccountTradeDetailActivity.this.showConfirmDialog(5, booking_service ? "确认商家已完成本次服务?" : "确认收货?");
				}
			});
		} else if (getDetailState().order_type == 3) {// 待收款
																					// .
			if (merchantMode) {
				// For type 3 in merchantMode the whole bottom bar is hidden. Otherwise only the
				// phone/message group is hidden, and the collect button is shown.
				this.bottomOperationLayout.setVisibility(View.GONE);
			} else {
				this.operateLayout.setVisibility(View.GONE);
				this.otherOperateText.setVisibility(View.VISIBLE);
				this.otherOperateText.setText("确认收款");
				this.otherOperateText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccountTradeDetailActivity.this.showConfirmDialog(3, "确认收款?");
					}
				});
			}
		} else if (getDetailState().order_type == 4) {
			// 不显示操作菜单.
			this.bottomOperationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * operate picks the action: 1 opens the pay screen, while 2, 3 and 5 send deliver, collect and
	 * receive requests. Any other value only closes the dialog. The anonymous listener reads
	 * operate, so it must stay effectively final.
	 */
	private void showConfirmDialog(int operate, String text) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		TextView titleText = (TextView) dialog.findViewById(R.id.text_title);
		titleText.setText(text);
		TextView cancelBtn = (TextView) dialog.findViewById(R.id.button1);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView confirmBtn = (TextView) dialog.findViewById(R.id.button2);
		confirmBtn.setText("确定");
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// The dialog is dismissed before the action, so a request that fails leaves only
				// its toast on screen.
				switch (operate) {
				case 1:// 付款.
					Intent intent = new Intent(AccountTradeDetailActivity.this, CommonOrderPayActivity.class);
					// Takes the delivery flag from the first product, so the order must contain at
					// least one product. The trade number is wrapped in a one-element array.
					intent.putExtra("key_is_delivery", getDetailState().orderDetail.getTrade_products()[0].getTrade_product_is_delivery());
					intent.putExtra("key_trade_no", new String[] { getDetailState().orderDetail.getTrade_no() });
					intent.putExtra("key_deadline", getDetailState().orderDetail.getTrade_payment_deadline());
					intent.putExtra("key_total_cash", getDetailState().orderDetail.getTrade_total_cash() + "");
					intent.putExtra("key_total_gold", getDetailState().orderDetail.getTrade_total_gold() + "");
					startActivityForResult(intent, 1001);
					break;
				case 2:// 发货.
					tradeManager.deliverOrder(getDetailState().orderDetail.getTrade_biz_no(),
							new WeakReference<HttpDataManager.HttpCallback>(AccountTradeDetailActivity.this));
					break;
				case 3:// 收款.
					// The category code comes from the note type for invoke_source 0 and from
					// trade_type otherwise. The matching "0"/"1" source flag is sent with it.
					tradeManager.collectOrder(
							getDetailState().orderDetail.getTrade_biz_no(),
							SearchParams.categoryToCode(getDetailState().invoke_source == 0 ? getDetailState().orderDetail
									.getTrade_note_type() : getDetailState().orderDetail.getTrade_type()),
							getDetailState().invoke_source == 0 ? "0" : "1",
							new WeakReference<HttpDataManager.HttpCallback>(AccountTradeDetailActivity.this));
					break;
				case 5:// 确认收货或服务.
					tradeManager.receiveOrder(getDetailState().orderDetail.getTrade_biz_no(),
							new WeakReference<HttpDataManager.HttpCallback>(AccountTradeDetailActivity.this));
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Collects a star rating and text for one product and sends them. The dialog stays open, with
	 * a toast, while the text is empty.
	 */
	private void showCommentDialog(final TradeProduct product) {
		final Dialog dialog = new Dialog(this, R.style.createCommentDialog);
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_ticket_comment, null);
		final RatingBar ratings = (RatingBar) layout.findViewById(R.id.comment_starts);
		final EditText content = (EditText) layout.findViewById(R.id.comment_content);
		TextView cancel = (TextView) layout.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView sure = (TextView) layout.findViewById(R.id.btn_sure);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(content.getText().toString())) {
					showToast("评价内容不能为空");
				} else {
					// Toggles the soft keyboard off before sending, so it does not stay up after
					// the dialog closes.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					// The reply arrives under the comment tag in onResult, which only shows a
					// toast; the product rows are not refreshed.
					tradeManager.createComment(product.getTrade_product_id(), product.getTrade_product_type(), ratings.getRating(), content.getText().toString(),
							new WeakReference<HttpDataManager.HttpCallback>(AccountTradeDetailActivity.this));
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(layout);
		dialog.show();
	}

	// 展示收款成功对话框.
	private void showCollectSuccessDialog(final String trade_pay_flag) {
		// Reuses the confirm layout. Its buttons are looked up after show(), and each path closes
		// this screen.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		TextView titleText = (TextView) dialog.findViewById(R.id.text_title);
		titleText.setText("收款成功");
		// The cancel path finishes without calling setResult; only the "我的账户" path reports
		// key_operate 4.
		TextView contentText = (TextView) dialog.findViewById(R.id.text);
		contentText.setText("您已成功完成收款,如需查询余额请到我的账户.");
		TextView cancelButton = (TextView) dialog.findViewById(R.id.button1);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AccountTradeDetailActivity.this.finish();
			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("我的账户");
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// A pay flag of "1" opens the cash history. Any other value, including empty or
				// null, opens the pay history for the signed-in account.
				if (!TextUtils.isEmpty(trade_pay_flag) && trade_pay_flag.equals("1")) {
					startActivity(new Intent(AccountTradeDetailActivity.this, AccountCashHistoryActivity.class));
				} else {
					String accountId = AppState.getInstance().getAccountInfo().getAccountId();
					Intent intent = new Intent(AccountTradeDetailActivity.this, AccountPayHistoryAcitivty.class);
					intent.putExtra("account_id", accountId);
					startActivity(intent);
				}
				Intent data = new Intent();
				data.putExtra("key_operate", 4);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Each tick recomputes the time left from the deadline, so a delayed tick does not drift. The
	 * first update appears one second after rendering.
	 */
	private void startCountdown() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The deadline is in seconds and is scaled to milliseconds to compare with the
				// current time.
				long leftTime = (getDetailState().orderDetail.getTrade_payment_deadline() * 1000L) - new Date().getTime();
				if (leftTime < 0) {
					leftPayTimeText.setText(merchantMode ? "支付已超时,请重新下单" : "支付已超时,无效订单");
					getDetailState().timeout = true;
				} else {
					// Example: 3,725,000 ms left gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 =
					// 5 seconds, shown as "1小时2分钟5秒". Zero-valued units are left out of the text.
					long hours = leftTime / (60 * 60 * 1000);
					long minutes = ((leftTime / 60000) % 60);
					long seconds = (leftTime / 1000) % 60;
					StringBuilder content = new StringBuilder();
					content.append("支付剩余时间: ");
					if (hours > 0) {content.append(hours).append("小时"); }
					if (minutes > 0) {content.append(minutes).append("分钟"); }
					if (seconds > 0) {content.append(seconds).append("秒"); }
					leftPayTimeText.setText(content.toString());
					// The tick reschedules itself only while time remains. The timeout branch does
					// not reschedule, so ticking stops after the message and flag are set.
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	/**
	 * Rounds half-up to two decimals and always prints two decimals. Examples: 3.5 prints "3.50",
	 * and 0.125 becomes 0.13. A double such as 1.005 is stored slightly below that value and
	 * becomes "1.00".
	 */
	private String formatPrice(double price) {
		DecimalFormat df = new DecimalFormat("#0.00");
		// new BigDecimal(double) takes the exact binary value of the double, so the rounding works
		// on that value rather than on the decimal text.
		BigDecimal b = new BigDecimal(price);
		return df.format(b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	}

	/**
	 * Draws a black-on-white bitmap of about 150 by 150 dp from the encoded matrix. It returns
	 * null when encoding fails, and setImageBitmap then shows no image.
	 */
	private Bitmap createQrBitmap(String content) {
		Bitmap bitmap;
		try {
			QRCodeWriter writer = new QRCodeWriter();
			int qrCodeWidth = this.dp2px(150);
			int qrCodeHeight = this.dp2px(150);
			BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, qrCodeWidth, qrCodeHeight);
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// Pixels are stored row by row at index y * width + x, which is the layout setPixels
			// reads with a stride equal to the width.
			int[] pixel = new int[qrCodeWidth * qrCodeHeight];
			for (int y = 0; y < qrCodeHeight; y++) {
				for (int x = 0; x < qrCodeWidth; x++) {
					if (bitMatrix.get(x, y)) {
						pixel[y * qrCodeWidth + x] = 0xff000000;
					} else {
						pixel[y * qrCodeWidth + x] = 0xffffffff;
					}
				}
			}
			// RGB_565 is enough because only opaque black and white are drawn.
			bitmap = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixel, 0, qrCodeWidth, 0, 0, qrCodeWidth, qrCodeHeight);
		} catch (WriterException e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel. At density 1.5, 150 dp gives
	 * 225.5, which truncates to 225. At density 2.0 it gives 300.
	 */
	public int dp2px(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) ((dp * density) + 0.5f);
	}

	/**
	 * Adds up quantities of non-coupon products whose delivery flag is 1. invoke_source picks
	 * trade_product_amount or trade_amount.
	 */
	private int countDeliveryItems(final TradeProduct[] products) {
		int count = 0;
		for (TradeProduct product : products) {
			if (!"coupon".equals(product.getTrade_product_type())) {
				if (product.getTrade_product_is_delivery() == 1) {// 0不配送,1配送.
					count += Integer.valueOf((getDetailState().invoke_source == 0) ? product
							.getTrade_product_amount() : product.getTrade_amount());
				}
			}
		}
		return count;
	}

	/**
	 * Returns the sum of unit price times quantity for the same products countDeliveryItems
	 * counts. For example, 12.5 × 3 plus 8 × 1 gives 45.5, which formatPrice shows as "45.50".
	 */
	private double sumDeliveryPrice(final TradeProduct[] products) {
		BigDecimal totalCash = new BigDecimal(0);
		for (TradeProduct product : products) {
			if (!"coupon".equals(product.getTrade_product_type())) {
				if (product.getTrade_product_is_delivery() == 1) {// 0不配送,1配送.
					// The multiplication is done in BigDecimal and converted to double only at the
					// end. invoke_source selects between the unit-price and quantity field pairs.
					totalCash = totalCash.add((new BigDecimal((getDetailState().invoke_source == 0) ? product
							.getTrade_product_unit_price() : product.getTrade_unit_price())).multiply(new BigDecimal(
							(getDetailState().invoke_source == 0) ? product.getTrade_product_amount() : product
									.getTrade_amount())));
				}
			}
		}
		return totalCash.doubleValue();
	}

	/**
	 * Pickup is the complement of delivery among non-coupon products: only a delivery flag of 0
	 * counts. Products with any other flag fall in neither group.
	 */
	private int countPickupItems(final TradeProduct[] products) {
		int count = 0;
		for (TradeProduct product : products) {
			if (!"coupon".equals(product.getTrade_product_type())) {
				if (product.getTrade_product_is_delivery() == 0) {// 0不需配送,1配送.
					count += Integer.valueOf((getDetailState().invoke_source == 0) ? product.getTrade_product_amount()
							: product.getTrade_amount());
				}
			}
		}
		return count;
	}

	/**
	 * Uses the same filter as countPickupItems, so the pickup count and its total always cover the
	 * same products.
	 */
	private double sumPickupPrice(final TradeProduct[] products) {
		BigDecimal totalCash = new BigDecimal(0);
		for (TradeProduct product : products) {
			if (!"coupon".equals(product.getTrade_product_type())) {
				if (product.getTrade_product_is_delivery() == 0) {// 0不需配送,1配送.
					totalCash = totalCash.add((new BigDecimal((getDetailState().invoke_source == 0) ? product
							.getTrade_product_unit_price() : product.getTrade_unit_price())).multiply(new BigDecimal(
							(getDetailState().invoke_source == 0) ? product.getTrade_product_amount() : product
									.getTrade_amount())));
				}
			}
		}
		return totalCash.doubleValue();
	}

	/**
	 * Counts coupon products of any delivery flag.
	 */
	private int countCouponItems(final TradeProduct[] products) {
		int count = 0;
		for (TradeProduct product : products) {
			if ("coupon".equals(product.getTrade_product_type())) {
				count += Integer.valueOf((getDetailState().invoke_source == 0) ? product.getTrade_product_amount()
						: product.getTrade_amount());
			}
		}
		return count;
	}

	private double sumCouponPrice(final TradeProduct[] products) {
		BigDecimal totalCash = new BigDecimal(0);
		for (TradeProduct product : products) {
			// Unlike countCouponItems, this sum also requires a delivery flag of 0, so a coupon
			// flagged for delivery adds to the coupon count but not to the coupon total.
			if (product.getTrade_product_is_delivery() == 0 && "coupon".equals(product.getTrade_product_type())) {
				totalCash = totalCash.add((new BigDecimal((getDetailState().invoke_source == 0) ? product
						.getTrade_product_unit_price() : product.getTrade_unit_price())).multiply(new BigDecimal(
						(getDetailState().invoke_source == 0) ? product.getTrade_product_amount() : product
								.getTrade_amount())));
			}
		}
		return totalCash.doubleValue();
	}
}
