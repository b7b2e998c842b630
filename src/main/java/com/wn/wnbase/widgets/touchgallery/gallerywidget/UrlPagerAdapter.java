/*
 * Builds a full-size ImageView for each page and gives the page's URL to Universal Image Loader,
 * which fills the view asynchronously. The view itself is returned as the page's key object.
 */
package com.wn.wnbase.widgets.touchgallery.gallerywidget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** Pager adapter that shows each URL's image, loaded through Universal Image Loader. */
public class UrlPagerAdapter extends BasePagerAdapter {

    public UrlPagerAdapter(Context context, List<String> resources) {
        super(context, resources);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Position must index into resources. The view stays empty until the loader delivers the
        // bitmap.
        ImageLoader.getInstance().displayImage(resources.get(position), imageView);
        container.addView(imageView, 0);
        return imageView;
    }
}
