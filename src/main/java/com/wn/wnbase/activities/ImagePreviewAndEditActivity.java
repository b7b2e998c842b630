/*
 * Previews one image, loaded by Universal Image Loader from a remote URL or a local file, and can
 * ask the caller to delete it. The path and the caller's index come from the intent. The delete
 * menu item sends both back with action "delete" and RESULT_OK.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.wn.merchant.R;

public class ImagePreviewAndEditActivity extends BaseActivity {
    protected DisplayImageOptions displayOptions;

    private String imagePath;

    /**
     * Stays -1 when the caller passes no index, and is returned unchanged with a delete result.
     */
    private int index = -1;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("图片预览");
        imagePath = getIntent().getStringExtra("image_path");
        index = getIntent().getIntExtra("index", -1);
        setContentView(R.layout.activity_image_preview_and_edit);
        setHomeEnabled(true);
        // Sets rounded corners, a placeholder image for an empty or failed URI, memory and disk
        // caching, and exact scaling to the view.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        imageView = (ImageView) findViewById(R.id.image_view);
        if (imagePath != null) {
            if (imagePath.contains("http://") || imagePath.contains("https://")) {
                ImageLoader.getInstance().displayImage(imagePath, imageView, displayOptions);
            } else {
                ImageLoader.getInstance().displayImage("file://" + imagePath, imageView, displayOptions);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            Intent data = new Intent();
            data.putExtra("action", "delete");
            data.putExtra("index", index);
            setResult(Activity.RESULT_OK, data);
            finish();
            return false;
        } else {
            // Any other item, such as the home button, closes the screen without setting a result,
            // so the caller sees RESULT_CANCELED.
            finish();
            return true;
        }
    }


}
