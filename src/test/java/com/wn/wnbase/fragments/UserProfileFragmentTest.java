/*
 * Marks a new notification before building the merchant's Me tab, so preparing a menu must show
 * the new-notification item and hide the plain one. Selecting that item must start the account
 * notification screen and clear the flag in NotificationStatus. That flag is held by a singleton
 * reached through getInstance.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.fragments.MerchantUserProfileFragment;
import com.wn.merchant.fragments.MerchantUserProfileFragmentTest;
import com.wn.wnbase.activities.AccountNotificationActivity;
import com.wn.wnbase.managers.NotificationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The Me tab's notification icon: the "new" variant while notifications are unread; it opens them. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest extends StandInSupport {

    @Test
    public void theNotificationIconShowsNewNotificationsAndOpensThem() throws Exception {
        MerchantUserProfileFragmentTest.merchantWithAvatar("13600000013", "avatar/shop.jpg");
        // The flag is set before meTab builds the tab, so the menu is prepared with the flag
        // already on.
        NotificationStatus.getInstance().markNewNotification();
        MerchantUserProfileFragment tab = MerchantUserProfileFragmentTest.meTab();

        RoboMenu menu = new RoboMenu(tab.getActivity());
        tab.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_notification_new).isVisible());
        assertFalse(menu.findItem(R.id.action_notification).isVisible());

        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification_new));
        assertEquals(AccountNotificationActivity.class.getName(),
                shadowOf(tab.getActivity()).getNextStartedActivity().getComponent().getClassName());
        // Opening the notifications must reset the shared flag; otherwise the icon would stay in
        // its new variant.
        assertFalse(NotificationStatus.getInstance().hasNewNotification());
    }
}
