/*
 * Base for gallery page adapters over a list of source strings: pages are views matched by
 * identity, and ViewPager's repeated setPrimaryItem calls are narrowed down to one callback per
 * change of the current page. A null list is replaced by an empty one, so getCount returns 0
 * rather than failing.
 */
package com.wn.wnbase.widgets.touchgallery.gallerywidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Pager adapter over a list of image sources; tells a listener when another page becomes current. */
public class BasePagerAdapter extends PagerAdapter {

    /** Told the index of the page that became current. */
    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    protected final List<String> resources;
    protected final Context context;
    /**
     * Starts at -1 so the very first primary page, position 0 included, counts as a change and is
     * reported.
     */
    protected int currentPosition = -1;
    protected OnItemChangeListener onItemChangeListener;

    public BasePagerAdapter(Context context, List<String> resources) {
        this.context = context;
        this.resources = resources == null ? new ArrayList<String>() : resources;
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        this.onItemChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // When hosted by a GalleryViewPager, the current page's view is stored in its mCurrentView
        // field on every call.
        if (container instanceof GalleryViewPager) {
            ((GalleryViewPager) container).mCurrentView = (View) object;
        }
        // ViewPager calls setPrimaryItem again on each layout pass, so only a differing position
        // reaches the listener.
        if (currentPosition != position) {
            currentPosition = position;
            if (onItemChangeListener != null) {
                onItemChangeListener.onItemChange(position);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object must be the page view itself, as this cast and the identity check in
        // isViewFromObject both assume.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
