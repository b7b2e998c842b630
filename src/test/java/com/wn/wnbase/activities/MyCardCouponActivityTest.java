/*
 * Builds MyCardCouponActivity with no intent. It checks that the ViewPager holds three pages and
 * that clicking the expired tab moves the pager to the last page.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My card coupons (nothing in the app starts it): three tab pages, switched by the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MyCardCouponActivityTest {

    @Test
    public void opensWithThreePagesAndSwitchesByTab() {
        MyCardCouponActivity cards = Robolectric.buildActivity(MyCardCouponActivity.class).setup().get();
        ViewPager pager = (ViewPager) cards.findViewById(R.id.id_viewpager);
        assertEquals(3, pager.getAdapter().getCount());

        // Pager pages count from 0, so the third page is index 2.
        cards.findViewById(R.id.tab_bottom_expired).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
