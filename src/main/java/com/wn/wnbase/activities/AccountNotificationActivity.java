/*
 * Shows the account's notifications in a pull-to-refresh list and lets the user act on order
 * notifications from each row. Pages are requested from CommonAccountManager with an offset equal
 * to the number of rows already held. Opening the screen or pulling down clears the list and
 * reloads from zero, while pulling up appends the next page. The list lives in the
 * NotificationState persistence object, which the adapter, the row click handler and the result
 * callbacks all read. Ship, receive and collect buttons open a confirm dialog that calls
 * OrderManager, and a successful result clears and reloads the whole list.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.paihuo.ApplicantDetailActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.OrderManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.notify.Notification;
import merchant.notify.NotificationResponse;
import merchant.notify.TradeProduct;
import merchant.config.SearchParams;

public class AccountNotificationActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    /**
     * The cast holds because createPersistence below is what supplies the persistence object, and
     * it always returns a NotificationState.
     */
    public NotificationState getState() {
        return (NotificationState) getPersistence();
    }

    private PullToRefreshListView listView;

    /**
     * Both managers report back through the HttpCallback methods of this activity.
     * notificationLoader handles the "query_notifications" requests, and orderActionManager
     * handles the ship, receive and collect requests.
     */
    private CommonAccountManager notificationLoader;
    private NotificationAdapter adapter;
    private StateView stateView;
    private OrderManager orderActionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupActionBar();
        setTitle("通知");

        // Each manager is tied to the activity's lifecycle tracker, and every request passes this
        // activity only as a WeakReference callback.
        notificationLoader = new CommonAccountManager(getLifecycleTracker());
        orderActionManager = new OrderManager(getLifecycleTracker());
        findViewsFromLayout();
    }

    private void findViewsFromLayout() {
        //list view
        stateView = new StateView(this,(RelativeLayout) findViewById(R.id.container));
        // The state view starts in STATE_NULL. onStart switches it to loading, and onResult or
        // onFailure switch it back.
        stateView.setState(StateView.ViewState.STATE_NULL);

        listView = (PullToRefreshListView) findViewById(R.id.notificationList);
        // BOTH turns on the two refresh gestures: pulling down starts over from offset zero, and
        // pulling up loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // With ALWAYS_SCROLL, the list scrolls to its bottom whenever the adapter reports a data
        // change.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);

        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions are taken as one higher than the index in notificationList, so
                // position 1 reads index 0.
                Notification notification = getState().notificationList.get(position -1);
                // Only "help" notifications open a screen, and each opens it with its trade
                // number. "signup" opens the applicant detail with invoke_source 1. The assign,
                // accepted and rejected types open the help detail with invoke_source 1, and the
                // grab types open it with invoke_source 2. Every other type does nothing on click.
                if("help".equals(notification.getNotifica_type())){
                    if("signup".equals(notification.getNotifica_business_type()))
                    {
                        Intent intent = new Intent(AccountNotificationActivity.this,ApplicantDetailActivity.class);
                        intent.putExtra("invoke_source", 1);
                        intent.putExtra("applicant_id",notification.getNotifica_trade_no());
                        startActivity(intent);
                    } else if("assign_assigned".equals(notification.getNotifica_business_type()) ||
                            "accepted".equals(notification.getNotifica_business_type()) ||
                            "rejected".equals(notification.getNotifica_business_type()) ||
                            "assign_completed".equals(notification.getNotifica_business_type())){
                        Intent intent = new Intent(AccountNotificationActivity.this,CommonHuoDetailActivity.class);
                        intent.putExtra("invoke_source", 1);
                        intent.putExtra("help_id",notification.getNotifica_trade_no());
                        startActivity(intent);
                    }
                    else if("grab_assigned".equals(notification.getNotifica_business_type()) ||
                            "grab_completed".equals(notification.getNotifica_business_type())){
                        Intent intent = new Intent(AccountNotificationActivity.this,CommonHuoDetailActivity.class);
                        intent.putExtra("invoke_source", 2);
                        intent.putExtra("help_id",notification.getNotifica_trade_no());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected PersistenceState createPersistence() {
        // Starting with an empty list means getState().notificationList is never null, even before
        // the first response arrives.
        NotificationState state = new NotificationState();
        state.notificationList = new ArrayList<Notification>();
        return state;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt from offset zero every time the screen resumes, so returning from a
        // detail screen shows fresh statuses. Calling notifyDataSetChanged before the request
        // keeps the ListView from reading indexes that no longer exist.
        getState().notificationList.clear();
        adapter.notifyDataSetChanged();

        loadNotifications();
    }

    private void loadNotifications() {
        // The offset is the current row count. For example, after 20 rows are loaded, a pull-up
        // asks for rows starting at 20, and after a clear it asks from 0.
        notificationLoader.queryNotifications(getState().notificationList.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down works the same as onResume: empty the list, tell the adapter, then request
        // from offset 0.
        getState().notificationList.clear();
        adapter.notifyDataSetChanged();
        loadNotifications();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // A pull-up keeps the existing rows, and the next page is appended in onResult.
        loadNotifications();
    }

    @Override
    public void onStart(String tag) {
        // Switches the state view to loading. onResult and onFailure both set it back to
        // STATE_NULL.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String url, Boolean success, String msg, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // The url tag picks which request finished. The four checks are independent ifs, so a tag
        // that matches none of them only resets the state view.
        if (url.equalsIgnoreCase("query_notifications")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "获取数据失败" : msg);
                // The refresh indicator has to be stopped on failure as well as on success, or the
                // pull header stays visible.
                listView.onRefreshComplete();
            } else {
                NotificationResponse response = (NotificationResponse) data;
                if (response.notifications != null && response.notifications.length > 0) {
                    // The size is taken before appending so the list can jump to the first new
                    // row. For example, with 20 old rows and 10 new ones it scrolls to 20. A null
                    // or empty page leaves the list untouched but still ends the refresh.
                    int lastSize = getState().notificationList.size();
                    Collections.addAll(getState().notificationList, response.notifications);
                    adapter.notifyDataSetChanged();
                    listView.scrollToPosition(lastSize);
                }
                listView.onRefreshComplete();
            }
        }
        if (url.equalsIgnoreCase("order_customer_receive")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "确认收货失败" : msg);
            } else {
                // After a successful order action the list is reloaded from zero, so each row's
                // button label and enabled state come from the server's updated trade status.
                getState().notificationList.clear();
                adapter.notifyDataSetChanged();
                loadNotifications();
            }
        }

        if (url.equalsIgnoreCase("order_merchant_collect")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "确认收款失败" : msg);
            } else {
                getState().notificationList.clear();
                adapter.notifyDataSetChanged();
                loadNotifications();
            }
        }

        if (url.equalsIgnoreCase("order_merchant_delivery")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "确认发货失败" : msg);
            } else {
                getState().notificationList.clear();
                adapter.notifyDataSetChanged();
                loadNotifications();
            }
        }
    }

    @Override
    public void onFailure(String url, int code) {
        // Every failure shows the server error text with the HTTP code. Only the list query also
        // stops the refresh indicator, because only that request starts one.
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error)+", code:" + code);
        if (url.equalsIgnoreCase("query_notifications")) {
            listView.onRefreshComplete();
        }
    }


    /**
     * Holds the loaded notifications in request order. The outer activity and the adapter use this
     * same list directly, so every change must be followed by notifyDataSetChanged.
     */
    public static class NotificationState extends PersistenceState {
        private List<Notification> notificationList;
    }

    /**
     * Reads straight from the shared state list without copying it, so the count and the items
     * always match its current contents.
     */
    private class NotificationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getState().notificationList.size();
        }

        public Notification getNotification(int index) {
            return getState().notificationList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the item id, so ids are not stable once the list is
            // cleared and reloaded.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getNotification(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotificationViewHolder holder;
            // A new row is inflated only when there is no recycled view. Its holder is kept in the
            // view's tag, so later bindings reuse the looked-up children.
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountNotificationActivity.this).inflate(R.layout.item_notification, null);
                holder = new NotificationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotificationViewHolder) convertView.getTag();
            }

            Notification notification = getNotification(position);

            holder.bind(notification);

            return convertView;
        }


        /**
         * There is one holder per row view, and it also listens to that row's buttons. Because
         * bind replaces the notification field, a click always acts on the notification the row
         * currently shows.
         */
        private class NotificationViewHolder implements View.OnClickListener {
            private final ImageView typeIcon;
            private final TextView titleView,tipsView1, tipsView2, tipsView3, consigneeNameView, consigneePhoneView,consigneeAddressView,dateView;
            private final TextView shipButton, receiveButton,payButton, collectButton,acceptButton,rejectButton;
            private final LinearLayout deliveryLayout,pahuoLayout;


            private Notification notification;

            public NotificationViewHolder(View view) {
                typeIcon = (ImageView)view.findViewById(R.id.notification_type);
                titleView = (TextView) view.findViewById(R.id.notification_title);
                tipsView1 = (TextView) view.findViewById(R.id.notification_tips_1);
                tipsView2 = (TextView) view.findViewById(R.id.notification_tips_2);
                tipsView3 = (TextView) view.findViewById(R.id.notification_tips_3);
                deliveryLayout = (LinearLayout) view.findViewById(R.id.layout_delivery);
                consigneeNameView = (TextView) view.findViewById(R.id.consignee_name);
                consigneePhoneView = (TextView) view.findViewById(R.id.consignee_phone);
                consigneeAddressView = (TextView) view.findViewById(R.id.consignee_address);
                dateView = (TextView) view.findViewById(R.id.notification_date);
                shipButton = (TextView) view.findViewById(R.id.operate_fahuo);
                receiveButton = (TextView) view.findViewById(R.id.operate_shouhuo);
                payButton = (TextView) view.findViewById(R.id.operate_fukuan);
                collectButton = (TextView) view.findViewById(R.id.operate_shoukuan);
                pahuoLayout = (LinearLayout)view.findViewById(R.id.layout_pahuo);
                acceptButton = (TextView)view.findViewById(R.id.operate_jieshou);
                rejectButton = (TextView)view.findViewById(R.id.operate_jujue);
                shipButton.setOnClickListener(this);
                receiveButton.setOnClickListener(this);
                payButton.setOnClickListener(this);
                collectButton.setOnClickListener(this);
                acceptButton.setOnClickListener(this);
                rejectButton.setOnClickListener(this);
            }

            /**
             * Recycled rows still carry the last binding's state, so the ship, receive, pay and
             * collect buttons and the pahuo layout are hidden first. Each branch then shows only
             * what its type needs.
             */
            public void bind(Notification notification) {
                this.notification = notification;

                shipButton.setVisibility(View.INVISIBLE);
                receiveButton.setVisibility(View.INVISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                collectButton.setVisibility(View.INVISIBLE);
                pahuoLayout.setVisibility(View.INVISIBLE);


                // Coupon and cart-coupon rows set a title and icon only for "used", "refund" and
                // "payment". Any other business type leaves the title and icon from the row's
                // previous binding.
                if ("coupon".equals(notification.getNotifica_type())||"cart-coupon".equals(notification.getNotifica_type())) {

                    if("used".equals(notification.getNotifica_business_type()))
                    {
                        titleView.setText("已使用");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                    }

                    if("refund".equals(notification.getNotifica_business_type()))
                    {
                        titleView.setText("已退券");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                    }

                    if("payment".equals(notification.getNotifica_business_type()))
                    {
                        titleView.setText("已付款");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                    }


                } else if("cash".equals(notification.getNotifica_type())) {
                    // For "cash", any business type other than "fail", including null, is shown as
                    // a successful withdrawal.
                    if("fail".equals(notification.getNotifica_business_type()))
                    {
                        titleView.setText("提现失败");
                        typeIcon.setImageResource(R.drawable.tongzhi_tixianshibai);
                    }
                    else
                    {
                        titleView.setText("提现成功");
                        typeIcon.setImageResource(R.drawable.tongzhi_tixianchenggong);
                    }
                }
                else if("public-welfare".equals(notification.getNotifica_type())) {
                    if("payment".equals(notification.getNotifica_business_type()))
                    {
                        titleView.setText("已捐献");
                        typeIcon.setImageResource(R.drawable.tongzhi_tixianshibai);
                    }
                }
                else if("help".equals(notification.getNotifica_type())) {
                    // Help rows need getNotifica_content_new() and its trade title to be non-null.
                    // The icon depends on whether that title contains the text "派活".
                    titleView.setText(notification.getNotifica_content_new().getTrade_title());
                    if(notification.getNotifica_content_new().getTrade_title().contains("派活")) {
                        typeIcon.setImageResource(R.drawable.tongzhi_paihuotongzhi);
                    }else{
                        typeIcon.setImageResource(R.drawable.tongzhi_qianghuotongzhi);
                    }

                    tipsView1.setText(buildDescription());

                    // A trade_show_flag of "2" adds a price line: "报价" for signup and "最终协商价"
                    // otherwise. The amount string is parsed and given two decimals, so "25" shows
                    // as "￥25.00". When the flag is not "2" the line is hidden.
                    if("2".equals(notification.getNotifica_content_new().getTrade_show_flag())) {
                        StringBuilder sb = new StringBuilder();
                        if("signup".equals(notification.getNotifica_business_type())){
                            sb.append("报价");
                        } else {
                            sb.append("最终协商价");
                        }
                        sb.append(":<font color=\"#ff5300\">")
                                .append("￥"+(new DecimalFormat("#0.00").format(new BigDecimal(notification.getNotifica_content_new().getTrade_money_amount()).doubleValue())))
                                .append("</font>");
                        tipsView2.setVisibility(View.VISIBLE);
                        tipsView2.setText(Html.fromHtml(sb.toString()));
                    } else {
                        tipsView2.setVisibility(View.GONE);
                    }
                }else if ("payment".equals(notification.getNotifica_business_type())) {
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        titleView.setText("待付款");
                        typeIcon.setImageResource(R.drawable.tongzhi_shoukuantongzhi);
                        payButton.setVisibility(View.VISIBLE);
                        payButton.setEnabled("1".equals(notification.getNotifica_trade_status()));
                        payButton.setText("1".equals(notification.getNotifica_trade_status()) ? "确认付款" : "已付款");
                    } else {
                        titleView.setText("待发货");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                        shipButton.setVisibility(View.VISIBLE);
                        shipButton.setEnabled("2".equals(notification.getNotifica_trade_status()));
                        shipButton.setText("2".equals(notification.getNotifica_trade_status()) ? "确认发货" : "已发货");
                    }
                } else if ("delivery".equals(notification.getNotifica_business_type())) {
                    // In test mode a "delivery" row shows a receive button, enabled at status "5".
                    // Outside test mode only "booking-service" rows show that button, labelled as
                    // a service confirmation. All other types show only the paid title.
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        titleView.setText("待收货");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                        receiveButton.setVisibility(View.VISIBLE);
                        receiveButton.setText("5".equals(notification.getNotifica_trade_status()) ? "确认收货" : "已收货");
                        receiveButton.setEnabled("5".equals(notification.getNotifica_trade_status()));
                    } else {
                        if ("booking-service".equals(notification.getNotifica_type())){
                            titleView.setText("待服务");
                            typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                            receiveButton.setVisibility(View.VISIBLE);
                            receiveButton.setText("5".equals(notification.getNotifica_trade_status()) ? "确认服务" : "已服务");
                            receiveButton.setEnabled("5".equals(notification.getNotifica_trade_status()));
                        }else {
                            titleView.setText("已付款");
                            typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                        }
                    }
                } else if ("receive".equals(notification.getNotifica_business_type())) {
                    // A "receive" row shows the collect button, enabled and labelled for
                    // confirmation only at status "3".
                    titleView.setText("待收款");
                    typeIcon.setImageResource(R.drawable.tongzhi_shoukuantongzhi);
                    collectButton.setVisibility(View.VISIBLE);
                    collectButton.setText("3".equals(notification.getNotifica_trade_status()) ? "确认收款" : "已收款");
                    collectButton.setEnabled("3".equals(notification.getNotifica_trade_status()));

                }

                // The type must be non-null here because equals is called on it. Non-help rows
                // take their first tip from the plain content, then from the trade title, and
                // otherwise clear it, before binding products and delivery. Help rows hide the
                // product-total line and the delivery block.
                if(!notification.getNotifica_type().equals("help")) {
                    if (TextUtils.isEmpty(notification.getNotifica_content())) {
                        if (notification.getNotifica_content_new() != null && !TextUtils.isEmpty(notification.getNotifica_content_new().getTrade_title())) {
                            tipsView1.setText(notification.getNotifica_content_new().getTrade_title());
                        } else {
                            tipsView1.setText("");
                        }
                    } else {
                        tipsView1.setText(notification.getNotifica_content());
                    }

                    bindProducts(notification);
                    bindDelivery(notification);
                }else {
                    tipsView3.setVisibility(View.GONE);
                    deliveryLayout.setVisibility(View.GONE);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                // The update date is in seconds and is multiplied by 1000L to get milliseconds;
                // the long literal keeps the multiplication out of int range. The date is
                // formatted in the device's default time zone.
                dateView.setText(sdf.format(new Date(notification.getNotificaUpdateDate() * 1000L)));
            }

            private void bindProducts(Notification notification) {
                // Without content or a product array, both product lines are hidden. Otherwise
                // tipsView2 lists the products and tipsView3 shows the total and the order number.
                if (notification.getNotifica_content_new() != null && notification.getNotifica_content_new().getTrade_products() != null) {
                    tipsView2.setVisibility(View.VISIBLE);
                    tipsView3.setVisibility(View.VISIBLE);

                    StringBuilder sb = new StringBuilder();
                    TradeProduct[] tradeProducts = notification.getNotifica_content_new().getTrade_products();

                    for (TradeProduct p : tradeProducts) {
                        sb.append("商品名称:");
                        sb.append("<font color=\"#333333\">").append(p.getTrade_product_name()).append("</font>");
                        sb.append(" 数量:");
                        sb.append("<font color=\"#333333\">").append(p.getTrade_product_amount()).append("</font>");
                        sb.append("<br>");
                    }
                    // Every product line ends in "<br>", and the last one is cut off. For example,
                    // products A×1 and B×2 give "...A...1</font><br>...B...2</font>". An empty
                    // array leaves the builder empty, so nothing is deleted.
                    if(sb.length()>0) {
                        sb.delete(sb.length() - "<br>".length(), sb.length());
                    }
                    tipsView2.setText(Html.fromHtml(sb.toString()));

                    StringBuilder sb2 = new StringBuilder();
                    // A currency flag of "0" labels the total as 微币 with no ￥ sign. Any other
                    // value, including null, labels it as RMB with ￥.
                    if("0".equals(notification.getNotifica_content_new().getTrade_currency_flag())){
                        sb2.append("微币总价:<font color=\"#333333\">");
                    } else {
                        sb2.append("人民币总价:<font color=\"#333333\">￥");
                    }
                    // The total is the money amount plus the delivery charge, as computed by
                    // getTotalAmount.
                    sb2.append(getTotalAmount(notification)).append("</font>");
                    sb2.append(" 订单号:");
                    sb2.append("<font color=\"#333333\">").append(notification.getNotifica_trade_no()).append("</font>");

                    tipsView3.setText(Html.fromHtml(sb2.toString()));

                } else {
                    tipsView2.setVisibility(View.GONE);
                    tipsView3.setVisibility(View.GONE);
                }
            }

            private void bindDelivery(Notification notification) {
                // The delivery block is shown only when an address object exists. Each of its
                // three lines puts the raw field value inside a coloured font tag.
                if (notification.getNotifica_content_new() != null && notification.getNotifica_content_new().getTrade_delivery_addr() != null) {
                    deliveryLayout.setVisibility(View.VISIBLE);

                    String consignee = "收货人:<font color=\"#333333\">" + notification.getNotifica_content_new().getTrade_delivery_addr().getDelivery_consignee() + "</font>";
                    consigneeNameView.setText(Html.fromHtml(consignee));

                    String contact = "联系电话:<font color=\"#333333\">" + notification.getNotifica_content_new().getTrade_delivery_addr().getDelivery_contact() + "</font>";
                    consigneePhoneView.setText(Html.fromHtml(contact));

                    String address = "收货地址:<font color=\"#333333\">" + notification.getNotifica_content_new().getTrade_delivery_addr().getDelivery_full_addr() + "</font>";
                    consigneeAddressView.setText(Html.fromHtml(address));

                } else {

                    deliveryLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                // Only the ship, receive and collect buttons open a dialog, with action codes 2, 5
                // and 3. These are the same codes showConfirmDialog switches on.
                if (v.getId() == R.id.operate_fahuo) {
                    showConfirmDialog(2, "确认发货?", notification);
                } else if (v.getId() == R.id.operate_shouhuo) {
                    showConfirmDialog(5, "确认收货?", notification);
                } else if (v.getId() == R.id.operate_fukuan) {

                } else if (v.getId() == R.id.operate_shoukuan) {
                    showConfirmDialog(3, "确认收款?", notification);
                } else if (v.getId() == R.id.operate_jieshou) {

                } else if (v.getId() == R.id.operate_jujue) {

                }
            }

            // Highlights the quoted part and the price in the trade description.
            private SpannableStringBuilder buildDescription() {
                // The description must be non-null, because it is used to build the
                // SpannableStringBuilder and is searched directly.
                String text = notification.getNotifica_content_new().getTrade_desc();

                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                if (text.contains("“") && text.contains("”")) {
                    // The blue span covers the text between the first opening quote and the first
                    // closing quote, leaving the quote marks out. For example, in a text of the
                    // form a“bc”, start is 2 and end is 4, so only "bc" is coloured.
                    int start = text.indexOf("“") + 1;
                    int end = text.indexOf("”");
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#6ea1dd")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (text.contains("￥")) {
                    int start = text.indexOf("￥");
                    // The span covers the "￥" sign plus exactly as many characters as the raw
                    // amount string, so it only lines up if the description prints the amount
                    // unchanged. For example, with "共￥25" and amount "25", start is 1 and end is
                    // 4. A longer amount string is cut off at the text length.
                    int end = Math.min(text.length(), start + notification.getNotifica_content_new().getTrade_money_amount().length() + 1);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5300")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return builder;
            }
        }
    }

    /**
     * The action code picks the order request, and the notification is captured so the dialog acts
     * on the row that was clicked. Results return through onResult to this activity. A successful
     * result clears and reloads the list.
     */
    private void showConfirmDialog(final int action, String text, final Notification notification) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);

        TextView titleView = (TextView) dialog.findViewById(R.id.text_title);
        titleView.setText(text);
        TextView cancelView = (TextView) dialog.findViewById(R.id.button1);
        cancelView.setText("取消");
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView okView = (TextView) dialog.findViewById(R.id.button2);
        okView.setText("确定");
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request is sent. Loading progress is then shown by
                // onStart through the state view.
                dialog.dismiss();
                switch (action) {
                    case 2:
                        orderActionManager.deliverOrder(notification.getNotifica_biz_no(), new WeakReference<HttpDataManager.HttpCallback>(AccountNotificationActivity.this));
                        break;
                    case 5:
                        orderActionManager.receiveOrder(notification.getNotifica_biz_no(), new WeakReference<HttpDataManager.HttpCallback>(AccountNotificationActivity.this));
                        break;
                    case 3:
                        // Collecting an order also sends the category code derived from the
                        // notification's type, along with the fixed value "0".
                        orderActionManager.collectOrder(notification.getNotifica_biz_no(), SearchParams.categoryToCode(notification.getNotifica_type()),"0",new WeakReference<HttpDataManager.HttpCallback>(AccountNotificationActivity.this));
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.show();
    }


    private String getTotalAmount(Notification order) {
        // Both fields must be numeric strings; a null or non-numeric value makes the BigDecimal
        // constructor throw. BigDecimal keeps exact decimals, so "25.50" plus "5" gives "30.50"
        // with no floating-point rounding.
        BigDecimal a = new BigDecimal(order.getNotifica_content_new().getTrade_money_amount());
        BigDecimal b = new BigDecimal(order.getNotifica_content_new().getTrade_delivery_charge_amount());
        BigDecimal total = a.add(b);

        return total.toString();
    }
}
