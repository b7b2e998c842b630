/*
 * Shows three coupon pages, for order types 0, 1 and 2, in a ViewPager with a bottom tab row whose
 * indicators follow the selected page. Tab clicks and page swipes both end in updateIndicator,
 * which also records currentPage for refreshTab. Other screens can ask for a refresh through the
 * static pendingTab and pendingRefresh pair, which onResume consumes once. The pages themselves
 * can call refreshTab directly through the listener interface. The fragments list is filled before
 * the adapter is set, because the adapter reads that list for both its count and its items.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.wn.wnbase.fragments.MyCardCouponFragment;

import java.util.ArrayList;
import java.util.List;

import com.wn.merchant.R;

public class MyCardCouponActivity extends BaseActivity implements
        MyCardCouponFragment.CardCouponListener {
	/**
	 * Static, so it is shared by every instance and can be set from outside this class. The value
	 * -1 means there is no tab to switch to, and onResume puts it back to -1 after use.
	 */
	public static int pendingTab = -1;
	public static boolean pendingRefresh = false;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;

	private FrameLayout notUsedTab;
	private FrameLayout hasBeenUsedTab;
	private FrameLayout expiredTab;

	private View notUsedIndicator;
	private View hasBeenUsedIndicator;
	private View expiredIndicator;

	private int currentPage;

	private List<MyCardCouponFragment> fragments = new ArrayList<MyCardCouponFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupActionBar();
		setContentView(R.layout.activity_my_card_coupon);
		viewPager = (ViewPager) this.findViewById(R.id.id_viewpager);

		initViews();
		// The three pages are built on every launch; on a restore, pages the fragment manager
		// kept are used in place of the new ones.
		addFragments();
		// FragmentPagerAdapter tags each page it adds as android:switcher:<pager id>:<position>
		// and reuses those fragments on a restore instead of calling getItem. The list is patched
		// so that refreshTab clears data on the fragments actually on screen rather than on
		// unattached copies.
		if (savedInstanceState != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment restored = getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + viewPager.getId() + ":" + i);
				if (restored instanceof MyCardCouponFragment) {
					fragments.set(i, (MyCardCouponFragment) restored);
				}
			}
		}
		this.setTitle(R.string.my_card_coupon);

		pagerAdapter = new FragmentPagerAdapter(
				this.getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int index) {
				updateIndicator(index);
			}
		});

	}

	/**
	 * Hides all three indicators, then shows the one for index. An index outside 0 to 2 leaves all
	 * three hidden but is still stored as currentPage.
	 */
	protected void updateIndicator(int index) {
		notUsedIndicator.setVisibility(View.INVISIBLE);
		hasBeenUsedIndicator.setVisibility(View.INVISIBLE);
		expiredIndicator.setVisibility(View.INVISIBLE);
		switch (index) {
		case 0:
			notUsedIndicator.setVisibility(View.VISIBLE);
			break;
		case 1:
			hasBeenUsedIndicator.setVisibility(View.VISIBLE);
			break;
		case 2:
			expiredIndicator.setVisibility(View.VISIBLE);
			break;
		}
		this.currentPage = index;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before refreshing, so a second resume does nothing. If pendingTab is
		// still -1, refreshTab clears nothing and stays on the current page.
		if (MyCardCouponActivity.pendingRefresh) {
			MyCardCouponActivity.pendingRefresh = false;
			this.refreshTab(MyCardCouponActivity.pendingTab);
			MyCardCouponActivity.pendingTab = -1;
		}
	}

	@Override
	public void refreshTab(int tab) {
		if (fragments != null) {
			// Tab 1 clears pages 0 and 1, and tab 2 clears pages 2 and 1. Tab 0 or any other value
			// clears nothing. For example, refreshTab(2) while on page 0 clears the expired and
			// used pages, then moves to page 2.
			switch (tab) {
			case 1:
				fragments.get(0).clearCardDates();
				fragments.get(1).clearCardDates();
				break;
			case 2:
				fragments.get(2).clearCardDates();
				fragments.get(1).clearCardDates();
				break;
			}
			if (tab != -1 && tab != this.currentPage) {
				this.selectTab(tab);
			}
		}
	}

	/**
	 * The direct indicator update keeps the indicators and currentPage in step even when
	 * setCurrentItem does not report a page change.
	 */
	public void selectTab(int tab) {
		viewPager.setCurrentItem(tab, true);
		updateIndicator(tab);
	}

	private void initViews() {
		notUsedTab = (FrameLayout) this.findViewById(R.id.tab_bottom_notused);
		hasBeenUsedTab = (FrameLayout) this
				.findViewById(R.id.tab_bottom_hasbeenused);
		expiredTab = (FrameLayout) this.findViewById(R.id.tab_bottom_expired);
		notUsedIndicator = this.findViewById(R.id.indicator1);
		hasBeenUsedIndicator = this.findViewById(R.id.indicator2);
		expiredIndicator = this.findViewById(R.id.indicator3);

		notUsedTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});
		hasBeenUsedTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});
		expiredTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(2);
			}
		});
		// Starts on page 0, so currentPage and the indicators match the pager's first item before
		// any swipe.
		updateIndicator(0);
	}

	private void addFragments() {
		MyCardCouponFragment notUsedCardCouponFragment = new MyCardCouponFragment();
		this.setFragmentArguments(notUsedCardCouponFragment, 0);
		fragments.add(notUsedCardCouponFragment);

		MyCardCouponFragment hasBeenUsedCardCouponFragment = new MyCardCouponFragment();
		this.setFragmentArguments(hasBeenUsedCardCouponFragment, 1);
		fragments.add(hasBeenUsedCardCouponFragment);

		MyCardCouponFragment expiredCardCouponFragment = new MyCardCouponFragment();
		this.setFragmentArguments(expiredCardCouponFragment, 2);
		fragments.add(expiredCardCouponFragment);
	}
	
	/**
	 * order_type carries the page index 0, 1 or 2, so page position, tab number and order type are
	 * the same value. account_type is the same for every page.
	 */
	private void setFragmentArguments(MyCardCouponFragment fragment, int order_type){
		Bundle bundle = new Bundle();
		bundle.putInt("order_type", order_type);
		bundle.putString("account_type", "type_customer");
		fragment.setArguments(bundle);
	}
}
