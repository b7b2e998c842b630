/*
 * Lists a merchant's coupons in a pull-to-refresh list, page by page, and lets the user add, copy,
 * stop or open them. onCreate reads the entity id, builds the list, the adapter and the image
 * options, then asks for the first page. requestVouchers uses the size of the shared list in
 * VouchersListState as the paging offset. Replies arrive through the HttpCallback methods, which
 * either append a page ("query_vouchers") or mark one coupon stopped ("stop_vouchers"). The
 * StateView state is LOADING while a request runs, and the refresh gestures are ignored until it
 * is back to NULL. A test-mode flag switches the row layout, the row click target and whether the
 * add menu appears.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.VouchersManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.model2.Coupon;
import com.wn.merchant.R;
import merchant.response4.CouponIdResponse;
import merchant.response4.CouponListResponse;

public class MerchantVouchersListActivity extends BaseActivity implements
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    protected PullToRefreshListView listView;
    protected RelativeLayout containerView;
    /**
     * Sends both the list query and the stop request, passing this activity as the callback
     * through a WeakReference.
     */
    protected VouchersManager vouchersRequester;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;
    /**
     * onStart sets it to LOADING and onResult/onFailure set it to NULL; the pull handlers read it
     * to decide whether to send a request.
     */
    protected StateView stateController;

    protected VouchersListAdapter adapter;
    /**
     * Month.day pattern, used only for the validity-period text in merchant rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        setContentView(R.layout.activity_merchant_vouchers_manager);

        vouchersRequester = new VouchersManager(getLifecycleTracker());
        imageLoader = ImageLoader.getInstance();
        // Rounded corners use the tiny_corner_radius dimension, and the same placeholder is shown
        // for an empty URI and for a failed load. Images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Defaults to 0 when the extra is absent. It is kept in the persistence state so that
        // every later page query uses the same entity.
        getVouchersState().entity_id = getIntent().getIntExtra("entity_id",0);
        listView = (PullToRefreshListView) findViewById(R.id.vouchers_list);
        containerView = (RelativeLayout) findViewById(R.id.container_view);
        // BOTH enables pull-down, handled by onPullDownToRefresh, which clears and reloads, and pull-up,
        // handled by onPullUpToRefresh, which appends the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // ALWAYS_SCROLL makes the ListView jump to the bottom whenever the data changes; onResult
        // then scrolls to an explicit position.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        stateController = new StateView(this, containerView);

        adapter = new VouchersListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                // Only in test mode does a row tap do anything here.
                                                // It opens a detail screen in another package by
                                                // explicit component name, with the coupon id parsed
                                                // to an int. Merchant rows use their own
                                                // contentLayout listener instead.
                                                if(WNBaseApplication.getInstance().isTestMode()){
                                                    Intent intent = new Intent();
                                                    intent.setComponent(new ComponentName("com.wn.customer","com.wn.customer.activities.CustomerCouponsDetailsActivity"));
                                                    // position is offset by one for the pull-to-refresh header
                                                    intent.putExtra("coupons_id",Integer.parseInt(getVouchersState().vouchersList.get(i-1).getCoupon_id()));
                                                    startActivity(intent);
                                                }

                                            }
                                        }
        );
        // Only on a fresh start are the empty list created and the first page requested. On
        // recreation the list is taken from whatever getPersistence returns.
        if(savedInstanceState == null) {
            getVouchersState().vouchersList = new ArrayList<Coupon>();
            // The state is set to idle first, so that onStart can move it to LOADING for this
            // first request.
            stateController.setState(StateView.ViewState.STATE_NULL);
            requestVouchers();
        }
        setTitle("代金券");
    }

    public VouchersListState getVouchersState() {
        // The cast holds because createPersistence below supplies the VouchersListState instance.
        return (VouchersListState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new VouchersListState();
    }

    /**
     * The size of vouchersList is the offset of the next page. Clearing it therefore makes the
     * next request start again from the beginning.
     */
    protected static class VouchersListState extends PersistenceState {
        private ArrayList<Coupon> vouchersList;
        private int entity_id;
    }

    protected void requestVouchers() {
        // Asks for 20 coupons starting at the current list size. For example, after two full pages
        // the list holds 40, so the next call asks for offset 40, count 20.
        vouchersRequester.queryCoupons(getVouchersState().entity_id, getVouchersState().vouchersList.size(), 20, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String requestName) {
        Log.d("VouchersManager", "didStartRequest " + requestName);
        stateController.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String requestName, Boolean ok, String message,  Object data) {
        // Reset for every request name, so the refresh gestures work again even after a stop
        // request finishes.
        stateController.setState(StateView.ViewState.STATE_NULL);
        if (requestName.equalsIgnoreCase("query_vouchers")) {
            // Called before the ok check, so the refresh indicator also stops when the query
            // fails.
            listView.onRefreshComplete();

            if (ok == false) {
                showToast("查询代金券列表失败");
                return;
            }
            CouponListResponse benefitsListResponse = (CouponListResponse) data;
            // The size before appending is the index of the first new row. With 20 rows already
            // loaded and 20 arriving, the list scrolls to 20; on the first page incrStart is 0 and
            // it scrolls to the top.
            int incrStart = getVouchersState().vouchersList.size();
            Collections.addAll(getVouchersState().vouchersList, benefitsListResponse.coupons);
            adapter.notifyDataSetChanged();
            if (incrStart != 0) {
                listView.scrollToPosition(incrStart);
            } else {
                listView.scrollToPosition(0);
            }

        }

        // A plain if rather than else-if; the two request names are checked on their own.
        if (requestName.equalsIgnoreCase("stop_vouchers")) {
            if (ok == false) {
                showToast("停止代金券失败");
            }else {
                CouponIdResponse couponIdResponse = (CouponIdResponse) data;
                // Status 0 is the stopped state: the row button then shows the stopped label and
                // ignores clicks. The loop scans the whole list, so every coupon with a matching
                // id string is updated.
                for (int i = 0; i < getVouchersState().vouchersList.size(); i ++ ){
                    Coupon coupon = getVouchersState().vouchersList.get(i);
                    if (coupon.getCoupon_id().equals(couponIdResponse.coupon_id)){
                        coupon.setCoupon_status(0);
                        adapter.notifyDataSetChanged();
                        listView.scrollToPosition(i);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(String requestName, int code) {
        // Resets the state and shows the server error with the request name and code. Only a query
        // failure stops the refresh indicator, because stop requests do not start from a gesture.
        stateController.setState(StateView.ViewState.STATE_NULL);
        Log.e("VouchersManager",getString(R.string.server_error) + ", " + requestName+ "  code:" + code);
        showToast(getString(R.string.server_error) + ", " + requestName + "  code:" + code);
        if (requestName.equalsIgnoreCase("query_vouchers")) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Ignored while a request is loading. Otherwise the list is cleared, so requestVouchers
        // sends offset 0 and the reply replaces what was shown.
        if (stateController.getState() ==
                StateView.ViewState.STATE_NULL) {
            getVouchersState().vouchersList.clear();
            adapter.notifyDataSetChanged();
            requestVouchers();
        }
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Appends the next page from the current list size, but only when no request is running.
        if (stateController.getState() ==
                StateView.ViewState.STATE_NULL) {
            requestVouchers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item is shown only outside test mode.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(this, VouchersActivity.class);
            // Request code 1000 is also used by the copy button, so both an add and a copy that
            // return RESULT_OK lead to a full reload.
            startActivityForResult(intent, 1000);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads from offset zero by clearing the list first. Unlike the pull handlers, this does
        // not check the loading state.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            getVouchersState().vouchersList.clear();
            adapter.notifyDataSetChanged();
            requestVouchers();
        }

    }

    /**
     * Builds a title-less dialog from a layout. Cancel only dismisses it; confirm sends
     * stopVouchers for this coupon, and the reply is handled by the "stop_vouchers" branch of
     * onResult.
     */
    private void showStopConfirmDialog(final Coupon coupon){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        TextView textView = (TextView) dialog.findViewById(R.id.text_title);
        textView.setText("停止代金券确认");
        textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText("您是否确认要停止该代金券");
        textView = (TextView) dialog.findViewById(R.id.button1);
        textView.setText(getString(R.string.cancel));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        textView = (TextView) dialog.findViewById(R.id.button2);
        textView.setText(getString(R.string.confirm));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vouchersRequester.stopVouchers(coupon.getCoupon_id(), new WeakReference<HttpDataManager.HttpCallback>(MerchantVouchersListActivity.this));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads straight from the activity's persistence list rather than from its own copy. Any
     * change to that list therefore needs notifyDataSetChanged.
     */
    public class VouchersListAdapter extends BaseAdapter {
        private Context context;

        public VouchersListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns 0 if the list has not been created yet.
            if (getVouchersState().vouchersList == null) {
                return 0;
            }
            return getVouchersState().vouchersList.size();
        }

        public Coupon getCoupon(int position){
                return getVouchersState().vouchersList.get(position);
        }

        @Override
        public Object getItem(int i) {
            return getCoupon(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VouchersViewHolder viewHolder;
            // The layout is chosen by test mode only when a view is inflated. Recycled views keep
            // their holder in the view tag.
            if (convertView == null) {
                if(WNBaseApplication.getInstance().isTestMode()){
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_coustomer_coupon, null);
                }else{
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.merchant_vouchers_manager_list_item, null);
                }
                viewHolder = new VouchersViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (VouchersViewHolder) convertView.getTag();
            }
            final Coupon coupon = getCoupon(position);
            // The test-mode row shows the name, the first image or a placeholder, the stock left,
            // the present and cost prices, and the end date as yyyy-MM-dd.
            if(WNBaseApplication.getInstance().isTestMode()){
                viewHolder.itemTitle.setText(coupon.getCoupon_name());
                if (coupon.getCoupon_images() != null && coupon.getCoupon_images().length > 0){
                    imageLoader.displayImage(ImageUrls.toAbsoluteUrl(coupon.getCoupon_images()[0]), viewHolder.itemImage, imageOptions);
                }else{
                    viewHolder.itemImage.setImageResource(R.drawable.emptydate);
                }

                // Subtraction and concatenation associate left to right, so the remaining count is
                // computed first; for example, 50 issued and 12 purchased gives 38, followed by
                // the suffix.
                viewHolder.sellCount.setText(coupon.getCoupon_amount()-coupon.getCoupon_purchased_amount()+"件剩余");
                viewHolder.buyPrice.setText(getString(R.string.placeholder_price, formatPrice(coupon.getCoupon_present_price())));
                viewHolder.priceText.setText(getString(R.string.placeholder_price, formatPrice(coupon.getCoupon_cost_price())));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Coupon times are in seconds; multiplying by 1000 gives the milliseconds that
                // Date expects.
                Long time = coupon.getCoupon_end_time() * 1000L;
                String date = simpleDateFormat.format(new Date(time));
                viewHolder.validDate.setText(date);


            }else{
                if (coupon.getCoupon_images() != null && coupon.getCoupon_images().length != 0) {
                    imageLoader.displayImage(ImageUrls.toAbsoluteUrl(coupon.getCoupon_images()[0]),
                            viewHolder.voucherImage, imageOptions);
                }else {
                    //设置默认图片
                    viewHolder.voucherImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }
                viewHolder.voucherTitle.setText(coupon.getCoupon_name());
                viewHolder.originalPrice.setText(getString(R.string.placeholder_price, formatPrice(coupon.getCoupon_cost_price())));
                viewHolder.favorablePrice.setText(getString(R.string.placeholder_price, formatPrice(coupon.getCoupon_present_price())));
                // The 1000L literal forces long arithmetic. A seconds value such as 1,700,000,000
                // times 1000 would overflow an int.
                long startDate = coupon.getCoupon_start_time() * 1000L;
                long endDate = coupon.getCoupon_end_time() * 1000L;
                String timeString = getString(
                        R.string.placeholder_validity_period,
                        dateFormat.format(new Date(startDate)),
                        dateFormat.format(new Date(endDate)));
                viewHolder.closingDate.setText(timeString);

                // Copying opens VouchersActivity prefilled with this coupon under the "vouchers"
                // extra, using request code 1000 so that a successful save reloads the list.
                viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent copyIntent = new Intent(MerchantVouchersListActivity.this,
                                VouchersActivity.class);
                        copyIntent.putExtra("vouchers", coupon);
                        startActivityForResult(copyIntent, 1000);
                    }
                });

                // an expired coupon that is still active is shown as stopped
                Date currentDate = new Date();
                // This writes status 0 into the shared model itself. The coupon therefore stays
                // stopped in the list and can no longer open the stop dialog.
                if (endDate < currentDate.getTime() && coupon.getCoupon_status() == 1) {
                    coupon.setCoupon_status(0);
                }

                // Status 1 is the only active value; every other status shows the stopped label.
                viewHolder.stopButton.setText(coupon.getCoupon_status() == 1 ? "停止" : "已停止");

                viewHolder.stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks on a stopped coupon do nothing.
                        if (coupon.getCoupon_status() == 1){
                            showStopConfirmDialog(coupon);
                        }
                    }
                });

                // Tapping the row body opens the detail screen, passing the coupon id as a string.
                viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MerchantVouchersListActivity.this, VouchersDetailActivity.class);
                        intent.putExtra("coupon_id",coupon.getCoupon_id());
                        startActivity(intent);
                    }
                });

            }


            return convertView;
        }

        /**
         * Formats a price string with two decimal places.
         */
        private String formatPrice(String price) {
            // The pattern #0.00 keeps at least one integer digit, so "12.5" becomes "12.50" and
            // ".5" becomes "0.50". A non-numeric string makes Double.parseDouble throw
            // NumberFormatException.
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(Double.parseDouble(price));
        }
        /**
         * Looks up only the views of the layout inflated for the current mode; the fields of the
         * other mode stay null.
         */
        public class VouchersViewHolder {
            public View itemView;

            public VouchersViewHolder(View view) {
                itemView = view;
                if(WNBaseApplication.getInstance().isTestMode()){
                    itemImage = (ImageView)itemView.findViewById(R.id.item_image);
                    itemTitle = (TextView) itemView.findViewById(R.id.item_title);

                    monetaryIcon = (ImageView) itemView.findViewById(R.id.voucher_monery);
                    weibiIcon = (ImageView) itemView.findViewById(R.id.voucher_weibi);
                    sellCount = (TextView) itemView.findViewById(R.id.voucher_sell);
                    priceText = (TextView) itemView.findViewById(R.id.voucher_price);

                    dateIcon = (ImageView) itemView.findViewById(R.id.voucher_date_img);
                    buyPrice = (TextView) itemView.findViewById(R.id.voucher_buy_price);
                    validText = (TextView) itemView.findViewById(R.id.voucher_valid);
                    validDate = (TextView) itemView.findViewById(R.id.voucher_valid_date);
                }else{
                    voucherImage = (ImageView) itemView.findViewById(R.id.vouchers_image);
                    voucherTitle = (TextView) itemView.findViewById(R.id.vouchers_title);
                    originalPrice = (TextView) itemView.findViewById(R.id.vouchers_original_price);
                    // setFlags replaces all paint flags to draw the strike-through, so
                    // anti-aliasing is switched back on in the next line.
                    originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    originalPrice.getPaint().setAntiAlias(true);
                    favorablePrice = (TextView) itemView.findViewById(R.id.vouchers_favorable_price);
                    closingDate = (TextView) itemView.findViewById(R.id.vouchers_closing_date);
                    copyButton = (Button) itemView.findViewById(R.id.copy_vouchers);
                    stopButton = (Button) itemView.findViewById(R.id.stop_vouchers);
                    contentLayout = (LinearLayout) itemView.findViewById(R.id.vouchers_content);
                }

            }

            public ImageView voucherImage;
            public TextView voucherTitle;
            public TextView originalPrice;
            public TextView favorablePrice;
            public TextView closingDate;
            public Button copyButton;
            public Button stopButton;
            public LinearLayout contentLayout;

            private ImageView itemImage;
            private TextView itemTitle;
            private ImageView monetaryIcon;
            private ImageView weibiIcon;
            private TextView priceText;
            private ImageView dateIcon;
            private TextView buyPrice;
            private TextView validText;
            private TextView validDate;
            private TextView sellCount;
        }
    }
}
