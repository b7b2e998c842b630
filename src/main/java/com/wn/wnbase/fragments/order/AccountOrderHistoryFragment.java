/*
 * Shows one tab of a paged order history as a pull-to-refresh list. It loads orders of the type
 * given in the fragment arguments through OrderManager and appends each page to a list held in the
 * fragment's persistent state. The inner adapter and its row holder render each order, pick the
 * action buttons that fit the order type, and route taps to dialing, chat, the detail screen or a
 * confirmation dialog. Confirmed actions either call OrderManager with this fragment as the HTTP
 * callback or start the payment screen for a result; onResult and onActivityResult then reload the
 * list and tell the host activity which page to show. For unpaid orders a timer posts a task each
 * second that rewrites the countdown on the visible rows.
 */
package com.wn.wnbase.fragments.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.order.AccountTradeDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.OrderManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.Mode;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.order.TradeOrder;
import merchant.order.TradeProduct;
import merchant.order2.OrderProductView;
import merchant.payresult.TradeOrderResponse;
import merchant.payresult.TradePayResponse;
import com.wn.merchant.R;
import merchant.config.SearchParams;
import merchant.session.AppState;

public class AccountOrderHistoryFragment extends BaseFragment
    implements HttpCallback, OnRefreshListener2<ListView> {
  /**
   * Implemented by the host activity; this fragment passes a page index of 1, 2, 3 or 4, depending
   * on the action that just finished.
   */
  public interface OrderActionListener {
    void onOrderAction(int page);
  }

  /**
   * Set in onAttach; stays null when the attached activity does not implement OrderActionListener.
   */
  private OrderActionListener actionListener;

  /**
   * Holds the loaded orders plus the order type and page position read from the arguments.
   * Everything else in the fragment reaches them through getOrderState(), and the size of the
   * orders list doubles as the offset for the next page request.
   */
  private static class OrderFragmentState extends PersistentState {
    private List<TradeOrder> orders;
    private int order_type;
    private int page_position;
  }

  private OrderFragmentState getOrderState() {
    return (OrderFragmentState) getPersistentState();
  }

  @Override
  protected PersistentState createPersistentState() {
    // Starts with an empty list, so the first loadOrders call sends an offset of zero.
    OrderFragmentState bundle = new OrderFragmentState();
    bundle.orders = new ArrayList<>();
    return bundle;
  }

  /**
   * Runs the countdown ticks on its own background thread; cancelled in onDestroy.
   */
  private Timer refreshTimer = new Timer();
  /**
   * Bound to the looper of the thread that builds the fragment. The timer task posts countdownTask
   * here so that row views are changed on that thread, not on the timer's thread.
   */
  private Handler handler = new Handler();

  // Refreshes the payment countdown shown on the visible rows.
  private Runnable countdownTask = new Runnable() {
    @Override
    public void run() {
      // Walks only the rows now attached to the ListView and reads each row's OrderItemHolder from
      // its tag, so off-screen orders are not recomputed.
      ListView listView = pullToRefreshList.getRefreshableView();
      int childCount = listView.getChildCount();
      for (int index = 0; index < childCount; index++) {
        View child = listView.getChildAt(index);
        if (child != null) {
          OrderListAdapter.OrderItemHolder holder = (OrderListAdapter.OrderItemHolder)
              child.getTag();
          if (holder != null && holder.order != null) {
            String remainTime = formatRemainingTime(
                holder.order.getTrade_payment_deadline());
            // Both timeout texts from formatRemainingTime contain this wording, so the flag is set
            // in either mode; the pay button reads it before opening its confirmation.
            holder.payExpired = remainTime.contains("支付已超时");
            holder.leftPayTimeView.setText(remainTime);
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // order_type selects which orders are queried and which buttons appear, while page_position
    // indexes the order-state label arrays in bind.
    getOrderState().order_type = getArguments().getInt("key_order_type");
    getOrderState().page_position = getArguments().getInt("key_page_position");

    // loadOrders also creates this lazily, but here it must exist before the first query below.
    orderManager = new OrderManager(getLifecycleHelper());

    imageLoader = ImageLoader.getInstance();
    // Shared by every product row: corners are rounded with the tiny corner radius dimension, and
    // the same placeholder drawable is shown for an empty URI and for a failed load.
    displayOptions = new DisplayImageOptions.Builder()
        .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
            R.dimen.tiny_corner_radius)))
        .showImageForEmptyUri(R.drawable.emptydate)
        .showImageOnFail(R.drawable.emptydate)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();

    // Requests the first page as soon as the fragment is created, with an offset of zero.
    loadOrders();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A failed cast leaves the listener null instead of failing the attach.
    try {
      actionListener = (OrderActionListener) activity;
    } catch (Exception e) {
      actionListener = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_account_order_history,
        container, false);
    pullToRefreshList = (PullToRefreshListView) rootView.findViewById(
        R.id.order_history_list_view);
    // BOTH enables pull-down, which clears and reloads from the start, and pull-up, which fetches
    // the page after the loaded rows.
    pullToRefreshList.setMode(Mode.BOTH);
    // Transcript mode is disabled, so the list does not jump to the bottom whenever the adapter
    // reports new data.
    pullToRefreshList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    pullToRefreshList.setOnRefreshListener(this);
    orderAdapter = new OrderListAdapter();
    pullToRefreshList.setAdapter(orderAdapter);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only the unpaid-order type shows a countdown, so only it starts the timer; the first tick
    // runs one second after resume, then one every second.
    if (getOrderState().order_type == 1) {
      refreshTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          handler.post(countdownTask);
        }
      }, 1000, 1000);
    }
  }

  /**
   * Takes the deadline in seconds, converts it to milliseconds and subtracts the current time. A
   * past deadline gives a timeout message whose wording depends on test mode. Otherwise the
   * remainder is split into hours, minutes and seconds, and each nonzero unit is appended after
   * the prefix. For example, 3,723,000 ms left gives hh=1, mm=2, ss=3 and all three units; exactly
   * 3,600,000 ms gives only the hour part; under one second gives the bare prefix.
   */
  private String formatRemainingTime(long deadline) {
    String remainTime;
    long remain = deadline * 1000 - (new Date().getTime());
    if (remain < 0) {
      if (WNBaseApplication.getInstance().isTestMode()) {
        remainTime = "支付已超时,请重新下单";
      } else {
        remainTime = "支付已超时,订单无效";
      }
    } else {
      // Hours are not reduced modulo 24, so a deadline two days away shows 48 or more hours.
      long hh = remain / (1000 * 60 * 60);
      long mm = remain / (1000 * 60) % 60;
      long ss = (remain / 1000) % 60;
      StringBuilder builder = new StringBuilder();
      builder.append("支付剩余时间: ");
      if (hh > 0) {
        builder.append(hh).append("小时");
      }
      if (mm > 0) {
        builder.append(mm).append("分钟");
      }
      if (ss > 0) {
        builder.append(ss).append("秒");
      }
      remainTime = builder.toString();
    }
    return remainTime;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the timer's background thread along with any scheduled countdown ticks.
    refreshTimer.cancel();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1000 is used by both the detail screen and the payment screen started from the
    // confirmation dialog. Any OK result reloads the list from the start before the page switch is
    // decided.
    if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
      reloadOrders();
      if (data != null) {
        // A missing key_operate extra defaults to 0, which matches no case, so only the reload
        // happens. Operations 2 to 4 switch to the page with the same number.
        switch (data.getIntExtra("key_operate", 0)) {
          case 1:
            // For operation 1 the page is chosen by note type. Coupon types go to page 1,
            // booking-service to page 2 and public-welfare to page 3. For coupon and
            // booking-service, the type saved in pendingNoteType when payment started is checked
            // before the trade_note_type extra. When nothing matches, key_delivery picks page 2 if
            // it is 0 or absent and page 1 otherwise. pendingNoteType is cleared only in the
            // branch that matched it. For example, a saved type containing "coupon" sends page 1
            // even when the extra says booking-service.
            if (!TextUtils.isEmpty(pendingNoteType) && pendingNoteType.contains("coupon")) {
              pendingNoteType = null;
              actionListener.onOrderAction(1);
            } else  if (!TextUtils.isEmpty(pendingNoteType) && pendingNoteType.equals(
                "booking-service")) {
              pendingNoteType = null;
              actionListener.onOrderAction(2);
            } else if (data.hasExtra("trade_note_type") && data.getStringExtra(
                "trade_note_type").contains("coupon")) {
              actionListener.onOrderAction(1);
            } else if (data.hasExtra("trade_note_type") && data.getStringExtra(
                "trade_note_type").equals("booking-service")) {
              actionListener.onOrderAction(2);
            } else if (!TextUtils.isEmpty(pendingNoteType) && pendingNoteType.equals(
                "public-welfare")) {
              pendingNoteType = null;
              actionListener.onOrderAction(3);
            } else if (data.hasExtra("trade_note_type") && data.getStringExtra(
                "trade_note_type").equals("public-welfare")) {
              actionListener.onOrderAction(3);
            } else if (data.getIntExtra("key_delivery", 0) == 0) {
              actionListener.onOrderAction(2);
            } else {
              actionListener.onOrderAction(1);
            }

            break;
          case 2:
            actionListener.onOrderAction(2);
            break;
          case 3:
            actionListener.onOrderAction(3);
            break;
          case 4:
            actionListener.onOrderAction(4);
            break;
        }
      }
    }
  }

  private PullToRefreshListView pullToRefreshList;
  private OrderListAdapter orderAdapter;
  private OrderManager orderManager;
  private String pendingNoteType;

  /**
   * Queries the current order type, using the number of loaded orders as the offset so a pull-up
   * continues after the last row; the fragment is passed to the request as a weak reference.
   */
  private void loadOrders() {
    if (orderManager == null) {
      orderManager = new OrderManager(getLifecycleHelper());
    }

    orderManager.queryOrders(getOrderState().order_type,
        getOrderState().orders.size(),
        new WeakReference<HttpCallback>(this));
  }

  /**
   * Clears the list and refreshes the adapter before querying, so the old rows vanish at once and
   * the request offset is zero.
   */
  public void reloadOrders() {
    getOrderState().orders.clear();
    orderAdapter.notifyDataSetChanged();
    loadOrders();
  }

  private ImageLoader imageLoader;
  private DisplayImageOptions displayOptions;

  @Override
  public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    // Same steps as reloadOrders: the cleared list makes the query start again from offset zero.
    getOrderState().orders.clear();
    orderAdapter.notifyDataSetChanged();
    loadOrders();
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    // Keeps the loaded rows; since the offset equals their count, the next page is appended.
    loadOrders();
  }

  /**
   * Reads the orders in the persistent state directly: positions map one to one onto that list,
   * and the item id is the position itself.
   */
  private class OrderListAdapter extends BaseAdapter {
    @Override
    public Object getItem(int position) {
      return getOrder(position);
    }

    @Override
    public int getCount() {
      return getOrderState().orders.size();
    }

    public TradeOrder getOrder(int position) {
      return getOrderState().orders.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      OrderItemHolder item;
      // Row views are recycled. A new row gets a holder stored as its tag, which both this method
      // and countdownTask read back; a recycled row is rebound to the new position.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity())
            .inflate(R.layout.item_order_history, null);
        item = new OrderItemHolder(convertView);
        convertView.setTag(item);
      } else {
        item = (OrderItemHolder) convertView.getTag();
      }
      item.bind(position);

      return convertView;
    }

    /**
     * One per row view. It keeps the row's child views, the order last bound to it and the
     * payExpired flag, and it handles every button in the row.
     */
    private class OrderItemHolder implements View.OnClickListener {
      private final LinearLayout waitPayLayout;
      private final TextView leftPayTimeView;
      private final TextView tradeDateView;
      private final TextView entityNameView;
      private final TextView orderStateView;
      private final LinearLayout productLayout;
      private final TextView totalAmountView;
      private final TextView payCashView;
      private final TextView payWeibiView;
      private final LinearLayout operateLayout;
      private final ImageView phoneButton;
      private final ImageView messageButton;
      private final RelativeLayout otherOperateLayout;
      private final TextView deliveryButton;
      private final TextView receiptButton;
      private final TextView paymentButton;
      private final TextView collectionButton;
      private final LinearLayout detailButton;

      public OrderItemHolder(View itemView) {
        waitPayLayout = (LinearLayout) itemView.findViewById(R.id.layout_waitPay);
        leftPayTimeView = (TextView) itemView.findViewById(R.id.left_pay_time);
        tradeDateView = (TextView) itemView.findViewById(R.id.order_trade_date);
        entityNameView = (TextView) itemView.findViewById(R.id.entity_name);
        orderStateView = (TextView) itemView.findViewById(R.id.order_state);
        productLayout = (LinearLayout) itemView.findViewById(R.id.layout_product);
        totalAmountView = (TextView) itemView.findViewById(R.id.order_total_amount);
        payCashView = (TextView) itemView.findViewById(R.id.order_pay_cash);
        payWeibiView = (TextView) itemView.findViewById(R.id.order_pay_weibi);
        operateLayout = (LinearLayout) itemView.findViewById(R.id.layout_operate);
        phoneButton = (ImageView) itemView.findViewById(R.id.operate_phone);
        phoneButton.setOnClickListener(this);
        messageButton =  (ImageView) itemView.findViewById(R.id.operate_message);
        messageButton.setOnClickListener(this);
        otherOperateLayout = (RelativeLayout) itemView.findViewById(
            R.id.operate_other);
        deliveryButton = (TextView) itemView.findViewById(R.id.confirm_delivery);
        deliveryButton.setOnClickListener(this);
        receiptButton = (TextView) itemView.findViewById(R.id.confirm_receipt);
        receiptButton.setOnClickListener(this);
        paymentButton = (TextView) itemView.findViewById(R.id.confirm_payment);
        paymentButton.setOnClickListener(this);
        collectionButton = (TextView) itemView.findViewById(R.id.confirm_collection);
        collectionButton.setOnClickListener(this);
        detailButton = (LinearLayout) itemView.findViewById(R.id.view_detail);
        detailButton.setOnClickListener(this);
      }

      /**
       * Replaced on each bind, so clicks and countdown ticks act on the order the row currently
       * shows.
       */
      private TradeOrder order;
      /**
       * Written only by countdownTask, so it stays false until the first tick after the row is
       * shown.
       */
      private boolean payExpired = false;

      /**
       * Rebuilds every part of the row from the order at position, because the holder may still
       * show a different order.
       */
      public void bind(int position) {
        order = OrderListAdapter.this.getOrder(position);

        if (getOrderState().order_type == 1) {
          waitPayLayout.setVisibility(View.VISIBLE);
        } else {
          waitPayLayout.setVisibility(View.GONE);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Trade dates are in seconds; the long literal keeps the millisecond product in long
        // arithmetic.
        String trade_date = format.format(new Date(order.getTrade_date() * 1000L));
        tradeDateView.setText("下单时间: " + trade_date);
        entityNameView.setText(order.getTrade_to_user_name());

        String orderState;
        // In test mode the label comes from the customer array at the page position. Otherwise it
        // comes from the merchant array, except that page position 2 shows a home-delivery or
        // in-store pickup label, chosen by the first product's delivery flag (1 means delivery).
        if (WNBaseApplication.getInstance().isTestMode()) {
          String[] orderTypes = getResources().getStringArray(R.array.customer_order_type);
          orderState = orderTypes[getOrderState().page_position];
        } else {
          String[] orderTypes = getResources().getStringArray(R.array.merchant_order_type);
          if (getOrderState().page_position == 2) {
            if (order.getTrade_products()[0].getTrade_product_is_delivery() == 1) {
              orderState = "送货上门";
            } else {
              orderState = "到店自提";
            }
          } else {
            orderState = orderTypes[getOrderState().page_position];
          }
        }
        orderStateView.setText(orderState);

        // Product views are removed and recreated on every bind, so a recycled row never keeps the
        // previous order's products.
        productLayout.removeAllViews();
        for (TradeProduct product : order.getTrade_products()) {
          OrderProductView productView = new OrderProductView(getActivity());
          productView.bind(getOrderState().order_type, product, imageLoader, displayOptions);
          productView.setProductEvaluationListener(
              new OrderProductView.ProductEvaluationListener() {
                @Override
                public void onImmediateEvaluation(TradeProduct product) {
                  showCommentDialog(product);
                }

                @Override
                public void onViewEvaluation(TradeProduct product) {
                  // Seckill products open their own comment list, with the product id parsed to an
                  // integer. Other types open CommentsActivity with comment_type 3 for
                  // spot-product, 0 for pre-product and 1 for booking-service; any other type gets
                  // no comment_type extra.
                  if ("seckill".equals(product.getTrade_product_type())) {
                    Intent intent = new Intent(getActivity(), SeckillCommentListActivity.class);
                    intent.putExtra("entity_id",
                        AppState.getInstance().getEntity().getEntity_id());
                    intent.putExtra("seckill_comm_id", Integer.valueOf(product.getTrade_product_id()));
                    startActivity(intent);
                  } else {
                    Intent intent = new Intent(getActivity(), CommentsActivity.class);
                    intent.putExtra("entity_id", AppState.getInstance().getEntity().getEntity_id());
                    intent.putExtra("product_id", product.getTrade_product_id());
                    if ("spot-product".equals(product.getTrade_product_type())) {
                      intent.putExtra("comment_type", 3);
                    } else if ("pre-product".equals(product.getTrade_product_type())) {
                      intent.putExtra("comment_type", 0);
                    } else if ("booking-service".equals(product.getTrade_product_type())) {
                      intent.putExtra("comment_type", 1);
                    }
                    startActivity(intent);
                  }
                }
              });
          productView.refresh();
          productLayout.addView(productView);
        }

        totalAmountView.setText("共" + order.getTrade_amount() + "件商品");
        // Unpaid orders show both the cash and the gold total. Other types show only one: cash
        // when trade_pay_flag is "1", gold otherwise.
        if (getOrderState().order_type == 1) {
          payCashView.setVisibility(View.VISIBLE);
          payWeibiView.setVisibility(View.VISIBLE);
          payCashView.setText(Html.fromHtml("实付:<font color=\"#f6693c\">￥" +
              formatMoney(order.getTrade_total_cash()) + "</font>"));
          payWeibiView.setText(order.getTrade_total_gold() + "");
        } else {
          if (order.getTrade_pay_flag().equals("1")) {
            payCashView.setVisibility(View.VISIBLE);
            payWeibiView.setVisibility(View.GONE);
            payCashView.setText(Html.fromHtml("实付:<font color=\"#f6693c\">￥" +
                formatMoney(order.getTrade_total_cash()) + "</font>"));
          } else {
            payCashView.setVisibility(View.GONE);
            payWeibiView.setVisibility(View.VISIBLE);
            payWeibiView.setText(Html.fromHtml("实付:<font color=\"#f6693c\">" +
                order.getTrade_total_gold() + "</font>"));

          }
        }

        updateActionButtons();
      }

      /**
       * Hides every button first, because the holder is reused across rows, then shows only those
       * that fit the order type and mode. A type outside 1 to 5 leaves the operate bar visible
       * with no buttons.
       */
      private void updateActionButtons() {
        operateLayout.setVisibility(View.VISIBLE);
        phoneButton.setVisibility(View.GONE);
        messageButton.setVisibility(View.GONE);
        otherOperateLayout.setVisibility(View.GONE);
        deliveryButton.setVisibility(View.GONE);
        receiptButton.setVisibility(View.GONE);
        paymentButton.setVisibility(View.GONE);
        collectionButton.setVisibility(View.GONE);

        switch (getOrderState().order_type) {
        case 1: // 待付款
          phoneButton.setVisibility(View.VISIBLE);
          messageButton.setVisibility(View.VISIBLE);

          if (WNBaseApplication.getInstance().isTestMode()) {
            otherOperateLayout.setVisibility(View.VISIBLE);
            paymentButton.setVisibility(View.VISIBLE);
          }

          break;
        case 2: // 待发货
          phoneButton.setVisibility(View.VISIBLE);
          messageButton.setVisibility(View.VISIBLE);
          // The delivery button appears only outside test mode, and only when the note type does
          // not contain "coupon".
          if (!WNBaseApplication.getInstance().isTestMode()) {
            if (!order.getTrade_note_type().contains("coupon")) {
              otherOperateLayout.setVisibility(View.VISIBLE);
              deliveryButton.setVisibility(View.VISIBLE);
            }
          }

          break;
        case 5: // 待收货
          phoneButton.setVisibility(View.VISIBLE);
          messageButton.setVisibility(View.VISIBLE);
          if (WNBaseApplication.getInstance().isTestMode()) {
            otherOperateLayout.setVisibility(View.VISIBLE);
            receiptButton.setVisibility(View.VISIBLE);
            if (order.getTrade_note_type().equals("booking-service")) {
              receiptButton.setText("确认服务");
            }
          }
          break;
        case 3: // 待收款
          // In test mode the whole operate bar is hidden; otherwise only the collection button is
          // offered.
          if (WNBaseApplication.getInstance().isTestMode()) {
            operateLayout.setVisibility(View.GONE);
          } else {
            otherOperateLayout.setVisibility(View.VISIBLE);
            collectionButton.setVisibility(View.VISIBLE);
          }

          break;
        case 4: // 已完成
          operateLayout.setVisibility(View.GONE);
          break;
        }
      }

      @Override
      public void onClick(View v) {
        // Routes by view id; every branch reads the order bound to the row at click time.
        if (v.getId() == R.id.operate_phone) {
          String phoneNumber;
          if (WNBaseApplication.getInstance().isTestMode()) {
            phoneNumber = order.getTrade_to_cell_phone();
          } else {
            phoneNumber = order.getTrade_to_cell_phone();
          }
          PhoneUtils.dial(getActivity(), phoneNumber);
        } else if (v.getId() == R.id.operate_message) {
          // Account and entity ids arrive as strings and are parsed to integers. Auto-connect is
          // enabled for the local and remote pair before the chat screen opens.
          int remoteAccountId = Integer.valueOf(order.getTrade_to_account_id());
          int entityId = Integer.valueOf(order.getTrade_to_entity_id());
          AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
          XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(
              accountInfo.getAccountId()), remoteAccountId, entityId);

          Intent chatIntent = new Intent(getActivity(), ChattingActivity.class);
          chatIntent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
          chatIntent.putExtra("remote_account_id", remoteAccountId);
          chatIntent.putExtra("entity_id", entityId);
          chatIntent.putExtra("remote_name", order.getTrade_to_user_name());
          startActivity(chatIntent);
        } else if (v.getId() == R.id.confirm_payment) {
          // Uses the flag written by countdownTask; before the first tick it is still false.
          if (payExpired) {
            showToast("支付已超时,请重新下单");
          } else {
            showActionDialog(1, "确认付款给商家?", order);
          }
        } else if (v.getId() == R.id.confirm_receipt) {
          // Booking-service orders get a service-completion prompt instead of a receipt prompt;
          // both send action 5.
          boolean isService = order.getTrade_note_type().equals("booking-service");
          showActionDialog(5, isService ? "确认商家已完成本次服务?" : "确认收货?",
              order);
        } else if (v.getId() == R.id.confirm_delivery) {
          showActionDialog(2, "确认给买家发货?", order);
        } else if (v.getId() == R.id.confirm_collection) {
          showActionDialog(3, "确认收款?", order);
        } else if (v.getId() == R.id.view_detail) {
          // Started for a result with request 1000, so onActivityResult reloads the list when the
          // detail screen returns OK.
          Intent intent = new Intent(getActivity(), AccountTradeDetailActivity.class);
          intent.putExtra("order_type", getOrderState().order_type);
          intent.putExtra("trade_no", order.getTrade_no());
          startActivityForResult(intent, 1000);
        }
      }
    }
  }

  @Override
  public void onStart(String tag) {
  }

  @Override
  public void onResult(String action, Boolean successful, String msg, Object data) {
    // Each action string is checked in its own if and matched case-insensitively; customer and
    // merchant query results feed the same list.
    if (action.equalsIgnoreCase("order_customer_query")
        || action.equalsIgnoreCase("order_merchant_query")) {
      if (!successful) {
        showToast(TextUtils.isEmpty(msg) ? "获取数据失败" : msg);
        if (pullToRefreshList != null) {
          pullToRefreshList.onRefreshComplete();
        }
      } else {
        TradeOrderResponse response = (TradeOrderResponse) data;
        // An empty or missing page appends nothing, but the refresh indicator is still stopped
        // below.
        if (response.trade_order != null && response.trade_order.length > 0) {
          // start is the index of the first new order, so the list is scrolled to the start of the
          // page just added.
          int start = getOrderState().orders.size();
          Collections.addAll(getOrderState().orders, response.trade_order);
          orderAdapter.notifyDataSetChanged();
          pullToRefreshList.scrollToPosition(start);
        }
        if (pullToRefreshList != null) {
          pullToRefreshList.onRefreshComplete();
        }
      }
    }

    if (action.equalsIgnoreCase("order_customer_receive")) {
      if (!successful) {
        showToast(TextUtils.isEmpty(msg) ? "收货失败" : msg);
      } else {
        reloadOrders();
        // A successful receipt reloads this list and asks the host for page 3.
        actionListener.onOrderAction(3);
      }
    }

    if (action.equalsIgnoreCase("order_customer_comment")) {
      if (!successful) {
        showToast(TextUtils.isEmpty(msg) ? "评价失败" : msg);
      } else {
        // Comment results only show a toast; the list is not reloaded.
        showToast("评价成功");
      }
    }

    if (action.equalsIgnoreCase("order_merchant_delivery")) {
      if (!successful) {
        showToast(TextUtils.isEmpty(msg) ? "发货失败" : msg);
      } else {
        showToast("发货成功");
        reloadOrders();
        // A successful delivery reloads this list and asks the host for page 2.
        actionListener.onOrderAction(2);
      }
    }

    if (action.equalsIgnoreCase("order_merchant_collect")) {
      if (!successful) {
        showToast(TextUtils.isEmpty(msg) ? "收款失败" : msg);
      } else {
        // The pay flag from the collect response decides which account history screen the dialog's
        // confirm button opens.
        showReceivedDialog(((TradePayResponse) data).trade_pay_flag);
      }
    }
  }

  @Override
  public void onFailure(String action, int code) {
    // Any failure shows the server error text followed by the action name; only query failures
    // also stop the refresh indicator.
    showToast(getString(R.string.server_error) + ", " + action);
    if (action.equalsIgnoreCase("order_customer_query")
        || action.equalsIgnoreCase("order_merchant_query")) {
      pullToRefreshList.onRefreshComplete();
    }
  }

  /**
   * Rounds half up to two places through BigDecimal, then formats with at least one integer digit
   * and exactly two decimals. For example, 7.1 gives "7.10", 3.456 gives "3.46" and 0 gives
   * "0.00".
   */
  private String formatMoney(double money) {
    DecimalFormat format = new DecimalFormat("#0.00");
    BigDecimal bigDecimal = new BigDecimal(money);
    bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
    return format.format(bigDecimal.doubleValue());
  }

  /**
   * The action codes match the order types they act on: 1 pays, 2 delivers, 3 collects and 5
   * confirms receipt. Any other code just closes the dialog on confirm.
   */
  private void showActionDialog(final int action, String msg, final TradeOrder order) {
    String title = msg;

    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.register_coupon_confirm_layout);

    TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
    textTitle.setText(title);

    TextView cancelButton = (TextView) dialog.findViewById(R.id.button1);
    cancelButton.setText("取消");
    cancelButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }

    });

    TextView confirmButton = (TextView) dialog.findViewById(R.id.button2);
    confirmButton.setText("确定");
    confirmButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();

        switch (action) {
          case 1:
            // Payment passes the trade number as a one-element array, plus the first product's
            // delivery flag, the deadline and both totals as strings. The note type is then saved
            // so onActivityResult can choose the page when payment returns.
            Intent intent = new Intent(getActivity(), CommonOrderPayActivity.class);
            intent.putExtra("key_is_delivery", order.getTrade_products()[0].getTrade_product_is_delivery());
            intent.putExtra("key_trade_no", new String[]{order.getTrade_no()});
            intent.putExtra("key_deadline", order.getTrade_payment_deadline());
            intent.putExtra("key_total_cash", order.getTrade_total_cash() + "");
            intent.putExtra("key_total_gold", order.getTrade_total_gold() + "");
            startActivityForResult(intent, 1000);
            AccountOrderHistoryFragment.this.pendingNoteType = order.getTrade_note_type();

            break;
          case 2:
            orderManager.deliverOrder(order.getTrade_biz_no(),
                new WeakReference<HttpCallback>(AccountOrderHistoryFragment.this));
            break;
          case 3:
            // Collection also sends the note type converted by SearchParams.categoryToCode and a
            // fixed "0".
            orderManager.collectOrder(order.getTrade_biz_no(),
                SearchParams.categoryToCode(order.getTrade_note_type()),
                "0", new WeakReference<HttpCallback>(AccountOrderHistoryFragment.this));
            break;
          case 5:
            orderManager.receiveOrder(order.getTrade_biz_no(),
                new WeakReference<HttpCallback>(AccountOrderHistoryFragment.this));
            break;
        }
      }

    });

    dialog.show();
  }

  /**
   * Shows a rating-and-text dialog for one product. Empty text keeps the dialog open and shows a
   * toast. Otherwise the soft keyboard is toggled, the comment and star rating are sent through
   * OrderManager, and the dialog closes.
   */
  private void showCommentDialog(final TradeProduct product) {
    final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
    View view = LayoutInflater.from(getActivity()).inflate(R.layout
        .dialog_ticket_comment, null);
    final RatingBar ratingBar = (RatingBar)
        view.findViewById(R.id.comment_starts);
    final EditText textField = (EditText)
        view.findViewById(R.id.comment_content);
    TextView cancelButton = (TextView)
        view.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    TextView sureButton = (TextView)
        view.findViewById(R.id.btn_sure);

    sureButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (TextUtils.isEmpty(textField.getText().toString())) {
          showToast("评价内容不能为空");
        } else {
          InputMethodManager imm = (InputMethodManager) getActivity()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(0,
              InputMethodManager.HIDE_NOT_ALWAYS);
          orderManager.createComment(product.getTrade_product_id(),
              product.getTrade_product_type(), ratingBar.getRating(),
              textField.getText().toString(),
              new WeakReference<HttpCallback>(AccountOrderHistoryFragment.this));
          dialog.dismiss();
        }
      }
    });

    dialog.setContentView(view);
    dialog.show();
  }

  /**
   * Shown after a successful collection; both buttons reload the list and close the dialog. Cancel
   * asks the host for page 4. The account button opens the cash history when tradeType is "1" and
   * otherwise the pay history for the current account, without switching page.
   */
  private void showReceivedDialog(final String tradeType) {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.register_coupon_confirm_layout);

    dialog.setTitle("");
    dialog.show();

    TextView titleText = (TextView) dialog.findViewById(R.id.text_title);
    titleText.setText("收款成功");

    TextView content = (TextView) dialog.findViewById(R.id.text);
    content.setText("您已成功完成收款,如需查询余额请到我的账户.");

    TextView cancelButton = (TextView) dialog.findViewById(R.id.button1);
    cancelButton.setText("取消");
    cancelButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        reloadOrders();
        dialog.dismiss();
        actionListener.onOrderAction(4);
      }

    });

    TextView confirmButton = (TextView) dialog.findViewById(R.id.button2);
    confirmButton.setText("我的账户");
    confirmButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        reloadOrders();
        dialog.dismiss();
        if (!TextUtils.isEmpty(tradeType) && tradeType.equals("1")) {
          Intent intent = new Intent(getActivity(), AccountCashHistoryActivity.class);
          startActivity(intent);
        } else {
          String accountId = AppState.getInstance().getAccountInfo().getAccountId();
          Intent intent = new Intent(getActivity(), AccountPayHistoryAcitivty.class);
          intent.putExtra("account_id", accountId);
          startActivity(intent);
        }

      }

    });

    dialog.show();
  }
}
