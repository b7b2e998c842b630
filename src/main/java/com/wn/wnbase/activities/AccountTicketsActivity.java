/*
 * Shows a customer's tickets on three swipeable pages, each an AccountTicketsRecordFragment whose
 * query_type argument (0, 1 or 2) selects which tickets it lists. Three tab views and three
 * indicator bars sit above a ViewPager. Tab clicks and page swipes both go through setIndicator,
 * which shows exactly one indicator and records currentIndex. The starting page comes from the
 * intent extra default_index, which defaults to 0.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.wn.wnbase.fragments.AccountTicketsRecordFragment;

import java.util.ArrayList;
import java.util.List;

import com.wn.merchant.R;

public class AccountTicketsActivity extends BaseActivity {

    private FragmentPagerAdapter pagerAdapter;
    private List<Fragment> fragments =  new ArrayList<Fragment>();
    private ViewPager viewPager;
    private View indicatorNoUse;
    private View indicatorUsed;
    private View indicatorExpired;
    private LinearLayout vouchersNoUseTab;
    private LinearLayout vouchersUsedTab;
    private LinearLayout vouchersExpiredTab;
    private int currentIndex;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupActionBar();
        setContentView(R.layout.activity_account_customer_tickets);
        setTitle(R.string.common_tickets);
        // Read before initViews, because initViews calls setIndicator(currentIndex) to show the
        // starting tab's indicator.
        currentIndex = getIntent().getIntExtra("default_index", 0);
        initViews();
        // Fragments are created on every start; the adapter reuses restored ones where present.
        initFragments();
        // getItem hands back the pre-built fragment at that position, so page position equals
        // query type; the count is the three fragments added in initFragments.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // false jumps straight to the requested tab without a slide animation.
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the indicator in step when the user swipes rather than taps a tab.
                setIndicator(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initViews() {
        indicatorNoUse = findViewById(R.id.indicator1);
        indicatorUsed = findViewById(R.id.indicator2);
        indicatorExpired = findViewById(R.id.indicator3);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        vouchersNoUseTab = (LinearLayout) findViewById(R.id.vouchers_no_use);
        vouchersNoUseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap also sets the indicator directly; the later onPageSelected call repeats it
                // with the same index, which changes nothing.
                viewPager.setCurrentItem(0, true);
                setIndicator(0);
            }
        });
        vouchersUsedTab = (LinearLayout) findViewById(R.id.vouchers_used);
        vouchersUsedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1, true);
                setIndicator(1);
            }
        });
        vouchersExpiredTab = (LinearLayout) findViewById(R.id.vouchers_expired);
        vouchersExpiredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2, true);
                setIndicator(2);
            }
        });
        setIndicator(currentIndex);
        viewPager.setCurrentItem(0, true);
    }

    /**
     * All three bars are hidden before one is shown; an index outside 0 to 2 leaves all hidden but
     * is still stored in currentIndex.
     */
    private void setIndicator(int index) {
        indicatorNoUse.setVisibility(View.INVISIBLE);
        indicatorUsed.setVisibility(View.INVISIBLE);
        indicatorExpired.setVisibility(View.INVISIBLE);
        switch (index) {
            case 0: indicatorNoUse.setVisibility(View.VISIBLE); break;
            case 1: indicatorUsed.setVisibility(View.VISIBLE); break;
            case 2: indicatorExpired.setVisibility(View.VISIBLE); break;
        }
        currentIndex = index;
    }

    /**
     * The add order fixes the page order: position 0 gets query type 0, position 1 type 1 and
     * position 2 type 2.
     */
    private void initFragments() {
        AccountTicketsRecordFragment fragment = new AccountTicketsRecordFragment();
        setFragmentQueryType(fragment, 0);
        fragments.add(fragment);

        fragment = new AccountTicketsRecordFragment();
        setFragmentQueryType(fragment, 1);
        fragments.add(fragment);

        fragment = new AccountTicketsRecordFragment();
        setFragmentQueryType(fragment, 2);
        fragments.add(fragment);
    }

    /**
     * The fragment reads its type from the "query_type" key of these arguments.
     */
    private void setFragmentQueryType(AccountTicketsRecordFragment fragment, int queryType) {
        Bundle args = new Bundle();
        args.putInt("query_type", queryType);
        fragment.setArguments(args);
    }
}
