/*
 * Shows one bookable product as a card and keeps a countdown for its booking window updated once
 * per second. newInstance stores the product in the arguments. onCreateView reads it back, fills
 * the views and wires the click. onCreate starts countdownTask, which rebuilds the text each tick
 * from the product's activity dates and daily booking times and reposts itself through a static
 * Handler until onDestroy removes it. A tick that runs before onCreateView has read the product
 * only reschedules itself.
 */
package com.wn.wnbase.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import merchant.booking.BookingProductItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.ImageUrls;
import com.wn.merchant.R;

public class BookProductFragment extends BaseFragment {

    public ImageView productImage;
    public TextView titleView;
    public TextView priceView;
    public ImageView deliveryTagView;
    public TextView deliverTimeView;
    public TextView deliverChargesView;
    /**
     * Set only in onCreateView from the arguments; the countdown task treats null as not ready
     * yet.
     */
    private BookingProductItem product;
    private ImageLoader imageLoader;

    private DisplayImageOptions imageOptions;

    /**
     * Static, so one Handler serves every instance; each instance posts its own countdownTask
     * object, so removeCallbacks cancels only this fragment's ticks.
     */
    private static Handler handler = new Handler();

    /**
     * Packs the product as a Serializable under the "wnProductDate" key, which onCreateView reads
     * back.
     */
    public static BookProductFragment newInstance(BookingProductItem product) {
        BookProductFragment wnFindProductFragment = new BookProductFragment();
        Bundle args = new Bundle();
        args.putSerializable("wnProductDate", product);
        wnFindProductFragment.setArguments(args);
        return wnFindProductFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // Corners are rounded by the tiny_corner_radius dimension, an empty URI or a failed load
        // shows the emptydate drawable, and loaded images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
        // Ticking starts before any view exists; the task handles that by retrying until product
        // is set.
        startCountdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are expected from newInstance; the code below dereferences product without
            // a null check.
            product = (BookingProductItem) args.getSerializable("wnProductDate");
        }
        View root = inflater.inflate(R.layout.item_booking, container, false);
        productImage = (ImageView) root.findViewById(R.id.item_image);
        itemPane = (LinearLayout) root.findViewById(R.id.pane_booking_item);
        titleView = (TextView) root.findViewById(R.id.item_title);
        priceView = (TextView) root.findViewById(R.id.product_buy_price);

        deliveryTagView = (ImageView) root.findViewById(R.id.delivery_tag);
        // Hidden by default; only a shipping flag of 1 makes it visible below.
        deliveryTagView.setVisibility(View.GONE);

        deliverTimeView = (TextView) root.findViewById(R.id.deliver_time);
        deliverChargesView = (TextView) root.findViewById(R.id.deliver_charges);

        titleView.setText(product.getProduct_name());
        // Receive start and end times are joined as given, e.g. "09:00" and "18:00" give
        // 配送时间：09:00-18:00.
        deliverTimeView.setText("配送时间：" + product.getProduct_receive_start_time() + "-" + product.getProduct_receive_end_time() + "");
        countdownView = (TextView) root.findViewById(R.id.product_time);
        priceView.setText("￥" + product.getProduct_price());

        // A shipping flag of 1 shows the delivery tag and the charge; any other value shows the
        // free-delivery text and leaves the tag hidden.
        if (product.getProduct_is_shipping() == 1) {
            deliveryTagView.setVisibility(View.VISIBLE);
            deliveryTagView.setImageResource(R.drawable.find_yuding_songhuo);
            deliverChargesView.setText("配送费：￥" + product.getProduct_delivery_charge() + "");
        } else {
            deliverChargesView.setText("配送费：免配送费");
        }

        // Only the first image is shown, resolved to an absolute URL; a null or empty array shows
        // the placeholder directly.
        if (product.getProduct_images() == null || product.getProduct_images().length <= 0) {
            productImage.setImageResource(R.drawable.emptydate);
        } else {
            imageLoader.displayImage(ImageUrls.toAbsoluteUrl(product.getProduct_images()[0]), productImage, imageOptions);
        }

        itemPane.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The id must be a decimal integer string or parseInt throws
                // NumberFormatException, and this runs before the test-mode check.
                int productId = Integer.parseInt(product.getProduct_id());
                // Outside test mode the click does nothing further.
                if (!WNBaseApplication.getInstance().isTestMode()) {
                    return;
                }

                Intent intentToDetial = new Intent();
                // Targets the detail activity by explicit package and class name; startActivity
                // throws ActivityNotFoundException if that component is not installed.
                ComponentName componentName = new ComponentName("com.wn.customer", "com.wn.customer.activities.CoustomerProductDetailsActivity");
                intentToDetial.setComponent(componentName);
                intentToDetial.putExtra("product_id", productId);
                startActivity(intentToDetial);
            }
        });

        return root;
    }

    private LinearLayout itemPane;
    private TextView countdownView;
    /**
     * Runs on the Handler's thread and rebuilds the text from scratch on every tick. Activity
     * start and end are epoch seconds scaled to milliseconds and used only for their calendar
     * dates. The booking window is a daily "HH:mm" pair turned into timestamps for today. Days are
     * compared as yyyy-MM-dd strings, whose lexical order matches date order.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {

            // With no product to read there is nothing to compute, so the task only reschedules.
            if (product == null) {
                handler.postDelayed(countdownTask, 1000);
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            long activeStart = Long.valueOf(product.getProduct_start_time()) * 1000;
            long activeEnd = Long.valueOf(product.getProduct_end_time()) * 1000;
            String bookStartStr = product.getProduct_book_start_time();
            String bookEndStr = product.getProduct_book_end_time();
            long now = new Date().getTime();
            long bookStart = parseTimeMillis(bookStartStr, false);
            long bookEnd = parseTimeMillis(bookEndStr, false);
            String countdownText = null;
            // True on the activity's final date. On that day, a window running past midnight is
            // cut at 23:59 today, and a window that has passed reports the activity as ended
            // instead of pointing to tomorrow's start.
            boolean lastDay = sdf.format(new Date()).compareTo(sdf.format(new Date(activeEnd))) == 0;
            // On the first activity day no window carries over from the night before, so only
            // today's start is considered.
            if (sdf.format(new Date()).compareTo(sdf.format(new Date(activeStart))) == 0) {
                if (now < bookStart) {
                    // 预订未开始
                    countdownText = "距离预订开始 " + formatCountdown(bookStart - now);
                } else if (bookStartStr.compareTo(bookEndStr) > 0) {
                    // 预订跨零点

                    if (lastDay) {
                        // On the final day a window that crosses midnight is capped at 23:59
                        // today; on other days it ends at the end time tomorrow.
                        bookEnd = parseTimeMillis("23:59", false);
                    } else {
                        bookEnd = parseTimeMillis(bookEndStr, true);
                    }
                    countdownText = "距离预订结束 " + formatCountdown(bookEnd - now);
                } else if (bookStart < now && now < bookEnd) {
                    //预订进行中
                    countdownText = "距离预订结束 " + formatCountdown(bookEnd - now);
                } else {
                    // 预订已过
                    if (lastDay) {
                        countdownText = "预订活动已结束";
                    } else {
                        // Today's window is over and another day follows, so the countdown targets
                        // tomorrow's start; e.g. window 09:00-18:00 at 20:00 gives 13:00:00.
                        bookStart = parseTimeMillis(bookStartStr, true);
                        countdownText = "距离预订开始 " + formatCountdown(bookStart - now);
                    }
                }
            } else {
                // Zero-padded "HH:mm" strings sort in time order, so a start greater than the end
                // means the window crosses midnight, e.g. 22:00-02:00. At 01:00, now is before
                // today's 02:00 end, so yesterday's window is still open with 01:00:00 left. At
                // 12:00 the next start is 10:00:00 away. At 23:00 the end is tomorrow's 02:00,
                // which is 03:00:00 away.
                if (bookStartStr.compareTo(bookEndStr) > 0) {

                    // 预订跨零点

                    if (now < bookEnd) {
                        // 预订进行中（自前一天开始）

                        countdownText = "距离预订结束 " + formatCountdown(bookEnd - now);


                    } else if (bookEnd < now && now < bookStart) {
                        // 预订未开始
                        countdownText = "距离预订开始 " + formatCountdown(bookStart - now);
                    } else {
                        // 预订进行中，至次日结束


                        if (lastDay) {
                            bookEnd = parseTimeMillis("23:59", false);
                        } else {
                            bookEnd = parseTimeMillis(bookEndStr, true);
                        }
                        countdownText = "距离预订结束 " + formatCountdown(bookEnd - now);


                    }

                } else {
                    // A window inside one day. When now equals bookStart exactly, neither of the
                    // first two tests holds and the passed-window branch runs.
                    if (now < bookStart) {
                        // 预订未开始
                        countdownText = "距离预订开始 " + formatCountdown(bookStart - now);
                    } else if (bookStart < now && now < bookEnd) {
                        //预订进行中
                        countdownText = "距离预订结束 " + formatCountdown(bookEnd - now);
                    } else {
                        // 预订已过
                        if (lastDay) {
                            countdownText = "预订活动已结束";
                        } else {
                            bookStart = parseTimeMillis(bookStartStr, true);
                            countdownText = "距离预订开始 " + formatCountdown(bookStart - now);
                        }
                    }
                }
            }

            // After the activity end date the activity is shown as ended.
            if (sdf.format(new Date()).compareTo(sdf.format(new Date(activeEnd))) > 0) {
                countdownText = "预订活动已结束";
            }

            // countdownView stays null until onCreateView runs, so early ticks compute text
            // without showing it.
            if (countdownView != null) {
                countdownView.setText(countdownText);
            }
            // Reposting at the end of every run, even after the ended text, keeps ticks going
            // until onDestroy removes them.
            handler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * Turns "HH:mm" into epoch milliseconds for that time today in the default time zone, or
     * tomorrow when nextDay is set, with seconds zeroed. A null or empty string gives 0, which any
     * current time exceeds. Input without a colon, or with non-numeric parts, throws.
     */
    private long parseTimeMillis(String timeStr, boolean nextDay) {
        long time = 0;

        if (!TextUtils.isEmpty(timeStr)) {
            Calendar calendar = Calendar.getInstance();
            String[] arr = timeStr.split(":");
            int hour = Integer.parseInt(arr[0]);
            int minute = Integer.parseInt(arr[1]);
            // Calendar is lenient by default, so adding one to the day of month past the month's
            // end rolls over, e.g. 31 January becomes 1 February.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + (nextDay ? 1 : 0), hour, minute, 0);
            time = calendar.getTimeInMillis();
        }

        return time;
    }

    /**
     * Splits a duration into hours, minutes and seconds, each padded to two digits; hours do not
     * wrap at 24. For 3,725,000 ms: 1 hour, 62 minutes mod 60 = 2, and 3725 seconds mod 60 = 5,
     * giving 01:02:05.
     */
    private String formatCountdown(long timeMillis) {
        long hourPart = timeMillis / (60 * 60 * 1000);
        long minutePart = timeMillis / 1000 / 60 % 60;
        long secondPart = timeMillis / 1000 % 60;
        return (hourPart < 10 ? "0" + hourPart : hourPart) + ":"
                + (minutePart < 10 ? "0" + minutePart : minutePart)
                + ":" + (secondPart < 10 ? "0" + secondPart : secondPart);
    }

    /**
     * Posts the first tick at once; each later tick is scheduled by the task itself.
     */
    private void startCountdown() {
        handler.post(countdownTask);
    }

    @Override
    public void onDestroy() {
        // Without this the task would keep reposting itself on the shared Handler after the
        // fragment is gone.
        if (handler!=null){
            handler.removeCallbacks(countdownTask);
        }
        super.onDestroy();
    }
}
