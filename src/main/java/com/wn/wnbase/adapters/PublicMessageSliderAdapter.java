/*
 * Shows each public message as a MessageSlideFragment page, with one shared indicator icon for all
 * pages.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.MessageSlideFragment;
import com.wn.wnbase.widgets.pagerindicator.IndicatorAdapter;

import java.util.ArrayList;

import com.wn.merchant.R;
import merchant.messagelist.PublicMessage;

public class PublicMessageSliderAdapter extends FragmentStatePagerAdapter
        implements IndicatorAdapter {

    ArrayList<PublicMessage> messages;

    @Override
    public Fragment getItem(int i) {
        PublicMessage message = messages.get(i);
        return MessageSlideFragment.newInstance(message);
    }

    @Override
    public int getIndicatorIcon(int position) {
        return R.drawable.welcome_icon_indicator;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE for every page makes the pager drop and recreate all pages when notified,
        // so a changed message list is fully redrawn.
        return POSITION_NONE;
    }

    protected PublicMessageSliderAdapter() {
        super(null);
    }
}
