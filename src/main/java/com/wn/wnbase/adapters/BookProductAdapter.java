/*
 * Pages through booking products, creating a BookProductFragment for each position on demand and
 * giving every page the same indicator icon. As a state pager adapter, it may destroy off-screen
 * fragments and later rebuild them through getItem.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.BookProductFragment;
import com.wn.wnbase.widgets.pagerindicator.IndicatorAdapter;

import java.util.ArrayList;

import com.wn.merchant.R;
import merchant.booking.BookingProductItem;

public class BookProductAdapter extends FragmentStatePagerAdapter
        implements IndicatorAdapter {

    ArrayList<BookingProductItem> products;

    public BookProductAdapter(FragmentManager fm, ArrayList<BookingProductItem> products) {
        super(fm);
        this.products = products;
    }

    @Override
    public Fragment getItem(int position) {
        return BookProductFragment.newInstance(products.get(position));
    }

    @Override
    public int getIndicatorIcon(int position) {
        return R.drawable.welcome_icon_indicator;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so edits to
        // the product list reach the screen.
        return POSITION_NONE;
    }

}
