/*
 * Shows one tab of an order list, for either a customer or a merchant account, in a
 * pull-to-refresh list whose rows come from records kept in the fragment's persistent state.
 * Requests go through CommonAccountManager with this fragment as the callback; onStart, onResult
 * and onFailure drive the loading view, append each returned page, and show dialogs or toasts.
 * bindRecord sets up each row. Its buttons depend on account type and order type, and they lead to
 * payment, chat, delivery, confirmation or comment screens. On the pending-payment tab a repeating
 * task rewrites each visible row's countdown every second until onDestroy removes it.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountOrderCustomerRecordActivity;
import com.wn.wnbase.activities.AccountOrderDetail2Activity;
import com.wn.wnbase.activities.AccountOrderDetailActivity;
import com.wn.wnbase.activities.AccountOrderMerchantRecordActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.activities.SeckillCommentCreateActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.ShareActivity;
import com.wn.wnbase.activities.TicketCommentsActivity;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeDiffUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.comment.DeliveryAddress;
import merchant.comment.OrderPayment;
import merchant.comment.TradePayFlagResponse;
import merchant.comment.TradeRecord;
import merchant.comment.TradeRecordListResponse;
import com.wn.merchant.R;
import merchant.session.AppState;

/**
 * One instance serves three roles: it is the list's item-click and refresh listener (set in
 * onCreateView) and the weakly held HttpCallback passed to every account request, so all replies
 * come back to onResult, onStart or onFailure here.
 */
public class AccountOrderRecordFragment extends BaseFragment implements AdapterView.OnItemClickListener, HttpCallback, PullToRefreshBase.OnRefreshListener2 {

	private static final String TAG = "AccountOrderRecordFragment";
	private PullToRefreshListView listView;
	private OrderRecordAdapter adapter;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions displayOptions;
	private CommonAccountManager accountManager;
	/**
	 * Set when a load is asked for before accountType is known; onResume then clears any records
	 * and loads again from the start.
	 */
	private boolean needsRefresh;
	/**
	 * The host activity, cast in onAttach. It is null when the host does not implement
	 * TabSwitchListener, and selectTab then falls back to checking the concrete activity class.
	 */
	private TabSwitchListener listener;
	/**
	 * Note type of the record whose confirm button was pressed last; showReceiveGoodsDialog reads
	 * it to choose the success message, since the server reply does not carry it.
	 */
	private String lastNoteType;
	/**
	 * Static, so every instance shares one handler; the static block creates it on the looper of
	 * the thread that first loads the class.
	 */
	private static Handler handler;
	/**
	 * Wraps the content area; its loading state doubles as the busy flag that both refresh
	 * handlers check before sending a request.
	 */
	protected StateView stateView;
	static {
		handler = new Handler();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface throws ClassCastException here, which
			// is caught so attaching still succeeds.
			listener = (TabSwitchListener) activity;
		} catch (Exception e) {
			// gracefully handle not being implemented.
			Log.d(TAG, "activity error!!!!! not a specified listener");
			listener = null;
		}
	}

	/**
	 * 我的订单记录的Adapter
	 */
	public class OrderRecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public OrderRecordAdapter(Context mContext) {
			// Rows are inflated with a null parent, so layout parameters come from the list rather
			// than from the row root.
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Records stay null until the first successful result, so an empty count is shown
			// instead of failing.
			if (getState().orderRecords == null) {
				return 0;
			}
			return getState().orderRecords.size();
		}

		@Override
		public Object getItem(int position) {
			// The position is the adapter position, which is one less than the ListView position
			// seen in onItemClick and the countdown task.
			return getState().orderRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TradeRecord orderRecord = (TradeRecord) getItem(position);
			ViewHolder holder = null;
			// Standard row recycling: a new row gets a ViewHolder stored as its tag, and a reused
			// row gets its holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_account_order_history_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row keeps the visibility and listeners left by its previous binding, so
			// bindRecord must set every control it relies on.
			bindRecord(holder, orderRecord, position);
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so the lookups run once per inflated row instead of on every
	 * bind.
	 */
	static class ViewHolder {

		private ImageView commImage;
		private TextView commName;
		private TextView commGoldPrice;
		private TextView commOrderState;
		private TextView commAmount;
		private TextView commTradeDate;
		private Button assistButton;// 辅助按钮
		private Button shareButton;// 分享按钮
		private TextView typeView;
		private LinearLayout deliveryLayout;
		private TextView deliveryNameView;
		private TextView deliveryContactView;
		private TextView deliveryAddressView;
		private Button chatButton;// 聊天按钮
		private Button phoneButton;// 电话按钮

		public ViewHolder(View view) {
			commImage = (ImageView) view.findViewById(R.id.comm_image);
			commName = (TextView) view.findViewById(R.id.comm_name);
			commGoldPrice = (TextView) view.findViewById(R.id.comm_gold_price);
			commOrderState = (TextView) view.findViewById(R.id.comm_order_state);
			commAmount = (TextView) view.findViewById(R.id.comm_amount);
			commTradeDate = (TextView) view.findViewById(R.id.comm_trade_date);
			assistButton = (Button) view.findViewById(R.id.findout_seckill_order_record_assist_function);
			shareButton = (Button) view.findViewById(R.id.share_order);
			typeView = (TextView) view.findViewById(R.id.type);
			deliveryLayout = (LinearLayout) view.findViewById(R.id.pane_order_delivery_address);
			deliveryNameView = (TextView) view.findViewById(R.id.tv_order_delivery_person_name);
			deliveryContactView = (TextView) view.findViewById(R.id.tv_order_delivery_person_contact);
			deliveryAddressView = (TextView) view.findViewById(R.id.tv_order_delivery_person_address);

			chatButton = (Button) view.findViewById(R.id.chat);
			phoneButton = (Button) view.findViewById(R.id.phone);

			// Optional controls start hidden; bindRecord reveals only those the account type and
			// order type call for.
			assistButton.setVisibility(View.GONE);
			chatButton.setVisibility(View.GONE);
			phoneButton.setVisibility(View.GONE);
			typeView.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 取得Fragment的State.
	 */
	public FragmentState getState() {
		// The state object comes from createPersistentState below, so the cast to FragmentState
		// always matches.
		return (FragmentState) getPersistentState();
	}

	/**
	 * 每秒刷新一次列表中待付款订单的倒计时显示
	 */
	Runnable countdownTask = new Runnable() {

		// Walks every loaded record, not only the visible ones, and skips a record when no row for
		// it is on screen.
		@Override
		public void run() {
			if (getState().orderRecords != null) {
				// The local ListView shadows the pull-to-refresh field; getRefreshableView returns
				// the inner list, whose child indexes the loop uses.
				ListView listView = AccountOrderRecordFragment.this.listView.getRefreshableView();
				// 如果订单列表不为空
				for (int i = 0; i < getState().orderRecords.size(); i++) {
					// 取得订单对象
					TradeRecord record = getState().orderRecords.get(i);
					// 取得当前时间
					long now = DateTimeUtils.toMillis(new Date());
					// 取得订单过期时间
					long deadline = Long.valueOf(record.getPayment_deadline()) * 1000;
					// 取得对应列表中图的Item
					View itemView = listView.getChildAt(i + 1 - listView.getFirstVisiblePosition());
					// A null child means the row is scrolled off screen; it is skipped and gets
					// updated when it scrolls back.
					if (itemView != null) {
						// 取得Item中显示剩余时间的控件
						View timeoutView = itemView.findViewById(R.id.comm_trade_date);
						boolean timeout = false;
						// 如果剩余时间控件存在的话
						if (timeoutView != null) {
							// 剩余时间显示为过期时间减去当前时间
							TextView timeoutTextView = (TextView) timeoutView;
							// 如果已经过期了
							if (now >= deadline) {
								// 如果账户类型是【消费者】
								if ("type_customer".equals(getState().accountType)) {
									timeoutTextView.setText(getString(R.string.findout_seckill_pay_timeout));
								} else {
									timeoutTextView.setText(getString(R.string.findout_seckill_pay_timeout_merchant));
								}
								// 设置该订单已经过期
								record.setTimeout(true);
								timeout = true;
							} else {
								// 取得剩余时间的数值
								int[] timeDiff = TimeDiffUtils.getTimeDiff(now, deadline);

								// 设置剩余时间
								showCountdown(timeoutTextView, timeDiff);
							}
						}
						// 如果是消费者的话
						if ("type_customer".equals(getState().accountType)) {
							// 找到辅助按钮
							View assistView = itemView.findViewById(R.id.findout_seckill_order_record_assist_function);
							// 如果有过期状态
							if (timeout) {
								if (assistView != null) {
									// 设置是不可见
									assistView.setVisibility(View.INVISIBLE);
								}

							} else {
								// 如果没过期,是可见的
								if (assistView != null) {
									assistView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
			// 每隔一秒触发一次
			handler.postDelayed(countdownTask, 1000);
		}
	};

	/**
	 * 设置剩余时间的显示
	 */
	public void showCountdown(final TextView timeoutTextView, final int[] timeDiff) {

		// The result array is read by index: 1 holds hours, 2 minutes and 3 seconds, and index 0
		// is unused here.
		int secondLeft = timeDiff[3];
		int minuteLeft = timeDiff[2];
		int hourLeft = timeDiff[1];

		// With hours left the long format shows hours and minutes, otherwise the short one shows
		// minutes and seconds; values under 10 get a leading zero, so 2 h 5 min gives "02" and
		// "05", and 0 h 4 min 9 s gives "04" and "09", each colorized #e65757 and parsed as HTML.
		timeoutTextView.setText(Html.fromHtml((hourLeft > 0 ? getString(R.string.findout_seckill_pay_left_time_,
				StringUtils.colorize(hourLeft < 10 ? "0" + hourLeft : hourLeft, "#e65757"), StringUtils.colorize(minuteLeft < 10 ? "0" + minuteLeft
						: minuteLeft, "#e65757")) : getString(R.string.findout_seckill_pay_left_time_short,
				StringUtils.colorize(minuteLeft < 10 ? "0" + minuteLeft : minuteLeft, "#e65757"), StringUtils.colorize(
						secondLeft < 10 ? "0" + secondLeft : secondLeft, "#e65757")))));
	}

	/**
	 * 开启定时Runnable
	 */
	private void startTicking() {
		// Order type 1 is the pending-payment tab, the only tab with deadlines, so the countdown
		// runs only there.
		if (getState().queryOrderType == 1) {
			handler.post(countdownTask);
		}
	}

	/**
	 * 根据账户类型和订单状态绑定订单项的显示及按钮操作
	 * 
	 * @param holder
	 *            包含订单中各个控件属性的ViewHolder
	 * @param record
	 *            订单Info
	 */
	private void bindRecord(final ViewHolder holder, final TradeRecord record, final int position) {

		// Only the first image is shown; with no image array the view keeps whatever the loader
		// last put in it.
		if (record.getTrade_comm_images() != null && record.getTrade_comm_images().length > 0) {
			imageLoader.displayImage(ImageUrls.toAbsoluteUrl(record.getTrade_comm_images()[0]), holder.commImage, displayOptions);
		}
		holder.commName.setText(record.getTrade_comm_name());
		holder.commGoldPrice.setText(record.getTrade_gold_amount() + getString(R.string.coin));
		// Each case below replaces this label; order types outside 1 to 4 keep the pending-payment
		// label.
		int stringId = R.string.order_wait_pay;

		// Customer pending orders are left out because case 1 sets up their pay button itself;
		// coupon orders that are paid show a hint text instead of the button.
		if ("type_customer".equals(getState().accountType) && record.getOrder_Type() != 1) {
			holder.assistButton.setVisibility(View.VISIBLE);
			if (record.getOrder_Type() == 2 && record.getTrade_note_type().equals("coupon")) {
				holder.assistButton.setVisibility(View.GONE);
				holder.typeView.setVisibility(View.VISIBLE);
				holder.typeView.setText("使用代金券请到我的卡券");
			} else {
				holder.typeView.setVisibility(View.GONE);
			}
		} else if ("type_merchant".equals(getState().accountType)) {
			holder.assistButton.setVisibility(View.VISIBLE);
			holder.typeView.setVisibility(View.GONE);
		}

		// Order type was copied from the queried tab in onResult, so every row in one list takes
		// the same branch.
		switch (record.getOrder_Type()) {
		case 1:
			stringId = R.string.order_wait_pay;
			if (getState().accountType.equals("type_customer")) {
				holder.chatButton.setVisibility(View.GONE);
				holder.phoneButton.setVisibility(View.GONE);
				// Listeners are bound even though the chat and phone buttons are hidden here,
				// which keeps a recycled row from holding merchant handlers.
				bindCustomerActions(holder, position);
				// 如还在待付款，直接显示<付款>按钮
				holder.assistButton.setVisibility(View.VISIBLE);
				holder.assistButton.setText(getString(R.string.findout_seckill_order_pay_submit));
				// Opens the payment screen with the trade number, the whole record, a source code
				// of 1004 and the deadline in seconds as sent by the server.
				holder.assistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 进入支付界面选择支付
						Intent intent = new Intent(getActivity(), CommonTradeActivity.class);
						intent.putExtra("trade_no", record.getTrade_no());// 订单号
						intent.putExtra("object", record);// 商品对象.
						intent.putExtra("invoke_source", 1004);
						intent.putExtra("trade_end", Long.valueOf(record.getPayment_deadline()));
						startActivity(intent);
					}
				});
			} else if (getState().accountType.equals("type_merchant")) {
				holder.chatButton.setVisibility(View.VISIBLE);
				holder.phoneButton.setVisibility(View.VISIBLE);
				bindMerchantActions(holder, position);
				// Merchants get chat and phone buttons instead of the assist button on pending
				// orders; the label is set but not shown.
				holder.assistButton.setVisibility(View.GONE);
				holder.assistButton.setText(getString(R.string.findout_seckill_item_chat_to_customer));
			}
			break;
		case 2:
			stringId = R.string.order_payed;
			if (getState().accountType.equals("type_customer")) {
				holder.chatButton.setVisibility(View.GONE);
				holder.phoneButton.setVisibility(View.GONE);
				bindCustomerActions(holder, position);
				// 如是已付款状态，则根据子状态判断
				holder.assistButton.setVisibility(View.VISIBLE);

				// Same record as the one passed in, looked up again by position from the shared
				// list.
				TradeRecord parentRecord = getState().orderRecords.get(position);
				// Paid booking services show a completion label, paid coupons hide the button, and
				// other goods show the receive-confirm label.
				if (parentRecord.getTrade_note_type().equals("booking-service")) {
					holder.assistButton.setText("服务完成");
				} else if (parentRecord.getTrade_note_type().equals("coupon")) {
					holder.assistButton.setVisibility(View.GONE);
				} else {
					holder.assistButton.setText(getString(R.string.findout_seckill_item_trading_confirm));
				}
				// 已付款，点击<收货>

				holder.assistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saved before the request so the success dialog can word its message for
						// coupons, booking services or goods.
						lastNoteType = record.getTrade_note_type();
						// 用户点击收货，调用确认收货方法
						TradeRecord parentRecord = getState().orderRecords.get(position);
						// 取订单号
						String trade_biz_no = parentRecord.getTrade_biz_no();

						// The confirmation dialog sends receiveMyGoods with the business trade
						// number only after the user presses confirm.
						showActionDialog(ACTION_RECEIVE_GOODS, trade_biz_no);
					}
				});
			} else if (getState().accountType.equals("type_merchant")) {

				holder.chatButton.setVisibility(View.VISIBLE);
				holder.phoneButton.setVisibility(View.VISIBLE);
				bindMerchantActions(holder, position);
				holder.assistButton.setVisibility(View.VISIBLE);
				holder.assistButton.setText("安排送货");
				holder.shareButton.setVisibility(View.GONE);
				// Opens the share screen with the product name and whichever delivery fields are
				// present; absent fields are left out of the intent.
				holder.assistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						TradeRecord parentRecord = getState().orderRecords.get(position);
						Intent intent = new Intent(getActivity(), ShareActivity.class);
						intent.putExtra("share_type", 1);
						intent.putExtra("trade_name", parentRecord.getTrade_comm_name());
						if (parentRecord.getDeliveryAddress() != null) {
							if (parentRecord.getDeliveryAddress().getAddress() != null) {
								intent.putExtra("delivery_add", parentRecord.getDeliveryAddress().getAddress());
							}
							if (parentRecord.getDeliveryAddress().getConsignee() != null) {
								intent.putExtra("delivery_consignee", parentRecord.getDeliveryAddress().getConsignee());
							}
							if (parentRecord.getDeliveryAddress().getPhone() != null) {
								intent.putExtra("delivery_phone", parentRecord.getDeliveryAddress().getPhone());
							}
						}
						startActivity(intent);
					}
				});
			}
			break;
		case 3:
			stringId = R.string.order_finished;
			if (getState().accountType.equals("type_customer")) {
				holder.chatButton.setVisibility(View.GONE);
				holder.phoneButton.setVisibility(View.GONE);
				bindCustomerActions(holder, position);
				// 如是待评价状态，则显示<评价>按钮.
				holder.assistButton.setVisibility(View.VISIBLE);
				// Coupon orders skip the comment label; the listener below is still attached.
				if (!record.getTrade_note_type().equals("coupon")) {
					holder.assistButton.setText(getString(R.string.findout_seckill_item_comment));
				}
				// 已完成（待评价没有），点击<评价>，能进入评价界面.
				holder.assistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 进入评论界面
						String tradeNo = getState().orderRecords.get(position).getTrade_no();
						Intent intent = new Intent(getActivity(), SeckillCommentCreateActivity.class);
						intent.putExtra("trade_no", tradeNo);
						startActivity(intent);
					}
				});
			} else if (getState().accountType.equals("type_merchant")) {
				holder.chatButton.setVisibility(View.GONE);
				holder.phoneButton.setVisibility(View.GONE);
				holder.assistButton.setVisibility(View.VISIBLE);
				// 待收款
				holder.assistButton.setText(getString(R.string.findout_seckill_item_money_confirm));
				holder.assistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TradeRecord parentRecord = getState().orderRecords.get(position);
						// Without a notification id there is nothing to confirm, so the tap is
						// ignored.
						if (parentRecord.getNotifica_id() == null || parentRecord.getNotifica_id().trim().equals("")) {
							return;
						}
						// ACTION_RECEIVE_MONEY takes two arguments: the notification id first,
						// then the business trade number.
						showActionDialog(ACTION_RECEIVE_MONEY, parentRecord.getNotifica_id(), parentRecord.getTrade_biz_no());
					}
				});
			}
			break;
		// 额外添加一个子状态：已收款（针对商家）
		case 4:
			// Only merchants use this collected state; customer rows with order type 4 are left as
			// the earlier code set them.
			if (getState().accountType.equals("type_merchant")) {
				holder.chatButton.setVisibility(View.GONE);
				holder.phoneButton.setVisibility(View.GONE);
				holder.assistButton.setVisibility(View.VISIBLE);
				stringId = R.string.order_collected;
				holder.assistButton.setText(getString(R.string.findout_seckill_item_look_feedback));
				// 已收款,查看评论
				holder.assistButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The note type picks the comment screen: coupons use ticket comments with
						// the entity id as a string, seckill uses a numeric product id, and the
						// rest use general comments.
						if (record.getTrade_note_type().equals("coupon")) {
							Intent intent = new Intent(activity, TicketCommentsActivity.class);
							String entity_id = AppState.getInstance().getEntity().getEntity_id() + "";
							String coupon_id = record.getTrade_comm_id();
							intent.putExtra("entity_id", entity_id);
							intent.putExtra("coupon_id", coupon_id);
							startActivity(intent);
						} else if (record.getTrade_note_type().equals("seckill")) {
							Intent intent = new Intent(getActivity(), SeckillCommentListActivity.class);
							int entityId = AppState.getInstance().getEntity().getEntity_id();
							// The product id is a string in the record, but this screen takes it
							// as an int, so it is parsed here; a non-numeric id throws.
							int commId = Integer.parseInt(record.getTrade_comm_id());
							intent.putExtra("entity_id", entityId);
							intent.putExtra("seckill_comm_id", commId);
							startActivity(intent);
						} else {
							Intent intent = new Intent(activity, CommentsActivity.class);
							int entity_id = AppState.getInstance().getEntity().getEntity_id();
							String product_id = record.getTrade_comm_id();
							intent.putExtra("entity_id", entity_id);
							intent.putExtra("product_id", product_id);
							// Comment type codes: pre-product 0, booking-service 1, spot-product
							// 3; any other note type sends no comment type.
							if (record.getTrade_note_type().equals("pre-product")) {
								intent.putExtra("comment_type", 0);
							} else if (record.getTrade_note_type().equals("spot-product")) {
								intent.putExtra("comment_type", 3);
							} else if (record.getTrade_note_type().equals("booking-service")) {
								intent.putExtra("comment_type", 1);
							}
							startActivity(intent);
						}
					}
				});
			}
			break;
		}
		holder.commOrderState.setText(getString(stringId));
		holder.commAmount.setText(getString(R.string.order_comm_amount, record.getTrade_amount()));
		// Whole days elapsed since the trade, where the trade date is in seconds. A trade 36 hours
		// old gives 129600000 / 86400000 = 1, shown as "1" plus the day suffix; anything under 24
		// hours gives 0 and the recent label.
		int lastDays = (int) ((DateTimeUtils.toMillis(new Date()) - Long.valueOf(record.getTrade_date()) * 1000) / (1000 * 60 * 60 * 24));
		if (lastDays <= 0) {
			holder.commTradeDate.setText(getString(R.string.order_time_recent));
		} else {
			holder.commTradeDate.setText(lastDays + getString(R.string.order_time_pre_day));
		}
		// The delivery panel appears only on merchant tabs past pending payment; on other tabs the
		// row's panel is left as it was.
		if (getState().accountType.equals("type_merchant") && getState().queryOrderType > 1) {
			TradeRecord parentRecord = getState().orderRecords.get(position);
			// has_shipping is a numeric string; only a value of 1 shows the consignee, phone and
			// address.
			if (parentRecord.getDeliveryAddress() != null && Integer.parseInt(parentRecord.getDeliveryAddress().getHas_shipping()) == 1) {
				holder.deliveryLayout.setVisibility(View.VISIBLE);
				DeliveryAddress deliveryAddress = parentRecord.getDeliveryAddress();
				holder.deliveryNameView.setText(getString(R.string.order_delivery_person_name, deliveryAddress.getConsignee()));
				holder.deliveryContactView.setText(getString(R.string.order_delivery_person_contact, deliveryAddress.getPhone()));
				holder.deliveryAddressView.setText(getString(R.string.order_delivery_person_address, deliveryAddress.getAddress()));
			} else {
				holder.deliveryLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 结束加载状态
	 */
	@Override
	public void onFailure(String category, int code) {
		if (stateView != null) {
			// Clearing the loading state ends the busy guard so a later pull can send a new
			// request.
			stateView.setState(StateView.ViewState.STATE_NULL);
		}
		// Always ends the pull animation, even after detach, unlike onResult which checks
		// isAttached first.
		listView.onRefreshComplete();
	}

	/**
	 * 请求开始时显示加载状态
	 */
	@Override
	public void onStart(String category) {
		// Entering the loading state here is what blocks overlapping pulls until onResult or
		// onFailure clears it.
		if (isAttached()) {
			if (stateView != null) {
				stateView.setState(StateView.ViewState.STATE_LOADING);
			}
		}
	}

	/**
	 * 加载更多完成显示,orderRecords的处理.
	 */
	@Override
	public void onResult(String category, Boolean success, String message, Object data) {
		// A reply arriving after detach is dropped, since toasts, dialogs and getString need an
		// attached fragment.
		if (isAttached()) {
			if (stateView != null) {
				stateView.setState(StateView.ViewState.STATE_NULL);
			}
			if (category.equalsIgnoreCase("account_order_record")) {
				// 加载更多完成并弹出提示.
				listView.onRefreshComplete();
				if (!success) {
					if (message != null) {
						showToast(message);
					} else {
						showToast(getString(R.string.order_history_failure));
					}
				} else {
					TradeRecordListResponse response = (TradeRecordListResponse) data;
					// Checked before the new records are added: an empty or null list means this
					// reply is the first page.
					final boolean firstPage = getState().orderRecords == null || getState().orderRecords.isEmpty();
					if (response.getTradeRecords() != null) {
						if (getState().orderRecords == null) {
							getState().orderRecords = new ArrayList<TradeRecord>();
						}
						// Records are appended, so paging relies on loadOrders asking with the
						// current size as offset.
						Collections.addAll(getState().orderRecords, response.getTradeRecords());
						// 为每条订单记录设置所属的状态
						for (TradeRecord record : getState().orderRecords) {
							// The server reply has no tab state, so every record, old and new, is
							// tagged with the tab's order type, which bindRecord and onItemClick
							// switch on.
							record.setOrder_Type(getState().queryOrderType);
						}
					}
					adapter.notifyDataSetChanged();
					// Posted so the jump to the top runs after the list has laid out the new data;
					// later pages keep the scroll position.
					listView.post(new Runnable() {

						@Override
						public void run() {
							ListView lv = listView.getRefreshableView();
							if (firstPage) {
								lv.setSelection(0);
							}
						}
					});
				}
			} else if (category.equalsIgnoreCase("account_order_pay_now")) {
				if (!success) {
					// On failure this category carries an OrderPayment, whose code tells an
					// insufficient balance apart from other errors.
					OrderPayment payResp = (OrderPayment) data;
					if (payResp.getCode().equalsIgnoreCase("insufficient_balance")) {
						// 如失败是因为余额不足,则弹出余额不足的对话框
						showInsufficientDialog(payResp.shortage_amount);
					} else {
						if (message != null) {
							showToast(message);
						} else {
							showToast(getString(R.string.order_pay_failure));
						}
					}
				} else {
					showPaySuccessDialog();
				}
			} else if (category.equalsIgnoreCase("receive_my_goods")) {
				if (!success) {
					// 收货失败
					if (message != null) {
						showToast(message);
					} else {
						showToast(getString(R.string.confirm_receive_goods_failure));
					}
				} else {
					// 收货成功
					showReceiveGoodsDialog();
				}
			} else if (category.equalsIgnoreCase("receive_my_money")) {
				if (!success) {
					if (message != null) {
						showToast(message);
					} else {
						showToast(getString(R.string.confirm_receive_money_failure));
					}
				} else {
					// The pay flag in the reply decides which history screen the dialog's confirm
					// button opens.
					showReceiveMoneyDialog(((TradePayFlagResponse) data).trade_pay_flag);
				}
			}
		}
	}

	/**
	 * 绑定Customer的Action,电话和聊天.
	 */
	public void bindCustomerActions(ViewHolder holder, final int position) {
		holder.phoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		holder.chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name comes from trade_to_entity: "0" means the counterpart is a user and its
				// user name is shown, any other number means an entity and its entity name is
				// shown, and null gives an empty name; a non-numeric value throws.
				int entityId = AppState.getInstance().getEntity().getEntity_id();
				int accountId = AppState.getInstance().getEntity().getEntity_account_id();
				TradeRecord parentTrade = getState().orderRecords.get(position);
				int to = Integer.parseInt(parentTrade.getTrade_to_account());
				String name = null;
				String trade_to_entity = parentTrade.getTrade_to_entity();
				if (trade_to_entity != null) {
					name = Integer.parseInt(trade_to_entity) == 0 ? parentTrade.getTrade_to_user_name() : parentTrade.getTrade_to_entity_name();
				} else {
					name = "";
				}

				// Auto-connect is enabled for this account pair before the chat screen opens.
				XMPPChatManager.getInstance().enableAutoConnect(accountId, to, 0);
				Intent intent = new Intent(getActivity(), ChattingActivity.class);
				intent.putExtra("local_account_id", accountId);
				intent.putExtra("remote_account_id", to);
				intent.putExtra("entity_id", entityId);
				intent.putExtra("remote_name", name);
				startActivity(intent);
			}
		});
	}

	/**
	 * 绑定Merchant的Action,电话和聊天.
	 */
	public void bindMerchantActions(ViewHolder holder, final int position) {
		holder.phoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TradeRecord parentRecord = getState().orderRecords.get(position);
				// A missing delivery address or an empty phone number only shows a toast.
				String phoneCode = parentRecord.getDeliveryAddress() == null ? null : parentRecord.getDeliveryAddress().getPhone();
				if (TextUtils.isEmpty(phoneCode)) {
					showToast(getString(R.string.invalid_phone_num));
				} else {
					PhoneUtils.dial(getActivity(), phoneCode);
				}
			}
		});
		holder.chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int accountId = AppState.getInstance().getEntity().getEntity_account_id();
				TradeRecord parentTrade = getState().orderRecords.get(position);
				int to = Integer.parseInt(parentTrade.getTrade_to_account());
				String name = null;
				String trade_to_entity = parentTrade.getTrade_to_entity();
				if (trade_to_entity != null) {
					name = Integer.parseInt(trade_to_entity) == 0 ? parentTrade.getTrade_to_user_name() : parentTrade.getTrade_to_entity_name();
				} else {
					name = "";
				}
				XMPPChatManager.getInstance().enableAutoConnect(accountId, to, 0);
				Intent intent = new Intent(getActivity(), ChattingActivity.class);
				intent.putExtra("local_account_id", accountId);
				intent.putExtra("remote_account_id", to);
				// Merchants pass entity id 0 here, whereas the customer version passes its own
				// entity id.
				intent.putExtra("entity_id", 0);
				intent.putExtra("remote_name", name);
				startActivity(intent);
			}
		});
	}

	/**
	 * 页面停止时调用.
	 */
	@Override
	public void onStop() {
		if (accountManager != null) {
			// Cancels all outstanding requests so no reply arrives while the fragment is stopped.
			accountManager.cancelAll();
		}
		super.onStop();
	}

	/**
	 * 刷新全部item.
	 * 
	 * @param refreshView
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// A refresh is refused while the state view shows loading. onStart sets that state and
		// onFailure or onResult clears it, so this is the only guard against overlapping
		// requests.
		if (stateView == null || stateView.getState() != StateView.ViewState.STATE_LOADING) {
			if (getState().accountType == null) {
				needsRefresh = true;
			} else {
				needsRefresh = false;
				// The records are cleared before asking with offset 0, so the reply replaces the
				// list instead of being appended to stale rows.
				if (getState().accountType.equals("type_customer")) {
					if (getState().orderRecords != null) {
						getState().orderRecords.clear();
						adapter.notifyDataSetChanged();
					}
					accountManager.queryOrderRecord(0, getState().queryOrderType, new WeakReference<HttpCallback>(this));
				} else if (getState().accountType.equals("type_merchant")) {
					if (getState().orderRecords != null) {
						getState().orderRecords.clear();
						adapter.notifyDataSetChanged();
					}
					accountManager.queryEntityOrder(0, getState().queryOrderType, new WeakReference<HttpCallback>(this));
				}
			}
		}
	}

	/**
	 * 加载更多的订单.
	 * 
	 * @param refreshView
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Same busy guard as pull-down; loadOrders asks with the current record count as offset,
		// giving the next page.
		if (stateView == null || stateView.getState() != StateView.ViewState.STATE_LOADING) {
			loadOrders();
		}
	}

	/**
	 * Holds the loaded records, the tab's order type and the account type in the persistent-state
	 * object, apart from the views.
	 */
	protected static class FragmentState extends PersistentState {

		private ArrayList<TradeRecord> orderRecords;
		private int queryOrderType;
		private String accountType;
		private String goodsType;
	}

	@Override
	protected PersistentState createPersistentState() {
		return new FragmentState();
	}

	/**
	 * 创建时读取参数并加载订单.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read only on a fresh creation; on restore the state already holds them.
		if (savedInstanceState == null) {
			if (getArguments() == null) {
				// Without arguments onCreate stops here, so the image loader, display options and
				// account manager are not created.
				return;
			}
			getState().queryOrderType = getArguments().getInt("order_type");
			getState().accountType = getArguments().getString("account_type");
		}
		imageLoader = ImageLoader.getInstance();
		// Images are drawn with rounded corners and cached in memory and on disk; an empty URL or
		// a failed load shows the same placeholder.
		displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
		// 创建账户管理类
		accountManager = new CommonAccountManager(getLifecycleHelper());
		// A fresh creation always loads; a restore loads only if no records were kept.
		if (savedInstanceState == null || getState().orderRecords == null) {
			// 第一次加载订单
			loadOrders();
		}
	}

	/**
	 * 每一次叫出该Fragment时进行.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_account_order_history, container, false);
		// 取得列表控件，并设置下拉刷新及上提加载更多的监听
		listView = (PullToRefreshListView) v.findViewById(R.id.order_history_list_view);
		// BOTH enables pull-down for a full refresh and pull-up for the next page, routed to the
		// two refresh handlers.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// Always-scroll transcript mode makes the list scroll to the bottom when data is added.
		listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter = new OrderRecordAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		// Created on every view creation, so it always wraps the current layout's content area.
		stateView = new StateView(activity, (RelativeLayout) v.findViewById(R.id.content_view));
		return v;
	}

	/**
	 * 点击列表项的监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// 取得父窗口中被选中的订单
			TradeRecord parentRecord = getState().orderRecords.get(position - 1);
			// An expired pending order is inert; the flag was set by the countdown task.
			if (parentRecord.getOrder_Type() == 1 && parentRecord.isTimeout()) {
				// 待付款已过期，不触发item的事件
				return;
			}
			String tradeToEntity = "";
			String tradeName = "";
			if (getState().accountType.equals("type_merchant")) {
				tradeToEntity = parentRecord.getTrade_to_entity();
				if (tradeToEntity != null) {
					// Only merchants get a chat target name, chosen the same way as in the chat
					// buttons.
					tradeName = Integer.parseInt(tradeToEntity) == 0 ? parentRecord.getTrade_to_user_name() : parentRecord.getTrade_to_entity_name();
				}
			}
			// 进入订单详情
			if (!parentRecord.getTrade_note_type().equals("booking-service")) {
				Intent intent = new Intent(activity, AccountOrderDetailActivity.class);
				intent.putExtra("order", parentRecord);
				intent.putExtra("trade_no", parentRecord.getTrade_no());
				intent.putExtra("order_type", String.valueOf(parentRecord.getOrder_Type()));
				intent.putExtra("notification_id", parentRecord.getNotifica_id());
				intent.putExtra("trade_biz_no", parentRecord.getTrade_biz_no());
				intent.putExtra("customer_account_id", parentRecord.getTrade_to_account());
				intent.putExtra("trade_comm_id", parentRecord.getTrade_comm_id());
				intent.putExtra("chat_target", tradeName);
				if (parentRecord.getOrder_Type() == 1) {
					// The deadline in seconds is passed only for pending orders.
					intent.putExtra("left_pay_time", parentRecord.getPayment_deadline());
				}
				String tradeNoteType = parentRecord.getTrade_note_type();
				if (tradeNoteType != null) {
					// biz_flag codes: seckill 0, coupon 2, pre-product 3, spot-product 4; other
					// note types send no flag.
					if (tradeNoteType.trim().equals("pre-product")) {
						intent.putExtra("biz_flag", 3 + "");
					} else if (tradeNoteType.trim().equals("coupon")) {
						intent.putExtra("biz_flag", 2 + "");
					} else if (tradeNoteType.trim().equals("seckill")) {
						intent.putExtra("biz_flag", 0 + "");
					} else if (tradeNoteType.trim().equals("spot-product")) {
						intent.putExtra("biz_flag", 4 + "");
					}
				}
				startActivity(intent);
			} else {
				// 进入预约服务的订单详情
				Intent intent = new Intent(activity, AccountOrderDetail2Activity.class);
				intent.putExtra("biz_flag", "5");
				intent.putExtra("order", parentRecord);
				startActivity(intent);
			}
		} catch (Exception ex) {
			// Any failure while building the intent, such as a bad index or a non-numeric entity
			// value, is printed and the tap does nothing.
			ex.printStackTrace();
		}
	}

	/**
	 * Action codes passed to showActionDialog and matched in its confirm handler; each picks which
	 * request is sent and how its arguments are read.
	 */
	static private final int ACTION_RECEIVE_GOODS = 101;
	static private final int ACTION_PAY_BILL = 100;
	static private final int ACTION_RECEIVE_MONEY = 102;

	private void showPaySuccessDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		// Android requires requestWindowFeature before setContentView, so the title bar is removed
		// first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView tv_title = (TextView) dialog.findViewById(R.id.text_title);
		tv_title.setText("支付成功");
		TextView tv_content_1 = (TextView) dialog.findViewById(R.id.text);
		tv_content_1.setText("您已成功完成支付,确认收货请到我的订单.");
		TextView cancelView = (TextView) dialog.findViewById(R.id.button1);
		cancelView.setText("取消");
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		cancelView.setVisibility(View.GONE);
		TextView confirmView = (TextView) dialog.findViewById(R.id.button2);
		confirmView.setText("我的订单");
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Switches to tab index 1 through selectTab.
				selectTab(1);
			}
		});
		dialog.show();
	}

	/**
	 * The amount comes from the failed payment's shortage field and is passed on to the deposit
	 * screen.
	 */
	private void showInsufficientDialog(final int amount) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView tv_title = (TextView) dialog.findViewById(R.id.text_title);
		tv_title.setText("账户余额不足");
		TextView tv_content_1 = (TextView) dialog.findViewById(R.id.text);
		tv_content_1.setText("账户余额不足,请点击充值进行充值.");
		TextView cancelView = (TextView) dialog.findViewById(R.id.button1);
		cancelView.setText(getString(R.string.cancel));
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView confirmView = (TextView) dialog.findViewById(R.id.button2);
		confirmView.setText("充值");
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static running flag is set before the deposit screen is started.
				DepositActivity.sRunning = true;
				startDepositActivity(amount);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * @param action
	 *            操作类型
	 * @param args
	 *            参数
	 */
	private void showActionDialog(final int action, final String... args) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");

		// The title view holds the question; only receive-goods has its own wording.
		TextView tv_content_1 = (TextView) dialog.findViewById(R.id.text_title);
		if (action == ACTION_RECEIVE_GOODS) {
			tv_content_1.setText("确认该项服务已完成？");
		} else {
			tv_content_1.setText("是否执行该动作");
		}

		TextView cancelView = (TextView) dialog.findViewById(R.id.button1);
		cancelView.setText("取消");
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView confirmView = (TextView) dialog.findViewById(R.id.button2);
		confirmView.setText("确定");
		confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Each request uses this fragment as its weak callback, so the reply comes back
				// through onResult; an unknown action only closes the dialog.
				switch (action) {
				case ACTION_PAY_BILL:
					accountManager.payOrderNow(args[0], 1, new WeakReference<HttpCallback>(AccountOrderRecordFragment.this));
					break;
				case ACTION_RECEIVE_GOODS:
					accountManager.receiveMyGoods(args[0], new WeakReference<HttpCallback>(AccountOrderRecordFragment.this));
					break;
				case ACTION_RECEIVE_MONEY:
					accountManager.receiveMyMoney(args[0], args[1], String.valueOf(1), String.valueOf(0),
							new WeakReference<HttpCallback>(AccountOrderRecordFragment.this));
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * 显示收款成功的dialog
	 */
	private void showReceiveMoneyDialog(final String payFlag) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView tv_title = (TextView) dialog.findViewById(R.id.text_title);
		tv_title.setText("收款成功");
		TextView tv_content_1 = (TextView) dialog.findViewById(R.id.text);
		tv_content_1.setText("您已成功完成收款,如需查询余额请到我的账户.");
		TextView cancelView = (TextView) dialog.findViewById(R.id.button1);
		cancelView.setText("取消");
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The cancel button also switches tabs, to index 3.
				selectTab(3);
			}
		});

		TextView confirmView = (TextView) dialog.findViewById(R.id.button2);
		confirmView.setText("我的账户");
		confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// A pay flag of "1" opens the cash history; any other or empty flag opens the pay
				// history for the current account id.
				if (!TextUtils.isEmpty(payFlag) && payFlag.equals("1")) {
					startActivity(new Intent(getActivity(), AccountCashHistoryActivity.class));
				} else {
					String accountId = AppState.getInstance().getAccountInfo().getAccountId();
					Intent intent = new Intent(getActivity(), AccountPayHistoryAcitivty.class);
					intent.putExtra("account_id", accountId);
					startActivity(intent);
				}
				// The host activity is closed once the history screen has been started.
				getActivity().finish();
			}
		});
		dialog.show();
	}

	/**
	 * 显示已经收货的dialog
	 */
	private void showReceiveGoodsDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView tv_title = (TextView) dialog.findViewById(R.id.text_title);
		TextView tv_content_1 = (TextView) dialog.findViewById(R.id.text);

		tv_title.setText("收货成功");
		// The wording follows lastNoteType, saved when the confirm button was pressed: coupons,
		// booking services or goods.
		if (lastNoteType != null && lastNoteType.equals("coupon")) {
			tv_content_1.setText("你已购买成功，请务必收藏好此代金券，消费时再使用。");
		} else if (lastNoteType != null && lastNoteType.equals("booking-service")) {
			tv_content_1.setText("服务已完成,款项将被转给商家.");
		} else {
			tv_content_1.setText("您已成功收货,货款将被转给商家.");
		}
		TextView cancelView = (TextView) dialog.findViewById(R.id.button1);
		cancelView.setVisibility(View.GONE);
		cancelView.setText("取消");
		TextView confirmView = (TextView) dialog.findViewById(R.id.button2);
		confirmView.setText("确认");
		confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming moves to tab index 2.
				selectTab(2);
			}
		});
		dialog.show();
	}

	/**
	 * 切换Tab.
	 * 
	 * @param position
	 */
	private void selectTab(int position) {
		// The interface set in onAttach wins; otherwise the two known order activities are handled
		// by class, and any other host ignores the request.
		if (listener == null) {
			if (getActivity() instanceof AccountOrderCustomerRecordActivity) {
				((AccountOrderCustomerRecordActivity) getActivity()).switchTab(position);
			} else if (getActivity() instanceof AccountOrderMerchantRecordActivity) {
				((AccountOrderMerchantRecordActivity) getActivity()).scrollToTab(position);
			}
		} else {
			listener.onTabSwitch(position);
		}
	}

	/**
	 * 加载订单信息.
	 */
	public void loadOrders() {
		// accountType comes from the arguments, so a null here defers the load until onResume sees
		// needsRefresh.
		if (getState().accountType == null) {
			needsRefresh = true;
		} else {
			needsRefresh = false;
			// 根据账户类型，加载订单
			if (getState().accountType.equals("type_customer")) {
				// The offset is 0 before the first result and the current record count afterwards;
				// with 20 records loaded, the next request asks from 20.
				if (getState().orderRecords == null) {
					accountManager.queryOrderRecord(0, getState().queryOrderType, new WeakReference<HttpCallback>(this));
				} else {
					accountManager.queryOrderRecord(getState().orderRecords.size(), getState().queryOrderType, new WeakReference<HttpCallback>(
							this));
				}
			} else if (getState().accountType.equals("type_merchant")) {
				if (getState().orderRecords == null) {
					accountManager.queryEntityOrder(0, getState().queryOrderType, new WeakReference<HttpCallback>(this));
				} else {
					accountManager.queryEntityOrder(getState().orderRecords.size(), getState().queryOrderType, new WeakReference<HttpCallback>(this));
				}
			}
		}
	}

	/**
	 * Lets the host activity move its tab bar after a payment, receipt or collection.
	 */
	public static interface TabSwitchListener {

		void onTabSwitch(int tabPosition);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// The countdown is started before the base class resumes, and only on the pending-payment
		// tab.
		startTicking();
		super.onResume();
		if (needsRefresh) {
			needsRefresh = false;
			// A deferred load starts from an empty list so its reply is not appended to old rows.
			if (getState().orderRecords != null) {
				getState().orderRecords.clear();
			}
			loadOrders();
		}
	}

	/**
	 * 刷新订单数据.
	 */
	public void refresh() {
		// Clearing first makes loadOrders ask with offset 0, and the reply then refills the list
		// from the start.
		if (getState().orderRecords != null) {
			getState().orderRecords.clear();
		}
		loadOrders();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			// Removes the pending countdown post so the repeating task stops with the fragment.
			handler.removeCallbacks(countdownTask);
		}
		super.onDestroy();
	}
}
