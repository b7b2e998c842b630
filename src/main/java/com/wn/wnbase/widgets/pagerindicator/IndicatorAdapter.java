package com.wn.wnbase.widgets.pagerindicator;

/**
 * Implemented by the PagerAdapter of a ViewPager shown with an {@link IconPageIndicator}.
 */
public interface IndicatorAdapter {

    /**
     * @return the drawable resource shown for the page; it is marked selected (state_selected)
     *         while its page is the current one
     */
    int getIndicatorIcon(int position);

    /**
     * @return the number of pages, as the PagerAdapter reports it
     */
    int getCount();
}
