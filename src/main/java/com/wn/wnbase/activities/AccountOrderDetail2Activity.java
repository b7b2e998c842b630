/*
 * Shows the detail screen for one trade record passed in through the intent, in either merchant or
 * personal mode depending on the application's test-mode flag. onCreate stores the record and a
 * business flag in the persisted DetailState, builds the views and asks CommonAccountManager for
 * the full detail. onResult receives that reply and every later action reply, dispatched by tag,
 * and fills the views through bindOrderDetail. The record's order type decides which of the chat,
 * confirm, complete and comment buttons are revealed. Each button either opens another screen or
 * shows a dialog whose request replies through the same callback, and successful actions set
 * static refresh flags on the order list screens.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.managers.XMPPChatManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import merchant.account.AccountInfo;
import merchant.catalog2.MerchantEntity2;
import merchant.comment.TradeDetail;
import merchant.comment.TradeDetailResponse;
import merchant.comment.TradePayFlagResponse;
import merchant.comment.TradeRecord;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.task.TaskController;

/**
 * The activity is its own HttpCallback; every request gets a WeakReference to it, so replies come
 * back to onStart, onResult and onFailure here.
 */
public class AccountOrderDetail2Activity extends BaseActivity implements HttpCallback {

	private StateView stateView;
	// 消息
	private ImageView chatButton;
	// 确认付款
	private TextView confirmButton;
	// 确认服务完成
	private TextView completeButton;
	// 点评
	private TextView commentButton;

	// 标题
	private TextView titleView;
	// 描述
	private TextView descView;
	// 价格
	private TextView priceView;
	// 商家信息
	private TextView merchantNameView;
	private TextView merchantTellView;
	private TextView merchantAddressView;
	private LinearLayout merchantLayout;
	// 服务信息
	private TextView serviceNameView;
	private TextView serviceTellView;
	private TextView serviceAddressView;
	private LinearLayout serviceLayout;
	// 订单信息
	private TextView orderTimeView;
	private TextView serviceTypeView;
	private TextView serviceTimeView;
	private TextView bizNoView;

	/**
	 * Sends the order detail, receive-money and receive-goods requests; each reply arrives in
	 * onResult under its own tag.
	 */
	private CommonAccountManager tradeManager;
	/**
	 * Used only to send the comment written in the merchant comment dialog.
	 */
	private ReservationManager commentManager;

	/**
	 * Set once in onCreate, before initViews, because initViews and the click handlers branch on
	 * it for labels, visibility and which request is sent.
	 */
	private boolean isMerchant;

	/**
	 * orderRecord comes from the intent, orderDetial from the detail reply and stays null until
	 * that reply succeeds, and biz_flag is forwarded with the detail query.
	 */
	protected static class DetailState extends PersistenceState {
		private TradeRecord orderRecord;
		private TradeDetail orderDetial;
		private String biz_flag; // 业务类型标识

	}

	/**
	 * Casts the base activity's persistence object, which createPersistence below supplies as a
	 * DetailState.
	 */
	public DetailState getDetailState() {
		return (DetailState) getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		return new DetailState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_account_order_detail2);
		setTitle("订单详情");
		// The "order" extra must be present: initViews and the detail query both read orderRecord
		// straight away.
		getDetailState().orderRecord = (TradeRecord) getIntent()
				.getSerializableExtra("order");
		getDetailState().biz_flag = getIntent().getStringExtra("biz_flag");

		isMerchant = WNBaseApplication.getInstance().isTestMode();
		// initViews must run before the query is sent, because the callback's onStart uses the
		// state view that initViews creates.
		initViews();
		tradeManager = new CommonAccountManager(new TaskController());
		commentManager = new ReservationManager(new TaskController());
		// The reply comes to onResult with tag "account_order_detail" and fills orderDetial.
		tradeManager.queryOrderDetail(getDetailState().orderRecord.getTrade_no(),getDetailState().biz_flag,
				new WeakReference<HttpCallback>(this));
	}

	/**
	 * 实例化组件
	 */
	private void initViews() {
		// 帮助或者错误提示层
		stateView = new StateView(this,
				(RelativeLayout) findViewById(R.id.container));
		// The state view starts empty; onStart shows it loading and every reply resets it.
		stateView.setState(ViewState.STATE_NULL);
		// 消息
		chatButton = (ImageView) findViewById(R.id.detail_chat);
		chatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In merchant mode the local side is the logged-in account and the remote side is
				// the trade's target account and entity; otherwise the local side is the current
				// entity's account and the entity id sent is 0.
				if (isMerchant) {
					// Integer.valueOf parses the string fields, so they must hold decimal digits
					// or a NumberFormatException is thrown.
					int who = Integer.valueOf((getDetailState().orderRecord)
							.getTrade_to_account());
					int entityID = Integer.valueOf((getDetailState().orderRecord)
							.getTrade_to_entity_id());
					final AccountInfo mineBaseInfo = AppState.getInstance()
							.getAccountInfo();
					XMPPChatManager.getInstance().enableAutoConnect(
							Integer.parseInt(mineBaseInfo.getAccountId()), who,
							entityID);
					Intent intentWeb = new Intent(AccountOrderDetail2Activity.this,
							ChattingActivity.class);
					intentWeb.putExtra("local_account_id",
							Integer.parseInt(mineBaseInfo.getAccountId()));
					intentWeb.putExtra("remote_account_id", who);
					intentWeb.putExtra("entity_id", entityID);
					intentWeb
							.putExtra("remote_name",
									(getDetailState().orderRecord)
											.getTrade_entity_name());
					AccountOrderDetail2Activity.this.startActivity(intentWeb);
				} else {
					int who = Integer.valueOf((getDetailState().orderRecord)
							.getTrade_to_account());
					MerchantEntity2 entityInfo = AppState.getInstance()
							.getEntity();
					XMPPChatManager.getInstance().enableAutoConnect(
							entityInfo.getEntity_account_id(), who, 0);
					Intent intentWeb = new Intent(AccountOrderDetail2Activity.this,
							ChattingActivity.class);
					intentWeb.putExtra("local_account_id",
							entityInfo.getEntity_account_id());
					intentWeb.putExtra("remote_account_id", who);
					intentWeb.putExtra("entity_id", 0);
					intentWeb
							.putExtra("remote_name",
									(getDetailState().orderRecord)
											.getTrade_to_user_name());
					AccountOrderDetail2Activity.this.startActivity(intentWeb);
				}

			}
		});
		// 确认付款
		confirmButton = (TextView) findViewById(R.id.detail_confirm);
		// Merchant mode labels this button as confirming payment and opens the trade screen;
		// personal mode labels it as confirming receipt and asks before sending receiveMyMoney.
		confirmButton.setText(isMerchant ? "确认付款" : "确认收款");
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMerchant) {// 商家确认付款操作
					Intent intent = new Intent(AccountOrderDetail2Activity.this,
							CommonTradeActivity.class);
					intent.putExtra("trade_no", (getDetailState().orderRecord).getTrade_no());
					intent.putExtra("object", (getDetailState().orderRecord));
					// invoke_source 1004 and the payment deadline, parsed to a long, go along as
					// extras with the record and its trade number.
					intent.putExtra("invoke_source", 1004);
					intent.putExtra("trade_end",
							Long.valueOf(
									(getDetailState().orderRecord).getPayment_deadline()));
					AccountOrderDetail2Activity.this.startActivity(intent);
					// This screen closes as soon as the trade screen is started.
					AccountOrderDetail2Activity.this.finish();
				} else if (getDetailState().orderDetial != null) {// 个人确认收款操作
					// Taps do nothing until the detail reply has filled orderDetial, because the
					// request sends its business number.
					showActionDialog(102);
				}
			}
		});
		// 确认服务完成
		completeButton = (TextView) findViewById(R.id.detail_complete);
		completeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The business number comes from orderDetial and reaches the dialog as args[0], so
				// taps before the detail loads are ignored.
				if (getDetailState().orderDetial == null) {
					return;
				}
				showActionDialog(103, (getDetailState().orderDetial).getTrade_biz_no());
			}
		});
		// 评价
		commentButton = (TextView) findViewById(R.id.detail_comment);
		commentButton.setText(isMerchant ? "立即评价" : "查看评价");
		commentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Merchant mode writes a comment in a dialog; personal mode opens the comment list
				// for the current entity, passing this record's trade_comm_id as product_id and
				// comment_type 1.
				if (isMerchant) {
					showCommentDialog((getDetailState().orderRecord));
				} else {
					Intent intent = new Intent(AccountOrderDetail2Activity.this,
							CommentsActivity.class);
					intent.putExtra("entity_id", AppState.getInstance().getEntity()
							.getEntity_id());
					intent.putExtra("product_id", (getDetailState().orderRecord).getTrade_comm_id());
					intent.putExtra("comment_type", 1);
					startActivity(intent);
				}

			}
		});
		// 标题
		titleView = (TextView) findViewById(R.id.detail_title);
		// 描述
		descView = (TextView) findViewById(R.id.detail_desc);
		// 价格
		priceView = (TextView) findViewById(R.id.detail_price);
		// The price line is shown only in personal mode, though bindOrderDetail sets its text in
		// both modes.
		priceView.setVisibility(isMerchant ? View.GONE : View.VISIBLE);

		// 商家信息
		merchantNameView = (TextView) findViewById(R.id.merchant_name);
		merchantTellView = (TextView) findViewById(R.id.merchant_tell);
		merchantAddressView = (TextView) findViewById(R.id.merchant_address);
		merchantLayout = (LinearLayout) findViewById(R.id.detail_merchant);

		// 服务信息
		serviceNameView = (TextView) findViewById(R.id.service_name);
		serviceTellView = (TextView) findViewById(R.id.service_tell);
		serviceAddressView = (TextView) findViewById(R.id.service_address);
		serviceLayout = (LinearLayout) findViewById(R.id.detail_service);

		// 订单信息
		orderTimeView = (TextView) findViewById(R.id.order_time);
		serviceTypeView = (TextView) findViewById(R.id.service_type);
		serviceTimeView = (TextView) findViewById(R.id.service_time);
		bizNoView = (TextView) findViewById(R.id.detail_bizNo);

		// 是否显示按钮
		switch ((getDetailState().orderRecord).getOrder_Type()) {
		// This switch only reveals views and never hides any. Type 1: chat for both, plus confirm
		// for merchants. Type 2: complete for merchants, chat otherwise. Type 3: comment for
		// merchants, confirm otherwise. Type 4: comment for personal accounts only. Other values
		// reveal nothing.
		case 1:
			chatButton.setVisibility(View.VISIBLE);
			if (isMerchant) {
				confirmButton.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (isMerchant) {
				completeButton.setVisibility(View.VISIBLE);
			} else {
				chatButton.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (isMerchant) {
				commentButton.setVisibility(View.VISIBLE);
			} else {
				confirmButton.setVisibility(View.VISIBLE);
			}
			break;
		case 4:
			if (!isMerchant) {
				commentButton.setVisibility(View.VISIBLE);
			}
			break;
		default:

			break;
		}
	}

	/**
	 * 界面赋值
	 */
	private void bindOrderDetail() {
		// 标题
		titleView.setText((getDetailState().orderDetial).getTrade_comm_name());
		// 描述
		descView.setText((getDetailState().orderDetial).getTrade_comm_desc());
		// 价格
		priceView.setText("价格: " + (getDetailState().orderDetial).getTrade_price() + "元");
		// 商家信息
		if (isMerchant) {
			// Reached only from onResult once orderDetial is non-null; merchant mode shows the
			// merchant block and hides the service block.
			merchantLayout.setVisibility(View.VISIBLE);
			serviceLayout.setVisibility(View.GONE);
			merchantNameView.setText((getDetailState().orderDetial).getTrade_entity_name());
			merchantTellView.setText((getDetailState().orderDetial).getTrade_entity_cellphone());
			merchantAddressView.setText("商家地址: "
					+ (getDetailState().orderDetial).getTrade_entity_address());
		} else {
			merchantLayout.setVisibility(View.GONE);
			// The customer block is revealed only for home service with a delivery address;
			// otherwise it keeps the layout's own visibility.
			if ((getDetailState().orderDetial).getTrade_is_home_service() == 1
					&& (getDetailState().orderDetial).getTrade_delivery_addr() != null) {
				serviceLayout.setVisibility(View.VISIBLE);
				serviceNameView.setText("客户姓名: "
						+ (getDetailState().orderDetial).getTrade_delivery_addr()
								.getDelivery_consignee());
				serviceTellView.setText((getDetailState().orderDetial).getTrade_delivery_addr()
						.getDelivery_contact());
				serviceAddressView.setText("客户地址: "
						+ (getDetailState().orderDetial).getTrade_delivery_addr()
								.getDelivery_full_addr());
			}
		}
		// 订单信息
		long time = Long.valueOf((getDetailState().orderDetial).getTrade_purchase_date());
		orderTimeView.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm")
				.format(new Date(time * 1000)));
		// 服务方式
		serviceTypeView.setText((getDetailState().orderDetial).getTrade_delivery_addr() != null
				&& (getDetailState().orderDetial).getTrade_delivery_addr()
				.getHas_shipping() == 1 ? "上门服务" : "到店服务");
		// 服务时间
		StringBuilder builder = new StringBuilder();
		// The service date comes from the device's current date plus the flag's offset, not from
		// any date stored in the detail.
		Calendar calendar = Calendar.getInstance();
		switch ((getDetailState().orderDetial).getTrade_service_time_flag()) {
		case 0:// today
			builder.append(new SimpleDateFormat("yyyy.MM.dd ").format(new Date(calendar
					.getTimeInMillis())));
			break;
		case 1:// tommorrow
			// Calendar is lenient by default, so day + 1 past the month's end rolls over: day 31
			// plus 1 becomes the first of the next month.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH) + 1);
			builder.append(new SimpleDateFormat("yyyy.MM.dd ").format(new Date(calendar
					.getTimeInMillis())));
			break;
		case 2:// the day after tommorrow
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH) + 2);
			builder.append(new SimpleDateFormat("yyyy.MM.dd ").format(new Date(calendar
					.getTimeInMillis())));
			break;
		// Any other flag adds no date, leaving only the time range.
		default:
			break;
		}
		// Example: flag 0 with start "09:00" and end "11:00" gives today's date as yyyy.MM.dd, a
		// space, then "09:00-11:00".
		builder.append((getDetailState().orderDetial).getTrade_service_start_time()).append("-");
		builder.append((getDetailState().orderDetial).getTrade_service_end_time());
		serviceTimeView.setText(builder.toString());
		// 编号
		bizNoView.setText((getDetailState().orderDetial).getTrade_biz_no());
	}

	/**
	 * Every request started through this callback shows the loading state.
	 */
	@Override
	public void onStart(String tag) {
		stateView.setState(ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String tag, Boolean result, String message, Object data) {
		// The state view is cleared first for every tag, whatever the result.
		stateView.setState(ViewState.STATE_NULL);
		// Tags are checked in sequence rather than as an else-if chain; a reply's tag can equal at
		// most one of these literals.
		if (tag.equals("account_order_detail")) {
			if (!result) {
				showToast(TextUtils.isEmpty(message) ? "获取订单详情失败" : message);
			} else {
				// A successful reply with a null detail leaves the views unbound and orderDetial
				// null, so the personal confirm and complete buttons keep ignoring taps.
				getDetailState().orderDetial = ((TradeDetailResponse) data).getTradeDetial();
				if (getDetailState().orderDetial != null) {
					bindOrderDetail();
				}
			}
		}
		// Success sets the customer order list's static refresh flag with pending tab 2 and closes
		// this screen.
		if (tag.equals("receive_my_goods")) {
			if (result) {
				completeButton.setVisibility(View.GONE);
				commentButton.setVisibility(View.VISIBLE);
				AccountOrderCustomerRecordActivity.needsRefresh = true;
				AccountOrderCustomerRecordActivity.pendingTab = 2;
				finish();
			} else {
				showToast(TextUtils.isEmpty(message) ? "服务完成失败" : message);
			}
		}
		// data is cast to TradePayFlagResponse, whose pay flag picks the destination in the
		// receipt dialog.
		if (tag.equals("receive_my_money")) {
			if (result) {
				confirmButton.setVisibility(View.GONE);
				commentButton.setVisibility(View.VISIBLE);
				AccountOrderMerchantRecordActivity.needsRefresh = true;
				// The same signal to the merchant order list, with tab 3. This screen stays open
				// until a button in the receipt dialog finishes it.
				AccountOrderMerchantRecordActivity.pendingTab = 3;
				showReceiptDialog(((TradePayFlagResponse) data)
						.trade_pay_flag);
			} else {
				showToast(TextUtils.isEmpty(message) ? "收款失败" : message);
			}
		}
		// A created comment closes this screen.
		if (tag.equals("create_comment")) {
			if (!result) {
				showToast(TextUtils.isEmpty(message) ? "评价失败" : message);
			} else {
				finish();
			}

		}

	}

	/**
	 * Transport failures for any tag end the loading state and show the server error string with
	 * the numeric code appended.
	 */
	@Override
	public void onFailure(String tag, int code) {
		stateView.setState(ViewState.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:"
				+ code);
	}

	/**
	 * @param id
	 *            操作类型：102 确认收款，103 确认服务完成
	 */
	private void showActionDialog(final int id, final String... args) {
		// Reuses the confirm layout with two buttons: cancel only dismisses, confirm dismisses and
		// then sends the request chosen by id.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		TextView text = (TextView) dialog.findViewById(R.id.text_title);
		// The prompt depends on the mode, not on id.
		text.setText(isMerchant ? "确认该项服务已完成？" : "是否执行该动作");
		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText("取消");
		button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("确定");
		button2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (id) {
				case 102:
					// Sends the record's notification id and the detail's business number with the
					// fixed strings "1" and "5"; the reply comes back tagged "receive_my_money".
					tradeManager
							.receiveMyMoney(
									getDetailState().orderRecord.getNotifica_id(),
									getDetailState().orderDetial.getTrade_biz_no(),
									String.valueOf(1),
									String.valueOf(5),
									new WeakReference<HttpCallback>(
											AccountOrderDetail2Activity.this));
					break;
				case 103:
					// args[0] must be the business number, which the complete button passes; the
					// reply comes back tagged "receive_my_goods".
					tradeManager.receiveMyGoods(args[0],
							new WeakReference<HttpCallback>(
									AccountOrderDetail2Activity.this));
					break;

				default:
					break;
				}

			}
		});
		dialog.show();

	}

	/**
	 * Collects a star rating and text for the given record and sends them with its trade number;
	 * the reply comes back tagged "create_comment".
	 */
	private void showCommentDialog(final TradeRecord record) {
		final Dialog dialog = new Dialog(this,
				R.style.createCommentDialog);

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_ticket_comment, null);
		final RatingBar ratingBar = (RatingBar) view
				.findViewById(R.id.comment_starts);
		final EditText contentEdit = (EditText) view
				.findViewById(R.id.comment_content);
		TextView cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		TextView sureButton = (TextView) view.findViewById(R.id.btn_sure);
		sureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both checks must pass before anything is sent: a zero rating or empty text only
				// shows a toast and leaves the dialog open.
				if (ratingBar.getRating() == 0f) {
					showToast("请为代金券打分");
				} else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
					showToast("说点什么吧");
				} else {
					// Toggles the soft keyboard, then dismisses the dialog before sending.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 2);
					dialog.dismiss();
					// The rating is sent as the float's string form, so 4 stars gives "4.0".
					commentManager
							.createComment(record.getTrade_no(), ratingBar.getRating() + "",
									contentEdit.getText().toString(),
									new WeakReference<HttpCallback>(
											AccountOrderDetail2Activity.this));
				}

			}
		});

		dialog.setContentView(view);
		dialog.show();

	}

	/**
	 * Both buttons dismiss the dialog and finish this screen; cancel does nothing else.
	 */
	private void showReceiptDialog(final String trade_pay_flag) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.text_title);
		title.setText("收款成功");
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("您已成功完成收款,如需查询余额请到我的账户.");

		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText("取消");
		button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("我的账户");
		button2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Flag "1" opens the cash history; any other value, including null or empty, opens
				// the pay history for the logged-in account id.
				if (!TextUtils.isEmpty(trade_pay_flag) && trade_pay_flag.equals("1")) {// 需要提现操作
					Intent intent = new Intent(
							AccountOrderDetail2Activity.this,
							AccountCashHistoryActivity.class);
					startActivity(intent);
				} else {
					String accountID = AppState.getInstance().getAccountInfo()
							.getAccountId();
					Intent intent = new Intent(
							AccountOrderDetail2Activity.this,
							AccountPayHistoryAcitivty.class);
					intent.putExtra("account_id", accountID);
					startActivity(intent);
				}
				// This screen finishes in both branches after the history screen is started.
				finish();
			}
		});
		dialog.show();
	}

}
