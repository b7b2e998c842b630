/*
 * Shows each latest-news category as a LatestFragment page, built on demand from the list, with
 * one shared indicator icon. Off-screen pages may be destroyed and rebuilt through getItem.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.LatestFragment;
import com.wn.wnbase.widgets.pagerindicator.IndicatorAdapter;

import java.util.ArrayList;

import com.wn.merchant.R;
import merchant.latest.LatestCategory;

public class LatestAdapter extends FragmentStatePagerAdapter
        implements IndicatorAdapter {

    ArrayList<LatestCategory> latestItems;

    public LatestAdapter(FragmentManager fm, ArrayList<LatestCategory> latestItems) {
        super(fm);
        this.latestItems = latestItems;
    }

    @Override
    public Fragment getItem(int i) {
        LatestCategory item = latestItems.get(i);
        return LatestFragment.newInstance(item);
    }

    @Override
    public int getIndicatorIcon(int position) {
        return R.drawable.welcome_icon_indicator;
    }


    @Override
    public int getCount() {
        return latestItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Treating every page as removed lets a changed category list fully replace the pages when
        // the adapter is notified.
        return POSITION_NONE;
    }

}
