/*
 * Shows orders in a ViewPager of list fragments, one per order type, under a row of tab labels
 * with a colored cursor beneath them. Normally five pages exist; in test mode the fifth fragment
 * is not created and its tab is hidden, leaving four. Tab taps and swipes both move the pager, and
 * onPageSelected then slides the cursor and recolors the tabs. The fragments list is filled before
 * the pager is set up and kept pointing at the instances the pager uses, so onOrderAction can
 * switch to a page and reload its orders.
 */
package com.wn.wnbase.activities.order;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.order.AccountOrderHistoryFragment;
import com.wn.merchant.R;

import java.util.ArrayList;
import java.util.List;

public class AccountOrderHistoryActivity extends BaseActivity implements View.OnClickListener, AccountOrderHistoryFragment.OrderActionListener {

    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    private TextView fourthTab;
    private TextView fifthTab;

    private LinearLayout cursorRail;
    private ImageView cursor;

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;

    /**
     * The index is the page position. instantiateItem swaps in the instance the FragmentManager
     * actually attaches.
     */
    private List<AccountOrderHistoryFragment> fragments = new ArrayList<AccountOrderHistoryFragment>();
    /**
     * The gap between a tab slot's edge and the cursor, which centres the cursor inside each slot.
     */
    private int cursorOffset;
    private int tabWidth;

    private static final int SELECTED_COLOR = Color.parseColor("#55ACEE");
    private static final int UNSELECTED_COLOR = Color.parseColor("#4E4E4E");

    private int currentPage = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_order_history);

        setupActionBar();
        setTitle("我的订单");

        // The page to open first, read from the "jumpTo" extra with 0 as the default. It must be a
        // valid index into fragments.
        currentPage = getIntent().getIntExtra("jumpTo", 0);

        // Order matters: views must be bound and the fragments list filled before the pager
        // adapter reads its count.
        bindViews();
        createFragments();
        setupTabsAndPager();

    }
    private void bindViews() {
        firstTab = (TextView) findViewById(R.id.order_type_1);
        firstTab.setOnClickListener(this);
        secondTab = (TextView) findViewById(R.id.order_type_2);
        secondTab.setOnClickListener(this);
        // Fields follow page position, not the id suffix: thirdTab is order_type_5 and sits over
        // page 2.
        thirdTab = (TextView) findViewById(R.id.order_type_5);
        thirdTab.setOnClickListener(this);
        fourthTab = (TextView) findViewById(R.id.order_type_3);
        fourthTab.setOnClickListener(this);
        fifthTab = (TextView) findViewById(R.id.order_type_4);
        fifthTab.setOnClickListener(this);
        cursorRail = (LinearLayout) findViewById(R.id.cursor_rail);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }


    private void setupTabsAndPager() {
        Paint paint = new Paint();
        paint.setTextSize(firstTab.getTextSize());

        float textWidth = paint.measureText(firstTab.getText().toString());

        // The cursor width is the first tab's text width plus 40 px, and that width is used for
        // every tab.
        tabWidth = (int) textWidth + 40;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (WNBaseApplication.getInstance().isTestMode()) {
            thirdTab.setText("待收货");
            fourthTab.setText("已完成");
            fifthTab.setVisibility(View.GONE);
            // The screen is split into four slots, and halving the leftover space centres the
            // cursor. For example, a width of 1080 and tabWidth 120 give a slot of 270 and an
            // offset of 75.
            cursorOffset = ((dm.widthPixels / 4) - tabWidth) / 2;
        }
        else {
            thirdTab.setText("已发货");
            fourthTab.setText("已收货");
            fifthTab.setVisibility(View.VISIBLE);
            // For example, 1080 / 5 gives 216 per slot; with tabWidth 120 the offset is (216 -
            // 120) / 2 = 48.
            cursorOffset = ((dm.widthPixels / 5) - tabWidth) / 2;
        }


        cursor = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(cursorOffset, 0, 0, 0);
        cursor.setLayoutParams(params);
        cursor.setBackgroundColor(SELECTED_COLOR);
        cursorRail.addView(cursor);

        // Only page 0 is highlighted here. Another start page gets its color and cursor position
        // when setCurrentItem below moves the pager and onPageSelected runs.
        firstTab.setTextColor(SELECTED_COLOR);


        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }


            @Override
            public int getCount() {
                return fragments.size();
            }


            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation, FragmentPagerAdapter reuses the fragments it finds in the
                // FragmentManager instead of calling getItem. Storing the returned instance keeps
                // the list in step with the pages on screen.
                Object item = super.instantiateItem(container, position);
                fragments.set(position, (AccountOrderHistoryFragment) item);
                return item;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            @Override
            public void onPageSelected(int position) {

                currentPage = position;

                int currentLeftMargin = ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin;
                // Slot width is tabWidth + 2 * cursorOffset, so page p starts at cursorOffset +
                // slotWidth * p. With offset 48 and tabWidth 120, page 2 starts at 48 + 216 * 2 =
                // 480.
                int newLeftMargin = cursorOffset + (tabWidth + cursorOffset * 2) * position;

                // Animates the left margin over 300 ms on a decelerating curve, starting from the
                // cursor's current margin rather than from a slot edge.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(currentLeftMargin, newLeftMargin);

                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int value = (Integer) animator.getAnimatedValue();
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
                        layoutParams.leftMargin = value;
                        cursor.setLayoutParams(layoutParams);
                    }
                });
                widthAnimator.setDuration(300);
                widthAnimator.setInterpolator(new DecelerateInterpolator());
                widthAnimator.setTarget(cursor);
                widthAnimator.start();

                // All five tabs are reset before one is highlighted, so only the tab for the
                // selected page shows the selected color. In test mode the position never reaches
                // 4, because there are only four pages.
                firstTab.setTextColor(UNSELECTED_COLOR);
                secondTab.setTextColor(UNSELECTED_COLOR);
                thirdTab.setTextColor(UNSELECTED_COLOR);
                fourthTab.setTextColor(UNSELECTED_COLOR);
                fifthTab.setTextColor(UNSELECTED_COLOR);

                switch (position) {
                    case 0:
                        firstTab.setTextColor(SELECTED_COLOR);
                        break;

                    case 1:
                        secondTab.setTextColor(SELECTED_COLOR);
                        break;

                    case 2:
                        thirdTab.setTextColor(SELECTED_COLOR);
                        break;

                    case 3:
                        fourthTab.setTextColor(SELECTED_COLOR);
                        break;

                    case 4:
                        fifthTab.setTextColor(SELECTED_COLOR);
                        break;

                    default:
                        break;
                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setCurrentItem(currentPage, true);
    }

    private void createFragments() {
        AccountOrderHistoryFragment fragment1 = new AccountOrderHistoryFragment();
        // Order type and page position differ: page 2 holds order type 5, page 3 type 3 and page 4
        // type 4, matching the tab ids.
        setFragmentArguments(fragment1, 1, 0);
        fragments.add(fragment1);

        AccountOrderHistoryFragment fragment2 = new AccountOrderHistoryFragment();
        setFragmentArguments(fragment2, 2, 1);
        fragments.add(fragment2);

        AccountOrderHistoryFragment fragment3 = new AccountOrderHistoryFragment();
        setFragmentArguments(fragment3, 5, 2);
        fragments.add(fragment3);

        AccountOrderHistoryFragment fragment4 = new AccountOrderHistoryFragment();
        setFragmentArguments(fragment4, 3, 3);
        fragments.add(fragment4);

        // The fifth page exists only outside test mode, matching the fifth tab that is hidden in
        // test mode.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            AccountOrderHistoryFragment fragment5 = new AccountOrderHistoryFragment();
            setFragmentArguments(fragment5, 4, 4);
            fragments.add(fragment5);
        }

    }


    private void setFragmentArguments(AccountOrderHistoryFragment fragment, int orderType, int pagePosition) {

        Bundle bundle = new Bundle();
        // These argument keys carry each fragment's order type and its own page index into the
        // fragment.
        bundle.putInt("key_order_type", orderType);
        bundle.putInt("key_page_position", pagePosition);
        fragment.setArguments(bundle);

    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.order_type_1) {
            viewPager.setCurrentItem(0, true);
        }
        else if (v.getId() == R.id.order_type_2) {
            viewPager.setCurrentItem(1, true);
        }
        else if (v.getId() == R.id.order_type_5) {
            viewPager.setCurrentItem(2, true);
        }
        else if (v.getId() == R.id.order_type_3) {
            viewPager.setCurrentItem(3, true);
        }
        else if (v.getId() == R.id.order_type_4) {
            // In test mode this tab is hidden, so taps never reach this branch.
            viewPager.setCurrentItem(4, true);
        }

    }


    @Override
    public void onOrderAction(int targetPageNum) {
        // targetPageNum must be a valid page index, or fragments.get fails.
        AccountOrderHistoryFragment fragment = fragments.get(targetPageNum);
        // A page the pager has not made yet loads its orders itself when it is made.
        boolean made = fragment != null && (fragment.isAdded() || fragment.isDetached());
        // The pager is moved first, and then a page that already exists is reloaded in place.
        viewPager.setCurrentItem(targetPageNum, true);
        if (made) {
            fragment.reloadOrders();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
