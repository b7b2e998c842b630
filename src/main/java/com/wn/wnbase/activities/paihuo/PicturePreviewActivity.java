/*
 * Shows one image, named by the "image_path" extra, at full screen width in a 4:3 frame, using the
 * same rounded-corner, cached loading options as the detail thumbnails.
 */
package com.wn.wnbase.activities.paihuo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wn.wnbase.activities.BaseActivity;

import com.wn.merchant.R;

public class PicturePreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        setupActionBar();
        setTitle("图片预览");

        ImageView image = (ImageView) findViewById(R.id.image);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = dm.widthPixels;
        // A 1080px-wide screen gives a 1080 by 810 frame.
        params.height = dm.widthPixels * 3 / 4;
        image.setLayoutParams(params);

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
        // ImageLoader loads asynchronously and shows the placeholder when the path is missing,
        // empty or fails to load.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image_path"), image, displayOptions);
    }
}
