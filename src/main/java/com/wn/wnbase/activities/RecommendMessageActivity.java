/*
 * Shows a recommendation message built entirely from intent extras: a title, content, an optional
 * image, an optional validity range and a template type. The image comes from "image_uri" when
 * present, otherwise from the "image_name" path resolved by ImageUrls, otherwise a placeholder.
 * The panel and mask views are stored in the summaryLayout and ladderLabel fields from
 * MessageActivity before applyLevelBackground receives the template type. A missing intent
 * finishes the activity without building anything.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DateTimeUtils;

import merchant.common.ImageUrls;
import merchant.message.Message2;
import com.wn.merchant.R;

public class RecommendMessageActivity extends MessageActivity {

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private Message2 message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBarForBack(true);
        setContentView(R.layout.activity_recommend_message_detail);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {

            imageLoader = ImageLoader.getInstance();
            // Corners are rounded by tiny_corner_radius, empty URIs and failed loads fall back to
            // ic_image_placeholder, and results are cached in memory and on disk.
            imageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                    .showImageOnFail(R.drawable.ic_image_placeholder).cacheInMemory(true).cacheOnDisk(true).build();

            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            // The boolean "expire_date" extra decides whether the start_date and end_date extras
            // are read and shown as a validity range.
            boolean isValid = intent.getBooleanExtra("expire_date", false);
            String level = intent.getStringExtra("template_type");

            if (intent.hasExtra("message")){
                message = (Message2)intent.getSerializableExtra("message");
            }

            long startTimeStamp = 0;
            long endTimeStamp = 0;
            if (isValid) {
                startTimeStamp = intent.getLongExtra("start_date", 0L);
                endTimeStamp = intent.getLongExtra("end_date", 0L);
            }
            String uri = null;
            if (intent.hasExtra("image_uri")) {
                uri = intent.getStringExtra("image_uri");
            }

            String defaultImagePath = null;
            if (intent.hasExtra("image_name")) {
                defaultImagePath = intent.getStringExtra("image_name");
            }

            setTitle(getString(R.string.recommend_message));

            TextView titleView = (TextView) findViewById(R.id.message_title);
            titleView.setText(title);

            TextView contentView = (TextView) findViewById(R.id.message_content);
            contentView.setText(content);

            ImageView imageView = (ImageView) findViewById(R.id.message_image);

            if (uri != null) {
                try {
                    if (uri.startsWith("/")) {
                        uri = "file://" + uri;
                        imageLoader.displayImage(uri, imageView, imageOptions, null);
                    } else {
                        imageLoader.displayImage(uri, imageView, imageOptions, null);
                    }
                } catch (Exception e) {
                    // Any exception raised while starting the load falls back to the placeholder
                    // drawable.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
                    imageView.setImageDrawable(drawable);
                }
            } else {
                if (defaultImagePath != null) {
                    // Without an image_uri, a relative image name is turned into a full URL; with
                    // neither extra, the placeholder is shown.
                    String url = ImageUrls.toAbsoluteUrl(defaultImagePath);
                    imageLoader.displayImage(url, imageView, imageOptions, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
                    imageView.setImageDrawable(drawable);
                }
            }

            TextView validityRange = (TextView) findViewById(R.id.message_validity_range);

            if (!isValid) {
                validityRange.setText("");
            } else {
                long startDate = intent.getLongExtra("start_date", 0L);
                long endDate = intent.getLongExtra("end_date", 0L);
                // Each date is formatted as year, month and day only when it is greater than zero.
                // So with only end_date set the text starts with the dash, and with neither set it
                // is just "-".
                validityRange.setText((startDate > 0 ? DateTimeUtils.formatMillis(startDate, "yyyy年MM月dd日") : "") + "-" + (endDate > 0 ? DateTimeUtils.formatMillis(endDate, "yyyy年MM月dd日") : ""));
            }

            // ScrollingMovementMethod lets long content scroll inside its own TextView.
            contentView.setMovementMethod(new ScrollingMovementMethod());
            contentView.setText(content);

            summaryLayout = (LinearLayout) findViewById(R.id.message_panel);
            ladderLabel = (ImageView) findViewById(R.id.message_image_mask);

            applyLevelBackground(level);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
