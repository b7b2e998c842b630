/*
 * Shows an array of products as swipeable BookingFragment pages, one per element, with one shared
 * indicator icon. Fragments are built lazily in getItem and may be dropped and recreated when they
 * leave the screen.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.BookingFragment;
import com.wn.wnbase.widgets.pagerindicator.IndicatorAdapter;

import com.wn.merchant.R;
import merchant.model.ProductInfo;

public class BookingProductAdapter extends FragmentStatePagerAdapter
        implements IndicatorAdapter {

    private ProductInfo[] bookings;

    public BookingProductAdapter(FragmentManager fragmentManager, ProductInfo[] products) {
        super(fragmentManager);
        this.bookings = products;
    }

    @Override
    public Fragment getItem(int i) {
        ProductInfo product = bookings[i];
        return BookingFragment.newInstance(product);
    }

    @Override
    public int getCount() {
        return bookings.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is treated as removed on a data change, so the pager recreates each fragment
        // from the current array.
        return POSITION_NONE;
    }

    @Override
    public int getIndicatorIcon(int position) {
        return R.drawable.welcome_icon_indicator;
    }
}
