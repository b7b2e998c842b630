/*
 * Shows helper lists as swipeable tabs, and the set of tabs depends on the shared
 * AppState.isAssignWorkNow flag. onCreate connects a ViewPager to HelperListPagerAdapter and a
 * PagerSlidingTabStrip, then picks the title and hides the tabs in assign mode. The adapter reads
 * the flag on every call, so its count, titles and fragments always agree. Assign mode has one
 * MyHelpersFragment page; otherwise there are two pages, answers first and then new publications.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.wn.wnbase.fragments.MyHelperAnswersFragment;
import com.wn.wnbase.fragments.MyHelpersFragment;
import com.wn.wnbase.fragments.NewPublishHelperFragment;

import com.wn.merchant.R;
import merchant.session.AppState;

public class HelperListActivity extends BaseActivity {

    private HelperListPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBarForBack(true);
        setContentView(R.layout.helper_list_tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.helper_list_pager);
        pagerAdapter = new HelperListPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        tabs.setShouldExpand(true); // 设置Tab是自动填充满屏幕的
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.smaller_text_size)); // 设置Tab标题文字的大小
        // Must come after pager.setAdapter, because the strip builds its tabs from the adapter's
        // count and page titles.
        tabs.setViewPager(pager); // 设置对应的ViewPager
        tabs.setBackgroundColor(getResources().getColor(R.color.tab_background_color));
        tabs.setTextColor(0xffffffff);
        tabs.setIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        pager.setCurrentItem(0);

        if (AppState.getInstance().isAssignWorkNow) {
            this.setTitle(this.getString(R.string.assign_work));
            // Assign mode has a single page, so the strip is hidden and the title alone names the
            // screen.
            tabs.setVisibility(View.GONE);
        } else {
            this.setTitle(this.getString(R.string.acquire_work));
        }
    }

    public class HelperListPagerAdapter extends FragmentStatePagerAdapter {

        public HelperListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Assign mode gives 1 page and the other mode gives 2. getPageTitle and getItem branch
            // on the same flag, so the positions they receive match the pages that exist.
            return AppState.getInstance().isAssignWorkNow ? 1 : 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so after the mode flag
            // changes, fragments built for the other mode are not reused.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // In assign mode every position gets the same title, and with a count of 1 only
            // position 0 is asked for. In the other mode, any position other than 0 or 1 gets the
            // empty string.
            if (AppState.getInstance().isAssignWorkNow) {
                title = HelperListActivity.this.getString(R.string.my_helpers);
            } else {
                switch (position) {
                    case 0:
                        title = HelperListActivity.this.getString(R.string.my_helper_answers);
                        break;
                    case 1:
                        title = HelperListActivity.this.getString(R.string.new_publish_helpers);
                        break;
                }
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            // Builds a new fragment on each call, by class name and with no arguments. A position
            // outside the handled cases returns null.
            if (AppState.getInstance().isAssignWorkNow) {
                result = Fragment.instantiate(HelperListActivity.this, MyHelpersFragment.class.getName());
            } else {
                switch (position) {
                    case 0:
                        result = Fragment.instantiate(HelperListActivity.this, MyHelperAnswersFragment.class.getName());
                        break;
                    case 1:
                        result = Fragment.instantiate(HelperListActivity.this, NewPublishHelperFragment.class.getName());
                        break;
                }
            }
            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
