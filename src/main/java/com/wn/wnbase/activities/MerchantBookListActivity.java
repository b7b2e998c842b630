/*
 * Shows a merchant's bookable products as a pull-to-refresh list and lets the merchant copy, edit,
 * stop or delete them. Products are loaded a page at a time through BookManager; the offset is
 * always the number already held in the persisted BookListState list. Every server reply comes
 * back through onResult, which merges it into that list and refreshes the adapter. ProductAdapter
 * renders rows straight from the same list, using one of two row layouts chosen by
 * WNBaseApplication's test-mode flag. In test mode a self-rescheduling Runnable also rewrites a
 * per-row countdown once a second until onDestroy cancels it.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.wn.merchant.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own HTTP callback for the query, stop and delete requests, and as the refresh
 * listener for both pull directions of the list.
 */
public class MerchantBookListActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView refreshList;
    private ProductAdapter adapter;
    private int pageOffset = 0;
    private boolean loading;
    private com.wn.wnbase.managers.BookManager bookManager;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Formats the campaign end date shown in non-test rows; the countdown task builds its own
     * day-comparison format instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Static, so it is shared by every instance; onDestroy must remove countdownTask from it or
     * the task keeps rescheduling itself after the screen is gone.
     */
    private static Handler handler = new Handler();

    /**
     * Starts the state with an empty list rather than null, because loadBooks and the adapter call
     * size() on it before any data arrives.
     */
    @Override
    protected BaseActivity.PersistenceState createPersistence() {
        BookListState state = new MerchantBookListActivity.BookListState();
        state.mReserveGoodses = new ArrayList<merchant.booking.BookingProductInfo>();
        return state;
    }

    /**
     * Every read and write of the product list and entity id goes through this cast of the base
     * class's persisted state.
     */
    public BookListState getListState() {
        return (BookListState) getPersistence();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_book_list);
        setTitle("预订商品");

        bookManager = new com.wn.wnbase.managers.BookManager(new merchant.task.TaskController());

        imageLoader = ImageLoader.getInstance();
        // Non-test rows and test rows both use these options: rounded corners, the same
        // placeholder for missing or failed images, and memory plus disk caching.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Defaults to 0 when the launching intent carries no entity_id; the value is sent with
        // every query.
        getListState().entity_id = getIntent().getIntExtra("entity_id", 0);
        refreshList = (com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView) findViewById(R.id.reserve_list);
        // BOTH enables pull-down, which resets the list, and pull-up, which appends the next page.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        refreshList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        refreshList.setOnRefreshListener(this);
        adapter = new ProductAdapter();
        refreshList.setAdapter(adapter);
        refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(WNBaseApplication.getInstance().isTestMode()){
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.CoustomerProductDetailsActivity"));
                    // Click positions run one ahead of list indexes (the countdown task adds the
                    // same 1 when finding row views), so position 1 maps to index 0. parseInt
                    // throws if the product id is not numeric.
                    intent.putExtra("product_id",Integer.parseInt(getListState().mReserveGoodses.get(position-1).getProduct_id()));
                    startActivity(intent);
                }
            }
        });

        // The countdown runs only in test mode, where rows use the layout that holds the
        // product_end_time view.
        if(WNBaseApplication.getInstance().isTestMode()){
            startCountdown();
        }

        loadBooks();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MerchantReserveListActivity", "Activity on start");
        // createPersistence never leaves the list null, so this reload runs only if the persisted
        // state arrives with a null list.
        if (getListState().mReserveGoodses == null) {
            pageOffset = 0;
            loading = true;
            loadBooks();
        }
    }


    private void loadBooks() {
        // The offset is the current list size, so with 20 products held the request asks for the
        // items after those 20; after a clear it asks from 0.
        bookManager.queryBook(getListState().entity_id, getListState().mReserveGoodses.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String action, Boolean success, String msg, Object result) {
        // Replies are told apart by action name, compared without regard to case.
        if (action.equalsIgnoreCase("query_book")) {
            // Runs whether the query succeeded or failed; onFailure does the same for query_book.
            refreshList.onRefreshComplete();
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "获取预订列表失败" : msg);
            } else {
                merchant.product.ProductListResponse response = (merchant.product.ProductListResponse) result;
                // An empty or missing product array leaves the list unchanged, which is how a
                // pull-up past the last page ends.
                if (response.product != null && response.product.length > 0) {
                    int loadedCount = getListState().mReserveGoodses.size();
                    Collections.addAll(getListState().mReserveGoodses, response.product);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the first newly appended row: with 10 rows held and 5 arriving,
                    // loadedCount is 10, the index of the first new one.
                    refreshList.scrollToPosition(loadedCount);
                }
            }
        }

        // A successful stop is applied locally by setting status 2 rather than by reloading, so
        // the row switches to its edit and delete buttons.
        if (action.equalsIgnoreCase("stop_book")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "停止预订失败" : msg);
            } else {
                merchant.product.ProductIdResponse response = (merchant.product.ProductIdResponse) result;
                int count = getListState().mReserveGoodses.size();
                // The loop does not stop at the first match; every product with the returned id is
                // marked and scrolled to.
                for (int i=0;i<count;i++) {
                    merchant.booking.BookingProductInfo product = getListState().mReserveGoodses.get(i);
                    if (product.getProduct_id().equals(response.product_id)) {
                        product.setProduct_status(2);
                        adapter.notifyDataSetChanged();
                        refreshList.scrollToPosition(i);
                    }
                }
            }
        }

        if (action.equalsIgnoreCase("delete_book")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "删除预订失败" : msg);
            } else {
                merchant.product.ProductIdAckResponse response = (merchant.product.ProductIdAckResponse) result;
                // Removes through the iterator so the list can shrink while it is being walked
                // without a ConcurrentModificationException.
                Iterator<merchant.booking.BookingProductInfo> iter = getListState().mReserveGoodses.iterator();
                int i = 0;
                while(iter.hasNext()) {
                    merchant.booking.BookingProductInfo product = iter.next();
                    if (product.getProduct_id().equals(response.product_id)) {
                        iter.remove();
                        adapter.notifyDataSetChanged();
                        // Scrolls to the row before the removed one, or to the top if the first
                        // row was removed; i also counts removed entries.
                        refreshList.scrollToPosition(i > 0 ? i - 1 : 0);
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Transport failures are only logged, except that a failed query still ends the refresh
     * indicator so the list does not stay stuck refreshing.
     */
    @Override
    public void onFailure(String action, int code) {
        Log.e("MerchantReserveListActivity", getString(R.string.server_error) + ", " + action + "  code:" + code);
        if (action.equalsIgnoreCase("query_book")) {
            refreshList.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing before loading makes loadBooks ask for offset 0, so the whole list is refetched
        // rather than appended.
        getListState().mReserveGoodses.clear();
        adapter.notifyDataSetChanged();
        loadBooks();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Leaves the list as it is, so the request offset is the number already loaded and results
        // append to the end.
        loadBooks();
    }

    /**
     * Holds no data of its own; count and items are read live from the persisted list, so every
     * change there must be followed by notifyDataSetChanged.
     */
    private class ProductAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getListState().mReserveGoodses.size();
        }

        @Override
        public Object getItem(int position) {
            return getProductAt(position);
        }

        public merchant.booking.BookingProductInfo getProductAt(int position) {
            return getListState().mReserveGoodses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the list position and is not tied to the product.
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup viewGroup) {
            final merchant.booking.BookingProductInfo product = getProductAt(position);
            View convertView = convertview;
            ViewHolder holder;
            // The layout and the ViewHolder constructor check the same test-mode flag, so a
            // recycled view's holder always matches the branch below that fills it.
            if (convertView == null) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    convertView = LayoutInflater.from(MerchantBookListActivity.this).inflate(R.layout.customer_book_product_item, null);
                } else {
                    convertView = LayoutInflater.from(MerchantBookListActivity.this).inflate(R.layout.item_lv_book_list, null);
                }
                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Test-mode rows show delivery hours, price, the delivery badge and charge, and no
            // action buttons.
            if(WNBaseApplication.getInstance().isTestMode()){
                holder.itemTitle.setText(product.getProduct_name());

                holder.deliverTimeView.setText("配送时间：" + product.getProduct_receive_start_time() + "-" + product.getProduct_receive_end_time());
                holder.priceView.setText("￥" +product.getProduct_price());
                if (product.getProduct_is_shipping() == 1) {
                    holder.deliveryTagView.setVisibility(View.VISIBLE);
                    holder.deliveryTagView.setImageResource(R.drawable.find_yuding_songhuo);
                    holder.deliverChargesView.setText("配送费：￥" + product.getProduct_delivery_charge());
                } else {
                    holder.deliveryTagView.setVisibility(View.GONE);
                    holder.deliverChargesView.setText("配送费：免配送费");
                }
                if (product.getProduct_images() != null && product.getProduct_images().length > 0) {
                    // Test-mode image paths are turned into absolute URLs first; non-test rows
                    // pass the stored path straight to the loader.
                    imageLoader.displayImage(merchant.common.ImageUrls.toAbsoluteUrl(product.getProduct_images()[0]), holder.itemImage, imageOptions);
                } else {
                    holder.itemImage.setImageResource(R.drawable.emptydate);
                }

            } else {
                if (product.getProduct_images() != null && product.getProduct_images().length != 0) {
                    imageLoader.displayImage(product.getProduct_images()[0], holder.reserveImage, imageOptions);
                } else {
                    holder.reserveImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }
                holder.reserveName.setText(product.getProduct_name());
                holder.reserveDesc.setText(product.getProduct_desc());
                holder.reservePrice.setText(getString(R.string.placeholder_price, product.getProduct_price()));
                // The end time is stored in seconds and multiplied by 1000 for Date, which expects
                // milliseconds.
                String end_time = dateFormat.format(new Date(product.getProduct_end_time() * 1000));
                holder.endTimeView.setText(end_time + "结束预订");
                // Listeners are set again on every bind because rows are recycled, and each one
                // must capture the product now shown in that row.
                holder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MerchantBookListActivity.this, MerchantBookCreateActivity.class);
                        intent.putExtra("product", product);
                        // Request code 1000 is the one onActivityResult answers by reloading the
                        // list from scratch.
                        startActivityForResult(intent, 1000);
                    }
                });
                // Status 2 is the stopped state set by a successful stop_book; any other status
                // shows the stop label.
                holder.stopButton.setText(product.getProduct_status() == 2 ? "修改" : "停售");
                holder.stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status 1 asks to stop, status 2 opens the editor with update=true, and
                        // any other status makes the button do nothing.
                        if (product.getProduct_status() == 1) {
                            showConfirmDialog(product, false);
                        } else if (product.getProduct_status() == 2) {
                            Intent intent = new Intent(MerchantBookListActivity.this, MerchantBookCreateActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("update", true);
                            startActivityForResult(intent, 1000);
                        }
                    }
                });

                // Deleting is offered only for stopped products (status 2).
                if (product.getProduct_status() == 2) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(product, true);
                    }
                });
            }

            return convertView;
        }

        /**
         * One dialog serves both the stop and the delete action, with the texts chosen by the
         * delete flag. Confirming sends the request and dismisses at once; the outcome arrives
         * later in onResult as stop_book or delete_book.
         */
        private void showConfirmDialog(final merchant.booking.BookingProductInfo product, final boolean delete) {
            final Dialog dialog = new Dialog(MerchantBookListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.register_coupon_confirm_layout);
            ((TextView) dialog.findViewById(R.id.text_title)).setText(delete ? "删除预订确认" : "停止预订确认");
            ((TextView) dialog.findViewById(R.id.text)).setText(delete ? "确认要删除该预订商品?" : "确认要停售该预订商品?");
            TextView btnCancel = (TextView) dialog.findViewById(R.id.button1);
            btnCancel.setText(getString(R.string.cancel));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView btnPayConfirm = (TextView) dialog.findViewById(R.id.button2);
            btnPayConfirm.setText(getString(R.string.confirm));
            btnPayConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delete) {
                        bookManager.deleteBook(product.getProduct_id(), new WeakReference<HttpDataManager.HttpCallback>(MerchantBookListActivity.this));
                    } else {
                        bookManager.stopBook(product.getProduct_id(), new WeakReference<HttpDataManager.HttpCallback>(MerchantBookListActivity.this));
                    }

                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /**
         * Only one of the two field groups is filled, depending on test mode; the fields of the
         * other group stay null.
         */
        public class ViewHolder {
            public ImageView itemImage;
            public TextView itemTitle;
            public TextView priceView;
            public ImageView deliveryTagView;
            public TextView deliverTimeView;
            public TextView deliverChargesView;

            public LinearLayout buttonLayout;

            public ImageView reserveImage;
            public TextView reserveName;
            public TextView reserveDesc;
            public TextView reservePrice;
            public TextView endTimeView;
            public Button copyButton;
            public Button stopButton;
            public Button deleteButton;

            public ViewHolder(View convertView) {
                if(WNBaseApplication.getInstance().isTestMode()){
                    itemImage = (ImageView) convertView.findViewById(R.id.item_image);
                    itemTitle = (TextView) convertView.findViewById(R.id.item_title);
                    priceView = (TextView) convertView.findViewById(R.id.product_buy_price);

                    deliveryTagView = (ImageView) convertView.findViewById(R.id.delivery_tag);
                    // Hidden by default; getView shows it only for products that ship.
                    deliveryTagView.setVisibility(View.GONE);
                    deliverTimeView = (TextView) convertView.findViewById(R.id.deliver_time);
                    deliverChargesView = (TextView) convertView.findViewById(R.id.deliver_charges);
                } else {

                    buttonLayout = (LinearLayout) convertView.findViewById(R.id.all_button);
                    reserveImage = (ImageView) convertView.findViewById(R.id.reserve_image);
                    reserveName = (TextView) convertView.findViewById(R.id.reserve_name);
                    reserveDesc = (TextView) convertView.findViewById(R.id.reserve_desc);
                    reservePrice = (TextView) convertView.findViewById(R.id.reserve_price);
                    endTimeView = (TextView) convertView.findViewById(R.id.end_time);
                    copyButton = (Button) convertView.findViewById(R.id.copy_book);
                    stopButton = (Button) convertView.findViewById(R.id.stop_book);
                    deleteButton = (Button) convertView.findViewById(R.id.delete_book);
                }

            }
        }
    }

    /**
     * On each tick, works out for every loaded product whether its daily booking window is about
     * to open or close. It writes the matching countdown, or an ended notice, into that product's
     * visible row, then posts itself again one second later.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            for(int i=0; i<getListState().mReserveGoodses.size(); i++){
                //此处的i是用于从mReserveGoodses 里获取数据，View要定位的话得+1
                final ListView listView = refreshList.getRefreshableView();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // The campaign start and end come in seconds and become milliseconds; the daily
                // window bounds are "HH:mm" strings.
                long firstAvailableTime = Long.valueOf(getListState().mReserveGoodses.get(i).getProduct_start_time()) * 1000;//从这里开始预约
                long endTime = Long.valueOf(getListState().mReserveGoodses.get(i).getProduct_end_time()) * 1000;//到这里截止预约
                String startTimeStr = getListState().mReserveGoodses.get(i).getProduct_book_start_time();//每天的预约时间开始
                String endTimeStr = getListState().mReserveGoodses.get(i).getProduct_book_end_time();//每天的预约时间截止

                //用于对比时间的
                Date now = new Date();

                long currTime = now.getTime();
                // Both daily bounds are placed on today's date; an empty string gives 0.
                long startTime = parseClockTime(startTimeStr, false);
                long overTime = parseClockTime(endTimeStr, false);
                //判断截止日期和当前日期是否为同一天，True表示同一天
                boolean isSameDay = format.format(new Date()).compareTo(format.format(new Date(endTime))) == 0;
                String distanceTime = null;
                // First day of the campaign: before today's opening the countdown is to the
                // opening.
                if (format.format(new Date()).compareTo(format.format(new Date(firstAvailableTime))) == 0) {//当天是预约开始日期
                    if (currTime < startTime) {
                        distanceTime = "距离预订开始 " + formatDuration(startTime - currTime);
                    } else {
                        // 过了每天的预约开始时间
                        if (startTimeStr.compareTo(endTimeStr) > 0) {//每天的预约开始时间大于结束时间，从晚到早
                            // A start string greater than the end, such as "22:00" to "06:00",
                            // means the window runs overnight. String comparison gives the right
                            // order only for zero-padded "HH:mm".
                            if(isSameDay){
                                endTimeStr = "23:59";
                            }
                            // The close is tomorrow's end time, or 23:59 today on the last day.
                            // For a 22:00 to 06:00 window at 23:00 the countdown is 7 hours, shown
                            // "07:00:00".
                            long clockOverTime = parseClockTime(endTimeStr, !isSameDay);
                            long countdown = clockOverTime - currTime;
                            distanceTime = "距离预订结束 " + formatDuration(countdown);
                        }else{//每天的预约开始时间小于结束时间，从早到晚
                            if (startTime < currTime && currTime < overTime) {
                                distanceTime = "距离预订结束 " + formatDuration(overTime - currTime);
                            } else if (!isSameDay) {
                                long clockStartTime = parseClockTime(startTimeStr, true);
                                distanceTime = "距离预订开始 " + formatDuration(clockStartTime - currTime);
                            }
                        }
                    }

                } else {
                    // Overnight window on a later day: early morning counts down to the close, the
                    // daytime gap counts down to the evening opening, and after the opening it
                    // counts down to tomorrow's close (or 23:59 on the last day).
                    if (startTimeStr.compareTo(endTimeStr) > 0) {//每天的预约开始时间大于结束时间，从晚到早
                        if (currTime < overTime) {
                            distanceTime = "距离预订结束 " + formatDuration(overTime - currTime);
                        } else if (overTime < currTime && currTime < startTime) {
                            distanceTime = "距离预订开始 " + formatDuration(startTime - currTime);
                        } else {
                            if(isSameDay){
                                endTimeStr = "23:59";
                            }
                            long clockOverTime = parseClockTime(endTimeStr, !isSameDay);
                            long countdown = clockOverTime - currTime;
                            distanceTime = "距离预订结束 " + formatDuration(countdown);
                        }
                    }else{//每天的预约开始时间小于结束时间，从早到晚
                        // Daytime window on a later day: before opening it counts to the opening,
                        // inside the window to the close, after it on the last day it shows the
                        // ended notice, and otherwise to tomorrow's opening.
                        if (currTime < startTime) {
                            distanceTime = "距离预订开始 " + formatDuration(startTime - currTime);
                        } else if (startTime < currTime && currTime < overTime) {
                            distanceTime = "距离预订结束 " + formatDuration(overTime - currTime);
                        } else if(isSameDay){//大结束日期在当天，则表示预约活动已结束
                            distanceTime = "预订活动已结束";
                        }else{
                            long clockStartTime = parseClockTime(startTimeStr, true);
                            distanceTime = "距离预订开始 " + formatDuration(clockStartTime - currTime);
                        }
                    }
                }

                //只更新在可视区域内的行
                View itemView = listView.getChildAt(i + 1 - listView.getFirstVisiblePosition());
                if (itemView != null) {
                    TextView countdownView = (TextView) itemView.findViewById(R.id.product_end_time);
                    if (countdownView != null) {
                        countdownView.setText(distanceTime);
                    }
                }
            }


            // Posting itself again keeps the one-second cycle going; only removeCallbacks in
            // onDestroy stops it.
            handler.postDelayed(countdownTask, 1000);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The add action exists only in non-test mode, matching the rows that carry management
        // buttons.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled;
        if (item.getItemId() == R.id.action_add) {
            // Creating a product uses the same request code as copy and edit, so a successful save
            // reloads the list.
            startActivityForResult(new Intent(this, MerchantBookCreateActivity.class), 1000);
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for request 1000 triggers the reload; a cancelled editor leaves
        // the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    // Clearing first makes loadBooks request offset 0 and replace the list rather
                    // than append a duplicate page.
                    getListState().mReserveGoodses.clear();
                    adapter.notifyDataSetChanged();
                    loadBooks();
                    break;
            }
        }
    }


    /**
     * Turns an "HH:mm" string into epoch milliseconds for that clock time today, or tomorrow when
     * flag is true. For example, "09:30" with flag true gives tomorrow at 09:30:00. An empty
     * string gives 0; a string without a colon or with non-numbers throws.
     */
    private long parseClockTime(String time, boolean flag) {//flag: true表示时间调为后一天
        if (TextUtils.isEmpty(time)) {
            return 0;
        } else {
            Calendar now = Calendar.getInstance();

            String[] hourmin = time.split(":");
            int hour = Integer.parseInt(hourmin[0]);
            int min = Integer.parseInt(hourmin[1]);
            // The day-plus-one relies on Calendar rolling past the end of the month. Seconds are
            // set to 0, but the millisecond field keeps its current value.
            now.set(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH), now.get(Calendar.DATE) + (flag ? 1 : 0), hour, min, 0);
            return now.getTimeInMillis();
        }
    }

    /**
     * Hours are not wrapped at 24, so 90,061,000 ms gives h=25, m=1, s=1 and the text "25:01:01".
     * Each part is zero-padded to two digits.
     */
    private String formatDuration(long time) {
        long h = time / 3600000;
        long m = (time / 60000) % 60;
        long s = (time / 1000) % 60;
        return (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m) + ":"
                + (s < 10 ? "0" + s : s);
    }

    private void startCountdown() {
        // Posts with no delay, so the first countdown pass runs as soon as the main thread is
        // free; later passes come from the task itself.
        handler.post(countdownTask);
    }


    @Override
    public void onDestroy() {
        // Removing the pending task matters because the static handler would otherwise keep
        // running it against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }

        super.onDestroy();
    }

    /**
     * Persisted through BaseActivity so the loaded products and entity id are kept in the state
     * object rather than in activity fields. Its fields are private but read directly by the
     * enclosing activity.
     */
    protected static class BookListState extends BaseActivity.PersistenceState {
        private List<merchant.booking.BookingProductInfo> mReserveGoodses;
        private int entity_id;
    }
}
