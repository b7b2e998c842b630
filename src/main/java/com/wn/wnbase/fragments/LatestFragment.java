/*
 * Shows one LatestCategory as either a public message card or a seckill commodity card, picked by
 * the category's type string, and keeps a countdown to the seckill time window updated once per
 * second. newInstance stores the category in the arguments bundle, and onCreateView reads it back
 * before filling in the inflated layout. onCreate builds the rounded-corner image options and
 * posts countdownTask to a static Handler. The task reposts itself every second and only writes
 * text when getView returns a view. onDestroy removes this instance's pending task.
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
import com.wn.wnbase.util.NumberUtil;

import java.util.Calendar;
import java.util.Date;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.ImageUrls;
import merchant.latest.LatestCategory;
import com.wn.merchant.R;
import merchant.ui.TextViewHelper;

public class LatestFragment extends BaseFragment {

    /**
     * Null until onCreateView reads it from the arguments; countdownTask checks for null and skips
     * its work until then.
     */
    private LatestCategory category;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;


    /**
     * This variable is static so that it's shared among fragments
     */
    private static Handler tickerHandler = new Handler();

    /**
     * The key "wnLatestCategory" must match the key read in onCreateView, or the category comes
     * back null.
     */
    public static LatestFragment newInstance(LatestCategory category) {
        LatestFragment hostagesFragment = new LatestFragment();

        Bundle args = new Bundle();
        args.putSerializable("wnLatestCategory", category);
        hostagesFragment.setArguments(args);

        return hostagesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        // Corner radius comes from the tiny_corner_radius dimension; an empty URI or a failed load
        // shows the emptydate drawable, and images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
        // Runs before onCreateView has set category, so the first ticks find it null and only
        // reschedule.
        startCountdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, category keeps its previous value; the type checks below call
            // getType on it, so the fragment is expected to come from newInstance.
            category = (LatestCategory) args.getSerializable("wnLatestCategory");
        }

        View view = inflater.inflate(R.layout.item_slider_message_view, container, false);
        LinearLayout re_public_message = (LinearLayout) view.findViewById(R.id.re_public_message);
        LinearLayout ll_seckill_container = (LinearLayout) view.findViewById(R.id.ll_seckill);

        // Only the types "public" and "seckill" fill in content; any other type returns the
        // inflated view with the visibility the layout declares.
        if ("public".equals(category.getType())) {
            ll_seckill_container.setVisibility(View.GONE);
            re_public_message.setVisibility(View.VISIBLE);
            ImageView image = (ImageView) view.findViewById(R.id.message_image);
            TextView titleText = (TextView) view.findViewById(R.id.message_title);
            TextView contentText = (TextView) view.findViewById(R.id.message_content);

            String content = category.getPublicMessage().getContent();

            // An empty or null content falls back to the summary, and if that is also null the
            // text is cleared rather than left as the layout default.
            if (content == null || content.equalsIgnoreCase("")) {
                content = category.getPublicMessage().getSummary();
            }
            if (content != null) {
                contentText.setText(content);
            } else {
                contentText.setText("");
            }

            String title = category.getPublicMessage().getTitle();
            if (title != null) {
                titleText.setText(title);
            } else {
                titleText.setText("");
            }

            String publicImages = null;
            // The counter lets the loop keep the first element only: after one pass cou is 2, and
            // the next pass breaks; an empty list leaves publicImages null, so the placeholder is
            // shown.
            int cou = 1;
            // only the first image is shown
            for (String str : category.getPublicMessage().getPublicImages()) {
                if (cou > 1) {
                    break;
                }
                cou++;
                publicImages = str;
            }


            if (publicImages != null) {
                // Image paths from the message are turned into absolute URLs before the loader
                // fetches them.
                String image_url = ImageUrls.toAbsoluteUrl(publicImages);
                ImageLoader.getInstance().displayImage(image_url, image, displayOptions);
            } else {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
            }
            return view;
        } else if ("seckill".equals(category.getType())) {

            re_public_message.setVisibility(View.GONE);
            ll_seckill_container.setVisibility(View.VISIBLE);

            ImageView seckill_commodity_image = (ImageView) view.findViewById(R.id.seckill_commodity_image);
            ImageView seckill_commodity_support_coin = (ImageView) view.findViewById(R.id.seckill_commodity_support_coin);
            seckill_commodity_support_coin.setVisibility(View.GONE);
            ImageView seckill_spromotion = (ImageView) view.findViewById(R.id.seckill_commodity_pickup_way);
            TextView seckill_commodity_name = (TextView) view.findViewById(R.id.seckill_commodity_name);
            TextView seckill_commodity_current_price = (TextView) view.findViewById(R.id.seckill_commodity_current_price);
            TextView seckill_commodity_old_price = (TextView) view.findViewById(R.id.seckill_commodity_old_price);
            TextView seckill_commodity_sold = (TextView) view.findViewById(R.id.seckill_commodity_sold);
            TextView seckill_commodity_remained = (TextView) view.findViewById(R.id.seckill_commodity_remained);

            seckill_commodity_name.setText(category.getName());

            // The special price is shown only when the commodity flag is "1" and the account flag
            // is "0"; for example, "1" and "1" shows the present price instead. Both getters must
            // return non-null for equals to run.
            if (category.getSeckill_comm_is_special_seckill().equals("1") && category.getAccount_has_special_seckill().equals("0")) {
                seckill_commodity_current_price.setText("￥" + category.getSeckill_comm_special_seckill_price());
            } else {
                seckill_commodity_current_price.setText("￥" + category.getPresent_price());
            }

            seckill_spromotion.setVisibility(View.VISIBLE);

            // A positive is_delivery shows the delivery icon; otherwise the icon becomes
            // INVISIBLE, keeping its layout space rather than collapsing it.
            if (NumberUtil.toInt(category.getIs_delivery()) > 0) {
                seckill_spromotion.setImageResource(R.drawable.find_yuding_songhuo);
            } else {
                seckill_spromotion.setVisibility(View.INVISIBLE);
            }

            seckill_commodity_old_price.setText("￥" + category.getCost_price());
            TextViewHelper.addStrikeThrough(seckill_commodity_old_price);

            seckill_commodity_sold.setText("已售" + category.getPurchase_count());
            // Remaining stock is total minus purchased, e.g. total "50" and purchased "12" gives
            // "38". Both strings must parse as integers, or Integer.valueOf throws
            // NumberFormatException.
            int remain = Integer.valueOf(category.getTotal_count()) - Integer.valueOf(category.getPurchase_count());
            String strRemain = String.valueOf(remain);
            seckill_commodity_remained.setText(getString(R.string.findout_seckill_item_remain, strRemain));


            String images[] = category.getImages();
            String commodity_image = null;
            // Same first-element selection as the public branch; with an empty array the
            // placeholder drawable is used.
            int count = 1;
            // only the first image is shown
            for (String str : images) {
                if (count > 1) {
                    break;
                }
                count++;
                commodity_image = str;
            }

            if (commodity_image != null) {
                String thumbUrl = ImageUrls.toAbsoluteUrl(commodity_image);
                ImageLoader.getInstance().displayImage(thumbUrl, seckill_commodity_image, displayOptions);
            } else {
                seckill_commodity_image.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));

            }

            // Clicks do something only in test mode: they open the seckill commodity activity of
            // the com.wn.customer package by explicit component, passing the category id parsed as
            // an int.
            ll_seckill_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.CustomerSeckillCommodityActivity"));
                        intent.putExtra("seckill_commodity_id", Integer.parseInt(category.getId()));
                        startActivity(intent);
                    }
                }
            });

        }


        return view;
    }


    /**
     * Turns an "HH:mm" string into epoch millis for that time today, with seconds set to 0;
     * nextDay adds one to the day of month, which Calendar rolls into the next month when needed.
     * An empty or null string gives 0.
     */
    private long toTodayMillis(String time, boolean nextDay) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        String[] temp = time.split(":");
        int hour = Integer.parseInt(temp[0]);
        int minute = Integer.parseInt(temp[1]);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + (nextDay ? 1 : 0), hour, minute, 0);
        return c.getTimeInMillis();
    }


    /**
     * Each tick compares now with today's start and end times. For example, with start "10:00",
     * end "12:00" and the time now 11:30:15, the text reads 距结束 00:29:45.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (category == null) {
                tickerHandler.postDelayed(countdownTask, 1000);
                return;
            }
            String start_time = category.getPurchase_start_time();
            String end_time = category.getPurchase_end_time();
            long currentMillis = (new Date()).getTime();
            long startMillis = toTodayMillis(start_time, false);
            long endMillis = toTodayMillis(end_time, false);
            String result;
            // When the start time is empty, startMillis is 0, so this branch is never taken. A
            // time exactly equal to the start or end falls through to the "ended" text.
            if (currentMillis < startMillis) {
                long duration = startMillis - currentMillis;
                result = "距开始 " + formatDuration(duration);
            } else if (startMillis < currentMillis && currentMillis < endMillis) {
                long duration = endMillis - currentMillis;
                result = "距结束 " + formatDuration(duration);
            } else {
                result = "当日活动已结束";
            }

            // getView is null before the view exists and after it is destroyed, so the text update
            // is skipped rather than failing.
            View root = getView();
            TextView tvStartEnd = root == null ? null : (TextView) root.findViewById(R.id.seckill_commodity_timetobegin);
            if (tvStartEnd != null) {
                tvStartEnd.setText(result);
            }

            // The task reschedules itself unconditionally, so only removeCallbacks in onDestroy
            // ends the chain.
            tickerHandler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * Hours are not wrapped at 24, so 93,784,000 ms formats as "26:03:04"; 3,723,000 ms gives
     * "01:02:03".
     */
    private String formatDuration(long millis) {
        long hour = millis / (60 * 60 * 1000);
        long minute = (millis / (60 * 1000)) % 60;
        long second = (millis / 1000) % 60;

        String result = ((hour < 10) ? ("0" + hour) : (hour + "")) + ":"
                + ((minute < 10) ? ("0" + minute) : (minute + "")) + ":"
                + ((second < 10) ? ("0" + second) : (second + ""));
        return result;
    }

    private void startCountdown() {
        tickerHandler.post(countdownTask);
    }

    @Override
    public void onDestroy() {
        // Removes only this instance's runnable, so countdowns posted by other fragments on the
        // shared static handler keep running.
        if (tickerHandler != null) {
            tickerHandler.removeCallbacks(countdownTask);
        }
        super.onDestroy();
    }
}
