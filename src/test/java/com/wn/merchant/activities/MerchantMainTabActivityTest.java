package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;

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
import org.robolectric.RuntimeEnvironment;

import standin.Store;

/** The main tabs of a logged-in merchant with a shop: five tabs, each showing its fragment and title. */
@RunWith(RobolectricTestRunner.class)
public class MerchantMainTabActivityTest extends StandInSupport {

    @Test
    public void showsTheFiveTabsAndSwitchesBetweenThem() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13600000001");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13600000001");
        // XMPPChatManager starts its message service by an implicit Intent, refused from API 21 (reported)
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 19;

        MerchantMainTabActivity main = Robolectric.buildActivity(MerchantMainTabActivity.class).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.main_tab_host);
        assertEquals(5, tabs.getTabWidget().getTabCount());

        String[] tags = {"My Business", "My Request", "zhuanqian", "Messages", "me"};
        Class<?>[] fragments = {EntityInfoFragment.class, PaHuoForTableFragment.class, QiangHuoForTableFragment.class,
                ChatSessionFragment.class, MerchantUserProfileFragment.class};
        String[] titles = {"老王水果店", main.getString(R.string.my_request), "赚钱", main.getString(R.string.message_tab),
                main.getString(R.string.me)};
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTab(i);
            main.getSupportFragmentManager().executePendingTransactions();
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertNotNull(tags[i], shown);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.isVisible());
            assertEquals(titles[i], main.getTitle().toString());
        }
    }
}
