/*
 * Shows one bookable service as a card and keeps a countdown for its booking window updated once
 * per second. newInstance puts the ProductInfo in the arguments. onCreateView reads it back, fills
 * the image, title, price, home-service tag and service hours, and in test mode only wires the
 * click to the reservation detail screen. countdownTask is started in onCreate and cancelled in
 * onDestroy. It recomputes the text from the activity dates and the daily booking times and writes
 * it into the reservation_end_time view found through getView. The schedule logic follows the
 * product card, but uses appointment wording and the booking fields of ProductInfo.
 */
package com.wn.wnbase.fragments;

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

import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.application.WNBaseApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.ImageUrls;
import merchant.model.ProductInfo;
import com.wn.merchant.R;

public class BookingFragment extends BaseFragment {

    public ImageView itemImage;
    public TextView titleView;
    public TextView priceView;
    public TextView deliverTimeView;
    public ImageView deliveryTagView;
    public TextView endTimeView;
    /**
     * Read in onCreateView and null until then; the countdown task treats null as not ready.
     */
    private ProductInfo reservation;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Shared by all instances; each instance posts its own countdownTask, so removeCallbacks
     * touches only that instance's ticks.
     */
    private static Handler handler = new Handler();

    /**
     * Stores the reservation under "wnReservation", the key onCreateView reads.
     */
    public static BookingFragment newInstance(ProductInfo reservation) {
        BookingFragment wnFindProductFragment = new BookingFragment();
        Bundle args = new Bundle();
        args.putSerializable("wnReservation", reservation);
        wnFindProductFragment.setArguments(args);
        return wnFindProductFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // Rounded corners from tiny_corner_radius; an empty URI or a failed load shows emptydate,
        // and results are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
        // Ticks can run before the reservation and the view exist; the task tolerates both cases.
        startCountdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are expected from newInstance; the lines below dereference reservation
            // without a null check.
            reservation = (ProductInfo) args.getSerializable("wnReservation");
        }
        View root = inflater.inflate(R.layout.item_book_service, container, false);
        itemPane = (LinearLayout) root.findViewById(R.id.pane_bookservice_item);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        titleView = (TextView) root.findViewById(R.id.item_title);
        priceView = (TextView) root.findViewById(R.id.reservation_buy_price);
        deliveryTagView = (ImageView) root.findViewById(R.id.reservation_delivery_tag);
        deliverTimeView = (TextView) root.findViewById(R.id.reservation_deliver_time);
        endTimeView = (TextView) root.findViewById(R.id.reservation_end_time);

        titleView.setText(reservation.getProduct_name());
        // The array is wrapped straight into a list, so it must be non-null; an empty array falls
        // to the placeholder, and otherwise only the first URL is loaded.
        String[] imageUrls = reservation.getProduct_images();

        //将数组转成集合，可添加集合

        ArrayList<String> imageUrlList = new ArrayList<String>(Arrays.asList(imageUrls));
        if (imageUrlList != null && imageUrlList.size() > 0) {
            imageLoader.displayImage(ImageUrls.toAbsoluteUrl(imageUrlList.get(0)), itemImage, imageOptions);
        } else {
            itemImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
        }


        // A home-service flag of 1 shows the tag; any other value hides it.
        if (reservation.getProduct_is_home_service() == 1) {
            deliveryTagView.setVisibility(View.VISIBLE);
        } else {
            deliveryTagView.setVisibility(View.GONE);
        }
        // The price string must parse as a double and is shown with two decimals in the default
        // locale, e.g. "12.5" becomes ￥12.50.
        String buyPrice = String.format("%.2f", Double.parseDouble(reservation.getProduct_price()));
        priceView.setText("￥" + buyPrice);
        //配送时间暂时是 服务开始以及结束的时间
        deliverTimeView.setText(getString(R.string.receiver_time, reservation.getBooking_service_start_time(), reservation.getBooking_service_end_time()));

        itemPane.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Outside test mode the click is ignored before the id is parsed.
                if (!WNBaseApplication.getInstance().isTestMode()) {
                    return;
                }
                // The id must be a decimal integer string; parseInt throws NumberFormatException
                // otherwise.
                int productId = Integer.parseInt(reservation.getProduct_id());

                // Opens the detail screen with the id as an int extra under "reservation_id".
                Intent intenttoDetail = new Intent(getActivity(), ReservationDetailsActivity.class);
                intenttoDetail.putExtra("reservation_id", productId);
                startActivity(intenttoDetail);
            }
        });

        return root;
    }

    private LinearLayout itemPane;
    /**
     * Recomputes the countdown on every tick and reposts itself a second later. It never caches
     * timestamps, because the booking times are resolved against the current day and shift once
     * midnight passes.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {

            // Before onCreateView has read the reservation there is nothing to compute, so the
            // task only reschedules.
            if (reservation == null) {
                handler.postDelayed(countdownTask, 1000);
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Activity start and end are epoch seconds scaled to milliseconds; only their
            // yyyy-MM-dd dates matter below.
            long activeStart = Long.valueOf(reservation.getProduct_start_time()) * 1000;
            long activeEnd = Long.valueOf(reservation.getProduct_end_time()) * 1000;


            // Booking start and end are daily "HH:mm" times; the string comparisons below match
            // time order only when both are zero-padded.
            String bookStartStr = reservation.getBooking_start_time();

            String bookEndStr = reservation.getBooking_end_time();

            long now = new Date().getTime();
            long bookStart = parseTimeMillis(bookStartStr, false);
            long bookEnd = parseTimeMillis(bookEndStr, false);
            String countdownText = null;
            // True on the activity's final date. On that day a midnight-crossing window is cut at
            // 23:59, and a passed window shows the ended text.
            boolean lastDay = sdf.format(new Date()).compareTo(sdf.format(new Date(activeEnd))) == 0;
            // On the first activity day no window carries over from the previous night, so only
            // today's start is checked.
            if (sdf.format(new Date()).compareTo(sdf.format(new Date(activeStart))) == 0) {
                if (now < bookStart) {
                    // 预订未开始
                    countdownText = "距预约开始 " + formatCountdown(bookStart - now);
                } else if (bookStartStr.compareTo(bookEndStr) > 0) {
                    // 预订跨零点

                    if (lastDay) {
                        // On the final day the crossing window is capped at 23:59 today; on other
                        // days it ends at the end time tomorrow.
                        bookEnd = parseTimeMillis("23:59", false);
                    } else {
                        bookEnd = parseTimeMillis(bookEndStr, true);
                    }
                    countdownText = "距预约结束 " + formatCountdown(bookEnd - now);
                } else if (bookStart < now && now < bookEnd) {
                    //预订进行中
                    countdownText = "距预约结束 " + formatCountdown(bookEnd - now);
                } else {
                    // 预订已过
                    if (lastDay) {
                        countdownText = "预约活动已结束";
                    } else {
                        // Today's window has passed and another day follows, so the target is
                        // tomorrow's start; e.g. 10:00-16:00 at 17:30 gives 16:30:00.
                        bookStart = parseTimeMillis(bookStartStr, true);
                        countdownText = "距预约开始 " + formatCountdown(bookStart - now);
                    }
                }
            } else {
                // A start later than the end means the window crosses midnight, e.g. 20:00-01:00.
                // At 00:30 today's 01:00 end is 00:30:00 away. At 15:00 the start is 05:00:00
                // away. At 21:00 the end is tomorrow's 01:00, 04:00:00 away.
                if (bookStartStr.compareTo(bookEndStr) > 0) {

                    // 预订跨零点

                    if (now < bookEnd) {
                        // 预订进行中（自前一天开始）

                        countdownText = "距预约结束 " + formatCountdown(bookEnd - now);


                    } else if (bookEnd < now && now < bookStart) {
                        // 预订未开始
                        countdownText = "距预约开始 " + formatCountdown(bookStart - now);
                    } else {
                        // 预订进行中，至次日结束


                        if (lastDay) {
                            bookEnd = parseTimeMillis("23:59", false);
                        } else {
                            bookEnd = parseTimeMillis(bookEndStr, true);
                        }
                        countdownText = "距预约结束 " + formatCountdown(bookEnd - now);


                    }

                } else {
                    // A window within one day; now exactly equal to bookStart fails both of the
                    // first two tests and takes the passed-window branch.
                    if (now < bookStart) {
                        // 预订未开始
                        countdownText = "距预约开始 " + formatCountdown(bookStart - now);
                    } else if (bookStart < now && now < bookEnd) {
                        //预订进行中
                        countdownText = "距预约结束 " + formatCountdown(bookEnd - now);
                    } else {
                        // 预订已过
                        if (lastDay) {
                            countdownText = "预约活动已结束";
                        } else {
                            bookStart = parseTimeMillis(bookStartStr, true);
                            countdownText = "距预约开始 " + formatCountdown(bookStart - now);
                        }
                    }
                }
            }

            // After the activity end date the activity is shown as ended.
            if (sdf.format(new Date()).compareTo(sdf.format(new Date(activeEnd))) > 0) {
                countdownText = "预约活动已结束";
            }

            // getView() is null before onCreateView and after onDestroyView, so the lookup is
            // skipped without a live view.
            View v = getView();
            TextView e = v == null ? null : (TextView) v.findViewById(R.id.reservation_end_time);
            if (e != null) {
                e.setText(countdownText);
            }

            // The task always reposts, so only onDestroy stops it.
            handler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * Gives epoch milliseconds for "HH:mm" today, or tomorrow when nextDay is set, in the default
     * time zone with seconds zeroed. A null or empty string gives 0; a string without a colon or
     * with non-numeric parts throws.
     */
    private long parseTimeMillis(String timeStr, boolean nextDay) {
        long time = 0;

        if (!TextUtils.isEmpty(timeStr)) {
            Calendar calendar = Calendar.getInstance();
            String[] arr = timeStr.split(":");
            int hour = Integer.parseInt(arr[0]);
            int minute = Integer.parseInt(arr[1]);
            // The lenient default Calendar rolls a day of month past the end into the next month.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + (nextDay ? 1 : 0), hour, minute, 0);
            time = calendar.getTimeInMillis();
        }

        return time;
    }

    /**
     * Pads hours, minutes and seconds to two digits without wrapping hours at 24; e.g. 90,061,000
     * ms is 25 hours, 1 minute and 1 second, giving 25:01:01.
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
     * Posts the first tick immediately; each later tick is posted by the task.
     */
    private void startCountdown() {
        handler.post(countdownTask);
    }

    @Override
    public void onDestroy() {

        if (handler != null) {
            // Without this the task would keep reposting itself on the shared Handler after the
            // fragment is destroyed.
            handler.removeCallbacks(countdownTask);
        }
        super.onDestroy();
    }

}
