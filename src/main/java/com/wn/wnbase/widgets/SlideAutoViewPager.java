/*
 * setImageData stores the loader and URLs, and setup must come after it: setup makes the given
 * views the pages, loads each URL into its matching ImageView page, builds one dot per page and
 * installs an adapter over those same views. A page-change listener added in the constructors
 * repaints the dots on each selected page. startAutoScroll and stopAutoScroll post and cancel a
 * repeating task on the handler that advances one page at a time and wraps to the first.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** Image slide show: a ViewPager over given page views, with indicator dots and timed auto scroll. */
public class SlideAutoViewPager extends ViewPager {

    /**
     * Tied to the thread that constructs the view, so scrollTask runs on that thread.
     */
    private final Handler handler = new Handler();
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private List<String> imageUrls;
    /**
     * Replaced by setup; the adapter reads this field, so page order is list order.
     */
    private List<View> pages = new ArrayList<View>();
    /**
     * Only dots whose dotId view is an ImageView are kept, so dot i matches page i only when every
     * inflated dot qualifies.
     */
    private List<ImageView> dots = new ArrayList<ImageView>();
    private int interval;
    private int focusDotRes;
    private int normalDotRes;
    private boolean autoScrolling;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // Once stopAutoScroll clears the flag, the task stops rescheduling itself.
            if (!autoScrolling) {
                return;
            }
            if (pages.size() > 1) {
                // With 3 pages, page 2 goes to (2+1) % 3 = 0, so the show wraps to the start; with
                // one page or none it only waits.
                setCurrentItem((getCurrentItem() + 1) % pages.size(), true);
            }
            // Reposts itself, so one start keeps it going until stopAutoScroll.
            handler.postDelayed(this, interval);
        }
    };

    public SlideAutoViewPager(Context context) {
        super(context);
        followDots();
    }

    public SlideAutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        followDots();
    }

    private void followDots() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
    }

    /** The image URLs that setup shows in the page views, in page order. */
    public void setImageData(ImageLoader loader, DisplayImageOptions options, List<String> urls) {
        this.imageLoader = loader;
        this.imageOptions = options;
        this.imageUrls = urls;
    }

    /**
     * Shows the views as pages, loads the image URLs into the ImageView pages and inflates one
     * dot per page (dotLayout into dotPane, its dotId view showing focusRes or normalRes).
     */
    public void setup(Context context, List<View> views, int intervalMillis, LinearLayout dotPane,
                      int dotLayout, int dotId, int focusRes, int normalRes) {
        this.pages = views;
        this.interval = intervalMillis;
        this.focusDotRes = focusRes;
        this.normalDotRes = normalRes;
        if (imageUrls != null && imageLoader != null) {
            // Views and URLs pair by index up to the shorter list; pages that aren't ImageViews
            // get no image.
            for (int i = 0; i < views.size() && i < imageUrls.size(); i++) {
                if (views.get(i) instanceof ImageView) {
                    imageLoader.displayImage(imageUrls.get(i), (ImageView) views.get(i), imageOptions);
                }
            }
        }
        dots.clear();
        if (dotPane != null) {
            // Clears the old dots so a repeated setup doesn't add a second set.
            dotPane.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            for (int i = 0; i < views.size(); i++) {
                // The pane is passed only for layout params; addView attaches the item.
                View item = inflater.inflate(dotLayout, dotPane, false);
                dotPane.addView(item);
                View dot = item.findViewById(dotId);
                if (dot instanceof ImageView) {
                    dots.add((ImageView) dot);
                }
            }
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaches the page only; it stays in pages to be added again when the pager comes
                // back to it.
                container.removeView((View) object);
            }
        });
        // Paints the dots for the page shown now, since the listener only runs when a page is
        // selected.
        markDot(getCurrentItem());
    }

    public void startAutoScroll() {
        // Cancels any pending run first, so two starts don't leave two timers running.
        handler.removeCallbacks(scrollTask);
        autoScrolling = true;
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(scrollTask);
    }

    /**
     * A position with no matching dot leaves every dot at normalDotRes.
     */
    private void markDot(int position) {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setImageResource(i == position ? focusDotRes : normalDotRes);
        }
    }
}
