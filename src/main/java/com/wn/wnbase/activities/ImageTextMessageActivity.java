package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import merchant.common.ImageUrls;
import com.wn.merchant.R;

public class ImageTextMessageActivity extends MessageActivity {
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setupActionBarForBack(true);
	    setContentView(R.layout.activity_image_text_detail);
	    Intent intent = getIntent();
	    // Without an intent there is nothing to show, so the screen closes.
	    if (intent == null) {
	    	finish();
	    } else {
	    	imageLoader = ImageLoader.getInstance();
	    	// Rounded corners use the tiny_corner_radius dimension; an empty URI or a failed load
	    	// both show ic_image_placeholder.
	    	displayOptions = new DisplayImageOptions.Builder()
	    	.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
	    	.showImageForEmptyUri(R.drawable.ic_image_placeholder)
	    	.showImageOnFail(R.drawable.ic_image_placeholder)
	    	.cacheInMemory(true).cacheOnDisk(true)
	    	.build();
	    	String title = intent.getStringExtra("title");
	    	String content = intent.getStringExtra("content");
	    	String summary = intent.getStringExtra("summary");
	    	// Final because the summary click listener reads it later.
	    	final String link = intent.getStringExtra("link");
	    	String imageUri = null;
	    	if (intent.hasExtra("image_uri")) {
	    		imageUri = intent.getStringExtra("image_uri");
	    	}
	    	String imageName = null;
	    	if (intent.hasExtra("image_name")) {
	    		imageName = intent.getStringExtra("image_name");
	    	}
	    	
	    	this.setTitle(getString(R.string.image_text_message));
	    	TextView titleView = (TextView)this.findViewById(R.id.message_title);
	    	titleView.setText(title);
	    	TextView contentView = (TextView)this.findViewById(R.id.message_content);
	    	contentView.setText(content);
	    	
	    	ImageView imageView = (ImageView)this.findViewById(R.id.message_image);
	    	if (imageUri != null) {
	    		try {
	    			if (imageUri.startsWith("/")) {
	    				imageLoader.displayImage("file://" + imageUri, imageView, displayOptions, null);
	    			} else {
	    				imageLoader.displayImage(imageUri, imageView, displayOptions, null);
	    			}
                } catch (Exception errur) {
                    // Only exceptions thrown while starting the load land here; the placeholder is
                    // then set directly.
                    Log.d("ImageTextMessageActivity", "messageUri load failed " + imageUri + " " + errur.getMessage());
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
                }
	    	} else if (imageName != null) {
	    		String imageUrl = ImageUrls.toAbsoluteUrl(imageName);
	    		imageLoader.displayImage(imageUrl, imageView, displayOptions, null);
	    	} else {
	    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
	    	}
	    	
    	    // Lets long content scroll inside the TextView; the text is set again after the
    	    // movement method.
    	    contentView.setMovementMethod(new ScrollingMovementMethod());
    	    contentView.setText(content);

    	    TextView summaryView = (TextView)this.findViewById(R.id.message_summary);
    	    summaryView.setText(summary);
    	    summaryView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// URLUtil.isValidUrl returns false for a null or malformed link, so a missing
    				// "link" extra makes the tap do nothing.
    				if (URLUtil.isValidUrl(link)) {
    					Intent intent = new Intent(ImageTextMessageActivity.this, WebActivity.class);
    					// The link and the action bar title are passed under the "wn." keys.
    					intent.putExtra("wn.website_url", link);
    					intent.putExtra("wn.actionbar_title", getString(R.string.message));
    					startActivity(intent);
    				}
    			}
    		});
	    }
	}
}
