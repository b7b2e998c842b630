package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.fragments.MerchantUserProfileFragment;
import com.wn.wnbase.activities.paihuo.QiangHuoForTableFragment;
import com.wn.wnbase.fragments.ChatSessionFragment;
import com.wn.wnbase.fragments.EntityInfoFragment;
import com.wn.wnbase.fragments.pahuo.PaHuoForTableFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Store;

/** The main tabs of a logged-in merchant with a shop: five tabs, each showing its fragment and title. */
@RunWith(RobolectricTestRunner.class)
public class MerchantMainTabActivityTest extends StandInSupport {

    /** A merchant with a shop, logged in as the app does, on the main tabs the log-in opens. */
    public static MerchantMainTabActivity openMainTabs(String phone) throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, phone);
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        // The log-in must finish before the activity is built, since the first tab's title is the
        // shop name that comes with the log-in.
        ShopSetupLogIn.logIn(phone);
        return Robolectric.buildActivity(MerchantMainTabActivity.class).setup().get();
    }

    @Test
    public void showsTheFiveTabsAndSwitchesBetweenThem() throws Exception {
        MerchantMainTabActivity main = openMainTabs("13600000001");

        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.main_tab_host);
        // Tags, fragment classes and titles are parallel arrays indexed by tab position; for
        // example, index 2 pairs "zhuanqian" with QiangHuoForTableFragment and the title "赚钱".
        String[] tags = {"My Business", "My Request", "zhuanqian", "Messages", "me"};
        Class<?>[] fragments = {EntityInfoFragment.class, PaHuoForTableFragment.class, QiangHuoForTableFragment.class,
                ChatSessionFragment.class, MerchantUserProfileFragment.class};
        String[] titles = {"老王水果店", main.getString(R.string.my_request), "赚钱", main.getString(R.string.message_tab),
                main.getString(R.string.me)};
        // Going from the last tab back to the first makes every setCurrentTab a real switch,
        // including the final return to tab 0, which a TabHost shows first.
        for (int i = tags.length - 1; i >= 0; i--) {
            assertNotNull(tags[i], shadowOf(tabs).getSpecByTag(tags[i]));
            tabs.setCurrentTab(i);
            // Applies the fragment transaction the tab switch committed, so findFragmentByTag
            // finds the newly shown fragment.
            main.getSupportFragmentManager().executePendingTransactions();
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(tags[i], shown.isVisible());
            // The title is checked after every switch, so each tab must set its own; the first tab
            // shows the shop name.
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theMeTabScrollsToItsLastRowOnASmallScreen() throws Exception {
        // The qualifiers make the screen 320 by 320 dp, too short for the profile rows to fit
        // without scrolling.
        MerchantMainTabActivity main = openMainTabs("13600000002");
        ((FragmentTabHost) main.findViewById(R.id.main_tab_host)).setCurrentTabByTag("me");
        shadowOf(Looper.getMainLooper()).idle();

        View last = main.findViewById(R.id.msg_notification);
        // msg_notification is the row checked as the last one; passing true for immediate asks the
        // scrolling parent to jump there without animation.
        last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect seen = new Rect();
        assertTrue(last.getHeight() > 0 && last.getGlobalVisibleRect(seen));
        // Equal heights mean the row stands fully visible and is not cut by the screen edge.
        assertEquals(last.getHeight(), seen.height());
    }
}
