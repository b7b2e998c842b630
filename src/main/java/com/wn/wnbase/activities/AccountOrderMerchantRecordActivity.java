/*
 * Shows a merchant's orders in four swipeable pages, one fragment per order type, with bottom tabs
 * and indicator bars kept in step with the pager. Tab taps scroll the pager, and page changes move
 * the indicator and record currentTab. Other screens ask for a reload by setting the static
 * needsRefresh and pendingTab fields; onResume consumes them once and calls onTabSwitch, the
 * TabSwitchListener entry point, which refreshes the affected pages and jumps to the requested
 * page.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.AccountOrderRecordFragment;

import java.util.ArrayList;
import java.util.List;

import com.wn.merchant.R;

public class AccountOrderMerchantRecordActivity extends BaseActivity implements
		AccountOrderRecordFragment.TabSwitchListener {

	/**
	 * Static, so it is shared across instances and can be set by another screen, such as the order
	 * detail screen, while this one is paused.
	 */
	public static boolean needsRefresh = false;
	/**
	 * The page to jump to when needsRefresh is consumed; -1 means no jump, and onResume resets it
	 * to -1 after use.
	 */
	public static int pendingTab = -1;

	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;

	private LinearLayout waitPayTab;
	private LinearLayout payedTab;
	private LinearLayout finishedTab;
	private LinearLayout completedTab;

	private TextView finishedContentView;

	private View indicator1View;
	private View indicator2View;
	private View indicator3View;
	private View indicator4View;

	/**
	 * Last value passed to selectTab; onTabSwitch compares against it to skip scrolling to the
	 * page already shown.
	 */
	private int currentTab;

	/**
	 * Kept in page order; the adapter reads its size and items directly, so all four fragments are
	 * added before setAdapter runs.
	 */
	private List<AccountOrderRecordFragment> fragments = new ArrayList<AccountOrderRecordFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_account_merchant_order_history);
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		initTabs();
		// Fragments are created on a fresh start and recovered from the fragment manager after a
		// restore. Page index 0 to 3 holds order_type 1 to 4.
		if (savedInstanceState == null) {
			addFragments();
		} else {
			for (int i = 0; i < 4; i++) {
				fragments.add(restoreFragment(i));
			}
		}
		setTitle(R.string.common_order);
		// getItem hands back the stored instances rather than creating new ones, so the fragments
		// list decides what each page shows.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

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
		// Swipes reach selectTab here, so the indicators follow the pager as well as tab taps.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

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
	 * Hides all four indicators and shows the one for tab; a value outside 0 to 3 leaves none
	 * visible but is still stored in currentTab.
	 */
	protected void selectTab(int tab) {
		indicator1View.setVisibility(View.INVISIBLE);
		indicator2View.setVisibility(View.INVISIBLE);
		indicator3View.setVisibility(View.INVISIBLE);
		indicator4View.setVisibility(View.INVISIBLE);
		switch (tab) {
		case 0:
			indicator1View.setVisibility(View.VISIBLE);
			break;
		case 1:
			indicator2View.setVisibility(View.VISIBLE);
			break;
		case 2:
			indicator3View.setVisibility(View.VISIBLE);
			break;
		case 3:
			indicator4View.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		currentTab = tab;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag before acting means one request triggers exactly one refresh.
		if (needsRefresh) {
			needsRefresh = false;
			onTabSwitch(pendingTab);
			pendingTab = -1;
		}
	}

	@Override
	public void onTabSwitch(int type) {
		if(fragments == null){
			return;
		}
		// 1 refreshes pages 0 and 1, 2 refreshes pages 1 and 2, 3 refreshes pages 2 and 3, and
		// other values refresh nothing.
		switch (type) {
		case 1:
			fragments.get(0).refresh();
			fragments.get(1).refresh();
			break;
		case 2:
			fragments.get(2).refresh();
			fragments.get(1).refresh();
			break;
		case 3:
			fragments.get(2).refresh();
			fragments.get(3).refresh();
			break;
		default:
			break;
		}
		// The same number then serves as a page index; for example pendingTab 3 from a successful
		// receipt refreshes pages 2 and 3 and scrolls to page 3, which holds order_type 4.
		if (type != -1 && type != currentTab) {
			scrollToTab(type);
		}
	}

	/**
	 * selectTab also runs directly, so the indicator and currentTab update even when the pager is
	 * already on that page.
	 */
	public void scrollToTab(int tab) {
		viewPager.setCurrentItem(tab, true);
		selectTab(tab);
	}

	/**
	 * 底部切换
	 */
	private void initTabs() {

		waitPayTab = (LinearLayout) findViewById(R.id.id_tab_bottom_waitpay);
		payedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_payed);
		finishedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_finished);
		completedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_completed);

		finishedContentView = (TextView) findViewById(R.id.tab_botton_finished_content);
		// Entities whose category number is above 200 relabel the third tab as "已服务".
		if (WNBaseApplication.getShareDataStore().getEntity()
				.getEntity_category() > 200) {
			finishedContentView.setText("已服务");
		}

		indicator1View = findViewById(R.id.indicator1);
		indicator2View = findViewById(R.id.indicator2);
		indicator3View = findViewById(R.id.indicator3);
		indicator4View = findViewById(R.id.indicator4);

		waitPayTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToTab(0);

			}
		});
		payedTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToTab(1);

			}
		});
		finishedTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToTab(2);

			}
		});
		completedTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToTab(3);

			}
		});

		// Starts on the first tab, matching the pager's first page.
		selectTab(0);
	}

	/**
	 * 添加4个 Fragment，通过 FragmentPagerAdapter 关联
	 */
	private void addFragments() {
		// Each fragment gets its order type through its arguments, and the order of adding fixes
		// the page order.
		AccountOrderRecordFragment fragment = new AccountOrderRecordFragment();
		setFragmentType(fragment, 1);
		fragments.add(fragment);

		fragment = new AccountOrderRecordFragment();
		setFragmentType(fragment, 2);
		fragments.add(fragment);

		fragment = new AccountOrderRecordFragment();
		setFragmentType(fragment, 3);
		fragments.add(fragment);

		fragment = new AccountOrderRecordFragment();
		setFragmentType(fragment, 4);
		fragments.add(fragment);
	}

	private AccountOrderRecordFragment restoreFragment(int position) {
		// The tag has the form FragmentPagerAdapter gives the fragments it adds, built from the
		// pager id and position, so page fragments kept by the fragment manager are found again
		// after a restore.
		Fragment restored = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + viewPager.getId() + ":" + position);
		if (restored instanceof AccountOrderRecordFragment) {
			return (AccountOrderRecordFragment) restored;
		}
		// When none was kept for this position, a fresh fragment with order_type position + 1
		// takes its place.
		AccountOrderRecordFragment fragment = new AccountOrderRecordFragment();
		setFragmentType(fragment, position + 1);
		return fragment;
	}

	/**
	 * Sets the arguments order_type, 1 to 4, and account_type, fixed to "type_merchant".
	 */
	private void setFragmentType(AccountOrderRecordFragment fragment,
			int orderType) {
		Bundle msg = new Bundle();
		msg.putInt("order_type", orderType);
		msg.putString("account_type", "type_merchant");
		fragment.setArguments(msg);
	}
}
