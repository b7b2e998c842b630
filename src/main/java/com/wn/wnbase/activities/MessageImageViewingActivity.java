/*
 * Full-screen viewer that hides the action bar and shows one image, picked by index from a URL
 * array in the intent. Tapping the image closes the screen with a fade.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.wn.merchant.R;

public class MessageImageViewingActivity extends BaseActivity {
    /**
     * Intent extra keys that callers use to pass the URL array and the index.
     */
    public static String imageUrlsExtra = "MessageImageViewingActivityImageKey";
    public static String imageIndexExtra = "MessageImageViewingActivityImageIndex";

    ImageView imageView;
    private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_message_image_viewing);
        imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_img_placeholder)
                .showImageOnFail(R.drawable.ic_img_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        getSupportActionBar().hide();
        imageView = (ImageView)findViewById(R.id.detail_image_view);

        String[] urls = getIntent().getStringArrayExtra(imageUrlsExtra);
        // The index defaults to 0 and must lie within the URL array.
        int index = getIntent().getIntExtra(imageIndexExtra, 0);
        if(urls != null) {
            String imageUrl = urls[index];
            ImageLoader.getInstance().displayImage(imageUrl, imageView,imageOptions);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Swaps the default exit transition for a fade; this is called right after finish.
                overridePendingTransition(
                        R.anim.abc_fade_in,
                        R.anim.abc_fade_out
                );
            }
        });
    }
}
