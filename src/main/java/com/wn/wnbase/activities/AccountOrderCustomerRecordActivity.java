/*
 * Shows the customer's order records in three swipeable tabs, each an AccountOrderRecordFragment
 * created for order types 1, 2 and 3. The tab bar's clicks and the pager's page changes both go
 * through selectTab, so the indicator matches the visible page. Fragments report changes through
 * onTabSwitch, and other screens can set the static needsRefresh and pendingTab, which onResume
 * passes to onTabSwitch to refresh the affected tabs and maybe jump to one.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.wn.wnbase.fragments.AccountOrderRecordFragment;
import com.wn.merchant.R;

import java.util.ArrayList;
import java.util.List;

public class AccountOrderCustomerRecordActivity extends BaseActivity implements
    AccountOrderRecordFragment.TabSwitchListener {

  /**
   * Static request flags set outside this class; onResume consumes them and resets them, so each
   * request is handled once.
   */
  public static boolean needsRefresh = false;
  /**
   * -1 means no tab to refresh or switch to.
   */
  public static int pendingTab = -1;

  private ViewPager viewPager;
  private FragmentPagerAdapter pagerAdapter;
  private LinearLayout waitPayTab, payedTab, finishedTab;
  private View waitPayIndicator, payedIndicator, finishedIndicator;
  /**
   * Index of the highlighted tab, kept current by selectTab and compared in onTabSwitch to skip
   * needless switches.
   */
  private int currentTab;
  private List<AccountOrderRecordFragment> fragments =
      new ArrayList<AccountOrderRecordFragment>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupActionBar();
    setContentView(R.layout.activity_account_customer_order_history);
    viewPager = (ViewPager) findViewById(R.id.id_viewpager);
    initTabs();

    // Fragments are built on every start; restored ones replace them in instantiateItem. The pager
    // adapter indexes this list.
    addFragments();

    setTitle(R.string.common_order);

    pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

      @Override
      public int getCount() {
        return fragments.size();
      }

      @Override
      public Fragment getItem(int position) {
        return fragments.get(position);
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        AccountOrderRecordFragment fragment =
            (AccountOrderRecordFragment) super.instantiateItem(container, position);
        // Stores the fragment the manager actually uses, restored or new, so that later refresh()
        // calls reach the live instance.
        fragments.set(position, fragment);
        return fragment;
      }
    };

    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        selectTab(position);
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });
  }

  /**
   * Hides all three indicators and then shows the one for the given position. A position outside
   * 0–2 leaves none shown but is still recorded as currentTab.
   */
  protected void selectTab(int position) {
    waitPayIndicator.setVisibility(View.INVISIBLE);
    payedIndicator.setVisibility(View.INVISIBLE);
    finishedIndicator.setVisibility(View.INVISIBLE);

    switch (position) {
      case 0:
        waitPayIndicator.setVisibility(View.VISIBLE);
        break;
      case 1:
        payedIndicator.setVisibility(View.VISIBLE);
        break;
      case 2:
        finishedIndicator.setVisibility(View.VISIBLE);
        break;
    }
    currentTab = position;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (needsRefresh) {
      needsRefresh = false;
      onTabSwitch(pendingTab);
      pendingTab = -1;
    }
  }

  @Override
  public void onTabSwitch(int orderType) {
    if (fragments != null) {
      switch (orderType) {
      case 1: // 待支付
        fragments.get(0).refresh();
        fragments.get(1).refresh();
        break;
      case 2: // 已支付
        fragments.get(2).refresh();
        fragments.get(1).refresh();
        break;
      }

      // 如果跳转到指定标签页
      if (orderType != -1 && orderType != currentTab) {
        switchTab(orderType);
      }
    }
  }

  public void switchTab(int position) {
    viewPager.setCurrentItem(position, true);
    // Called directly as well, because setCurrentItem does not fire onPageSelected when the page
    // is already current.
    selectTab(position);
  }

  private void initTabs() {
    waitPayTab = (LinearLayout) findViewById(R.id.id_tab_bottom_waitpay);
    payedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_payed);
    finishedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_finished);

    waitPayIndicator = findViewById(R.id.indicator1);
    payedIndicator = findViewById(R.id.indicator2);
    finishedIndicator = findViewById(R.id.indicator3);
    waitPayTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switchTab(0);
      }
    });
    payedTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switchTab(1);
      }
    });
    finishedTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switchTab(2);
      }
    });
    // The first tab starts highlighted to match the pager's initial page.
    selectTab(0);
  }

  /**
   * List index i holds the fragment for order type i + 1; onTabSwitch's fixed indexes depend on
   * this order.
   */
  private void addFragments() {
    AccountOrderRecordFragment fragment = new AccountOrderRecordFragment();
    prepareFragment(fragment, 1);
    fragments.add(fragment);
    AccountOrderRecordFragment fragment2 = new AccountOrderRecordFragment();
    prepareFragment(fragment2, 2);
    fragments.add(fragment2);

    AccountOrderRecordFragment fragment3 = new AccountOrderRecordFragment();
    prepareFragment(fragment3, 3);
    fragments.add(fragment3);
  }

  /**
   * Each fragment gets its order type and the customer account type as arguments.
   */
  private void prepareFragment(AccountOrderRecordFragment fragment, int order_type) {
    Bundle args = new Bundle();
    args.putInt("order_type", order_type);
    args.putString("account_type", "type_customer");
    fragment.setArguments(args);
  }
}
