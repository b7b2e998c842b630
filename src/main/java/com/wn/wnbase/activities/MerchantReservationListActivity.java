/*
 * Shows a merchant entity's reservation products in a pull-to-refresh list, pages them in through
 * ReservationManager, and lets the merchant stop, edit, copy or delete them. The item list lives
 * in a ReservationModel persistence object that the adapter reads and that onResult changes when
 * server replies arrive. Pull-down, a successful return from the create screen and the first load
 * all go through requestReservations, with the list's current size as the paging offset. A
 * Runnable on a static Handler rewrites a countdown text in each visible row once a second;
 * onCreate starts it and onDestroy removes it. The application's test-mode flag picks the row
 * layout, the row actions and whether the add menu appears.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.Mode;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.model.ProductInfo;
import merchant.response2.ProductListResponse;
import merchant.response2.ProductStatusResponse;
import merchant.response2.ProductSyncResponse;
import merchant.task.TaskController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own HttpCallback for every ReservationManager request and as the listener for both
 * pull directions.
 */
public class MerchantReservationListActivity extends BaseActivity implements HttpCallback, OnRefreshListener2 {

    private PullToRefreshListView reserveList;
    private ReservationAdapter adapter;
    private ReservationManager requestManager;
    private ImageLoader imageLoader;
    /**
     * Built once in onCreate: rounded corners, the emptydate drawable for empty or failed URIs,
     * and memory plus disk caching.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Runs on the UI thread and reposts itself every second until onDestroy removes it. For each
     * loaded item it works out whether the daily booking window is about to open or about to close
     * and writes a countdown into that row's end-time text.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Computes a string for every loaded item, but only rows that currently have a child
            // view get it.
            for (int i = 0; i < getReservationModel().mReserveGoodses.size(); i++) {
                ListView listView = reserveList.getRefreshableView();

                String countDownTime = "";
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                // The product start and end times are treated as seconds and multiplied by 1000 to
                // get milliseconds for Date.
                long startTime = Long.valueOf(getReservationModel().mReserveGoodses.get(i).getProduct_start_time())
                        * 1000;
                long endTime = Long.valueOf(getReservationModel().mReserveGoodses.get(i).getProduct_end_time()) * 1000;
                String service_start_time = getReservationModel().mReserveGoodses.get(i)
                        .getBooking_service_start_time();
                String service_end_time = getReservationModel().mReserveGoodses.get(i)
                        .getBooking_service_end_time();
                long nowTime = new Date().getTime();
                // Service times are "HH:mm" strings placed on today's date by toMillis; an empty
                // string gives 0.
                long actionStartTime = toMillis(service_start_time, false);
                long actionEndTime = toMillis(service_end_time, false);

                // Compares yyyy-MM-dd strings, so only the calendar day matters, not the time of
                // day.
                boolean isTheEndDay = (formatter.format(new Date()).compareTo(formatter.format(new Date(endTime))) == 0) ? true
                        : false;
                // This branch handles the first day of the product's validity.
                if (formatter.format(new Date()).compareTo(formatter.format(new Date(startTime))) == 0) {
                    if (nowTime < actionStartTime) {
                        long diffTime = actionStartTime - nowTime;
                        countDownTime = "距离预订开始 " + formatCountdown(diffTime);
                    } else if (service_start_time.compareTo(service_end_time) > 0) {
                        long diffTime = toMillis(isTheEndDay ? "23:59" : service_end_time, isTheEndDay ? false : true)
                                - nowTime;
                        countDownTime = "距离预订结束 " + formatCountdown(diffTime);
                    } else if ((actionStartTime < nowTime) && (nowTime < actionEndTime)) {
                        long diffTime = actionEndTime - nowTime;
                        countDownTime = "距离预订结束 " + formatCountdown(diffTime);
                    } else {
                        // After today's window on a day that is not the last day, the countdown
                        // targets tomorrow's start. On the last day countDownTime stays empty and
                        // the row shows blank text.
                        if (!isTheEndDay) {
                            long diffTime = toMillis(service_start_time, true) - nowTime;
                            countDownTime = "距离预订开始 " + formatCountdown(diffTime);
                        }
                    }
                } else {

                    // On a later day, an overnight window that began yesterday is still open until
                    // today's end time. Between the end and the start it is closed, and after the
                    // start it is open again until tomorrow's end.
                    if (service_start_time.compareTo(service_end_time) > 0) {
                        if (nowTime < actionEndTime) {
                            long diffTime = actionEndTime - nowTime;
                            countDownTime = "距离预订结束 " + formatCountdown(diffTime);
                        } else if ((actionEndTime < nowTime && nowTime < actionStartTime)) {
                            long diffTime = actionStartTime - nowTime;
                            countDownTime = "距离预订开始 " + formatCountdown(diffTime);
                        } else {
                            // Past today's start in an overnight window: count to tomorrow's end,
                            // or to 23:59 today if this is the last day.
                            long diffTime = toMillis(isTheEndDay ? "23:59" : service_end_time, isTheEndDay ? false
                                    : true) - nowTime;
                            countDownTime = "距离预订结束 " + formatCountdown(diffTime);
                        }
                    } else {
                        if (nowTime < actionStartTime) {
                            long diffTime = actionStartTime - nowTime;
                            countDownTime = "距离预订开始 " + formatCountdown(diffTime);
                        } else if ((actionStartTime < nowTime) && (nowTime < actionEndTime)) {
                            long diffTime = actionEndTime - nowTime;
                            countDownTime = "距离预订结束 " + formatCountdown(diffTime);
                        } else {
                            // Only a same-day window that has already closed on the last day shows
                            // the finished message. Otherwise the countdown targets tomorrow's
                            // start.
                            if (isTheEndDay) {
                                countDownTime = "预订活动已结束";
                            } else {
                                long diffTime = toMillis(service_start_time, true) - nowTime;
                                countDownTime = "距离预订开始 " + formatCountdown(diffTime);
                            }
                        }
                    }
                }
                // Adapter row i sits at list position i + 1, matching the position - 1 in the
                // click handler. Rows scrolled off screen give null and are skipped.
                View view = listView.getChildAt(i + 1 - listView.getFirstVisiblePosition());
                if (view != null) {
                    TextView endTimeView = (TextView) view.findViewById(R.id.reservation_end_time);
                    // Only the test-mode row layout looks up reservation_end_time, so this check
                    // skips rows whose layout has no such view.
                    if (endTimeView != null) {
                        endTimeView.setText(countDownTime);
                    }
                }

            }
            uiHandler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * The persistence object is always the ReservationModel made by createPersistence, so the cast
     * holds.
     */
    public ReservationModel getReservationModel() {
        return (ReservationModel) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        // Starting with an empty list keeps mReserveGoodses non-null for the adapter, the
        // countdown and paging.
        ReservationModel data = new ReservationModel();
        data.mReserveGoodses = new ArrayList<ProductInfo>();
        return data;
    }

    /**
     * Shared by all instances, so onDestroy removes only this activity's own task.
     */
    private static Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_reservation_list);
        setTitle("预约服务");
        requestManager = new ReservationManager(new TaskController());
        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder().displayer(
                new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        // Missing extras give entity_id 0, which is still sent in every query.
        getReservationModel().entity_id = getIntent().getIntExtra("entity_id", 0);

        reserveList = (PullToRefreshListView) findViewById(R.id.reserve_list);
        // BOTH lets pull-down reload from scratch and pull-up fetch the next page.
        reserveList.setMode(Mode.BOTH);
        ListView listView = reserveList.getRefreshableView();
        // ALWAYS_SCROLL makes the list jump to the bottom whenever the data changes.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        reserveList.setOnRefreshListener(this);
        adapter = new ReservationAdapter();
        reserveList.setAdapter(adapter);
        reserveList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps do something only in test mode. The position - 1 skips the list's
                // leading row, and the product id string must parse as an int.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    Intent intent = new Intent(MerchantReservationListActivity.this, ReservationDetailsActivity.class);
                    intent.putExtra("reservation_id",
                            Integer.parseInt((getReservationModel().mReserveGoodses.get(position - 1).getProduct_id())));
                    startActivity(intent);
                }
            }
        });
        // The first query runs with offset 0 because the list starts empty.
        requestReservations();
        // 开始时间统计
        startCountdown();

    }

    private void requestReservations() {
        // Passes the number of items already loaded as the offset, so each call asks for the page
        // after them. The callback is held weakly.
        requestManager.queryProducts(getReservationModel().entity_id, getReservationModel().mReserveGoodses.size(),
                new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String apiName, Boolean result, String errMsg, Object data) {
        if (apiName.equalsIgnoreCase("Reservation_query")) {
            // Ends the refresh spinner whether or not the query succeeded.
            reserveList.onRefreshComplete();
            if (!result) {
                showToast(TextUtils.isEmpty(errMsg) ? "获取列表失败" : errMsg);
            } else {
                ProductListResponse response = (ProductListResponse) data;
                if ((response.product != null) && (response.product.length > 0)) {
                    // Remembers the old size before appending, so the list scrolls to the first
                    // newly added row, e.g. 10 items plus 5 more scrolls to position 10. An empty
                    // page changes nothing.
                    int goodsTotal = getReservationModel().mReserveGoodses.size();
                    Collections.addAll(getReservationModel().mReserveGoodses, response.product);
                    adapter.notifyDataSetChanged();
                    reserveList.scrollToPosition(goodsTotal);
                }
            }
        }
        if (apiName.equalsIgnoreCase("Reservation_stop")) {
            if (!result) {
                showToast(TextUtils.isEmpty(errMsg) ? "停止预约失败" : errMsg);
            } else {
                ProductStatusResponse response = (ProductStatusResponse) data;
                int total = getReservationModel().mReserveGoodses.size();
                for (int i = 0; i < total; ++i) {
                    ProductInfo goods = getReservationModel().mReserveGoodses.get(i);
                    // Each item whose id matches is marked status 2, which the adapter shows as
                    // paused with edit and delete actions.
                    if (goods.getProduct_id().equals(response.product_id)) {
                        goods.setProduct_status(2); // 暂停状态
                        adapter.notifyDataSetChanged();
                        reserveList.scrollToPosition(i);
                    }
                }
            }
        }
        if (apiName.equalsIgnoreCase("Reservation_delete")) {
            if (!result) {
                showToast(TextUtils.isEmpty(errMsg) ? "删除预约失败" : errMsg);
            } else {
                int counter = 0;
                ProductSyncResponse response = (ProductSyncResponse) data;
                // The iterator allows removal while looping. counter is the matched item's index
                // in the original list, so the list scrolls to the row before it, or to 0 when the
                // first row went.
                Iterator<ProductInfo> iter = getReservationModel().mReserveGoodses.iterator();
                while (iter.hasNext()) {
                    ProductInfo goods = iter.next();
                    if (goods.getProduct_id().equals(response.product_id)) {
                        iter.remove();
                        adapter.notifyDataSetChanged();
                        reserveList.scrollToPosition((counter > 0 ? counter - 1 : 0));
                    }
                    counter++;

                }
            }
        }
    }

    @Override
    public void onFailure(String apiName, int code) {
        Log.e("MerchantReservationListActivity", getString(R.string.server_error) + ", " + apiName + "  code:"
                + code);
        // Only the query uses the refresh spinner, so only it needs onRefreshComplete on failure.
        if (apiName.equalsIgnoreCase("Reservation_query")) {
            reserveList.onRefreshComplete();
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing first resets the paging offset to 0, so the query reloads from the first page
        // instead of appending.
        getReservationModel().mReserveGoodses.clear();
        adapter.notifyDataSetChanged();
        requestReservations();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        requestReservations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add action is offered only outside test mode.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_add) {
            // Request code 1000 is shared by add, copy and edit, so any successful return reloads
            // the same way.
            startActivityForResult(new Intent(this, MerchantReservationCreateActivity.class), 1000);
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Clears and reloads the whole list, so created or edited products appear with server
            // data.
            case 1000:
                getReservationModel().mReserveGoodses.clear();
                adapter.notifyDataSetChanged();
                requestReservations();
                break;
            }
        }
    }

    /**
     * Holds the loaded products and the entity id. getPersistence hands back this object instead
     * of fields on the activity.
     */
    protected static class ReservationModel extends PersistenceState {
        private List<ProductInfo> mReserveGoodses;
        private int entity_id;
    }

    /**
     * Reads straight from the model list, so callers that change it must call
     * notifyDataSetChanged.
     */
    private class ReservationAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getGoodsAt(position);
        }

        @Override
        public int getCount() {
            return getReservationModel().mReserveGoodses.size();
        }

        public ProductInfo getGoodsAt(int pos) {
            return getReservationModel().mReserveGoodses.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when items are removed or reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag. The layout choice must match what
            // ViewHolder's constructor looks up.
            if (null == convertView) {
                View browser = null;
                if (WNBaseApplication.getInstance().isTestMode()) {
                    browser = LayoutInflater.from(MerchantReservationListActivity.this).inflate(
                            R.layout.item_reservice, null);
                } else {
                    browser = LayoutInflater.from(MerchantReservationListActivity.this).inflate(
                            R.layout.item_lv_reservation_list, null);
                }
                holder = new ViewHolder(browser);
                browser.setTag(holder);
                convertView = browser;
            }
            else
                holder = (ViewHolder) convertView.getTag();
            final ProductInfo product = getGoodsAt(position);
            if (WNBaseApplication.getInstance().isTestMode()) {
                holder.titleView.setText(product.getProduct_name());
                String[] product_images = product.getProduct_images();
                // Only the first image is shown, made into an absolute URL. An empty array falls
                // back to emptydate.
                List<String> list = new ArrayList<String>(Arrays.asList(product_images));
                if (list != null && list.size() > 0) {
                    String url = list.get(0);
                    imageLoader.displayImage(ImageUrls.toAbsoluteUrl(url), holder.productImage, imageOptions);
                } else {
                    holder.productImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }
                if (product.getProduct_is_home_service() == 1) {
                    holder.deliveryTag.setVisibility(View.VISIBLE);
                } else
                    holder.deliveryTag.setVisibility(View.GONE);
                // The price string is parsed and shown with two decimals, e.g. "12.5" becomes
                // "￥12.50".
                String format = String.format("%.2f", Double.parseDouble(product.getProduct_price()));
                holder.priceView.setText("￥" + format);
                holder.deliverTimeView.setText(getString(R.string.receiver_time, product.getBooking_service_start_time(),
                        product.getBooking_service_end_time()));
            }

            else {
                if (product.getProduct_images() == null || product.getProduct_images().length == 0) {
                    holder.reserveImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                } else {
                    // Outside test mode the first image URL is passed to the loader as given.
                    imageLoader.displayImage(product.getProduct_images()[0], holder.reserveImage, imageOptions);
                }
                holder.nameView.setText(product.getProduct_name());
                holder.serverTimeView.setText("服务起止时段: " + product.getBooking_service_start_time() + "-"
                        + product.getBooking_service_end_time());
                holder.priceTextView.setText(getString(R.string.placeholder_price, product.getProduct_price()));
                // Listeners are reassigned on every bind because recycled rows would otherwise act
                // on the product they showed before. Copy opens the create screen prefilled with
                // this product but without the update flag.
                holder.copyButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MerchantReservationListActivity.this,
                                MerchantReservationCreateActivity.class);
                        intent.putExtra("product", product);
                        startActivityForResult(intent, 1000);
                    }
                });

                Drawable xiugai = null;
                // Status 2 shows the edit label and icon; any other status shows the take-down
                // label and icon.
                if (product.getProduct_status() == 2) {
                    holder.stopContentView.setText("修改");
                    xiugai = getResources().getDrawable(R.drawable.shangjiafuwu_xiugai);
                } else {
                    holder.stopContentView.setText("下架");
                    xiugai = getResources().getDrawable(R.drawable.shangjiafuwu_xiajia);
                }
                // setCompoundDrawables uses the drawable's own bounds, so without setBounds the
                // icon would have zero size and not appear.
                xiugai.setBounds(0, 0, xiugai.getMinimumWidth(), xiugai.getMinimumHeight());
                holder.stopContentView.setCompoundDrawables(xiugai, null, null, null);
                holder.stopButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Status 1 asks to stop the product. Status 2 opens the create screen in
                        // update mode. Other statuses do nothing.
                        if (product.getProduct_status() == 1) {
                            showConfirmDialog(product, false);
                        } else if (product.getProduct_status() == 2) {

                            Intent intent = new Intent(MerchantReservationListActivity.this,
                                    MerchantReservationCreateActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("update", true);
                            startActivityForResult(intent, 1000);
                        }
                    }
                });
                // Delete is offered only for paused products.
                if (product.getProduct_status() == 2)
                    holder.deleteButton.setVisibility(View.VISIBLE);
                else
                    holder.deleteButton.setVisibility(View.GONE);
                holder.deleteButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(product, true);
                    }
                });

            }

            return convertView;
        }

        /**
         * Holds views for both layouts, but the constructor fills only the set for the current
         * mode; the others stay null.
         */
        public class ViewHolder {

            public ImageView productImage, deliveryTag;
            public TextView titleView, priceView, deliverTimeView, endTimeView;

            public ImageView reserveImage;
            public TextView nameView, serverTimeView, priceTextView;
            public LinearLayout copyButton, stopButton, deleteButton;
            public TextView stopContentView;

            public ViewHolder(View view) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    productImage = (ImageView) view.findViewById(R.id.item_image);
                    titleView = (TextView) view.findViewById(R.id.item_title);
                    priceView = (TextView) view.findViewById(R.id.reservation_buy_price);
                    deliveryTag = (ImageView) view.findViewById(R.id.reservation_delivery_tag);
                    deliverTimeView = (TextView) view.findViewById(R.id.reservation_deliver_time);
                    endTimeView = (TextView) view.findViewById(R.id.reservation_end_time);
                } else {
                    reserveImage = (ImageView) view.findViewById(R.id.reserve_image);
                    nameView = (TextView) view.findViewById(R.id.reserve_name);
                    serverTimeView = (TextView) view.findViewById(R.id.server_time);
                    priceTextView = (TextView) view.findViewById(R.id.reserve_price);
                    copyButton = (LinearLayout) view.findViewById(R.id.copy);
                    stopButton = (LinearLayout) view.findViewById(R.id.stop);
                    stopContentView = (TextView) view.findViewById(R.id.stop_content);
                    deleteButton = (LinearLayout) view.findViewById(R.id.delete);
                }
            }
        }

        /**
         * Builds a two-button confirmation whose texts and action depend on isDelete. Cancel only
         * dismisses. Confirm sends the request with this activity as callback, so the outcome is
         * handled in onResult, and then dismisses.
         */
        private void showConfirmDialog(final ProductInfo productInfo, final boolean isDelete) {
            final Dialog dlg = new Dialog(MerchantReservationListActivity.this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.register_coupon_confirm_layout);
            TextView titleView = (TextView) dlg.findViewById(R.id.text_title);
            titleView.setText(isDelete ? "删除预约确认" : "停止预约确认");
            TextView textView = (TextView) dlg.findViewById(R.id.text);
            textView.setText(isDelete ? "确认要删除该预约服务?" : "确认要停售该预约服务?");
            TextView cancelButton = (TextView) dlg.findViewById(R.id.button1);
            cancelButton.setText(getString(R.string.cancel));
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                }
            });
            TextView okButton = (TextView) dlg.findViewById(R.id.button2);
            okButton.setText(getString(R.string.confirm));
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete calls closeBooking; stop calls suspendBooking.
                    if (isDelete) {
                        requestManager.closeBooking(productInfo.getProduct_id(),
                                new WeakReference<HttpCallback>(MerchantReservationListActivity.this));
                    } else {
                        requestManager.suspendBooking(productInfo.getProduct_id(),
                                new WeakReference<HttpCallback>(MerchantReservationListActivity.this));
                    }
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
    }

    /**
     * Turns an "HH:mm" string into epoch milliseconds on today's date, or tomorrow's when
     * isTomorrow is true. An empty or null string returns 0.
     */
    private long toMillis(String timeStr, boolean isTomorrow) {
        long millis = 0;
        if (TextUtils.isEmpty(timeStr)) {
            return millis;
        }

        Calendar calendar = Calendar.getInstance();
        String[] times = timeStr.split(":");
        // The string needs a colon with numbers on both sides; the seconds are set to 0.
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        // Calendar is lenient by default, so day + 1 on the last day of a month rolls into the
        // next month.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                isTomorrow ? calendar.get(Calendar.DAY_OF_MONTH) + 1 : calendar.get(Calendar.DAY_OF_MONTH), hour,
                minute, 0);

        millis = calendar.getTimeInMillis();
        return millis;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds with leading zeros, e.g. 3,725,000 gives
     * "01:02:05". Hours do not wrap at 24, so 90,000,000 gives "25:00:00".
     */
    private String formatCountdown(long millis) {
        long hours = millis / (1000 * 60 * 60);
        long minutes = (millis / (1000 * 60)) % 60;
        long seconds = (millis / 1000) % 60;

        return (hours < 10 ? ("0" + hours) : hours) + ":" + (minutes < 10 ? ("0" + minutes) : minutes) + ":"
                + (seconds < 10 ? ("0" + seconds) : seconds);
    }

    private void startCountdown() {
        // Posts without delay, so the first countdown pass runs as soon as the UI thread is free.
        uiHandler.post(countdownTask);
    }

    @Override
    public void onDestroy() {
        // Removing the task stops the once-a-second repost. Otherwise the static handler would
        // keep running it and keep a reference to this destroyed activity.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(countdownTask);
        }
        super.onDestroy();
    }
}
