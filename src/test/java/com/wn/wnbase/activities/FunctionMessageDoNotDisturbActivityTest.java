/*
 * Tests the do-not-disturb choice: the tapped option's check mark shows, AppState's account info
 * gets the mode at once, and the choice reaches the service later. The second test leaves the
 * screen right after a tap and still expects the value at the service, so the delayed save must
 * still go out after the screen is destroyed. What was saved is read from
 * NotificationEndpoints.adviseStatus, which is keyed by account.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import merchant.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.NotificationEndpoints;
import standin.Store;

/** Do-not-disturb (from the new-message settings): the chosen mode is marked and saved through the service. */
@RunWith(RobolectricTestRunner.class)
public class FunctionMessageDoNotDisturbActivityTest extends StandInSupport {

    @Test
    public void theNighttimeModeIsMarkedSavedAndKeptInTheAccount() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13800000145");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000145");
        FunctionMessageDoNotDisturbActivity screen = Robolectric.buildActivity(FunctionMessageDoNotDisturbActivity.class).setup().get();
        // When the screen opens, the close option is the one that is checked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.close_check).getVisibility());

        // The open option is tapped before the nighttime one, so the checks below show that the
        // later tap replaces the earlier one.
        screen.findViewById(R.id.do_not_disturb_open_label).performClick();
        TextView nighttime = (TextView) screen.findViewById(R.id.do_not_disturb_nighttime_open_label);
        assertEquals("只在夜间开启", nighttime.getText().toString());
        nighttime.performClick();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.nighttime_open_check).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.open_check).getVisibility());
        // AppState holds the new flag, 2, right after the tap, before anything has reached the
        // service.
        assertEquals(2, AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag());
        // Half a second after the last tap the service gets the last choice.
        waitFor(() -> NotificationEndpoints.adviseStatus.containsKey(account));
        // The service receives the flag as the string "2", the same value AppState holds.
        assertEquals("2", NotificationEndpoints.adviseStatus.get(account).get("donotdisturb"));
    }

    @Test
    public void aModeChosenJustBeforeLeavingIsStillSaved() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13800000149");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000149");
        ActivityController<FunctionMessageDoNotDisturbActivity> screen = Robolectric.buildActivity(FunctionMessageDoNotDisturbActivity.class).setup();

        screen.get().findViewById(R.id.do_not_disturb_open_label).performClick();
        // Pause, stop and destroy run straight after the tap, before the delayed save would have
        // fired.
        screen.pause().stop().destroy();

        waitFor(() -> NotificationEndpoints.adviseStatus.containsKey(account));
        // The open mode reaches the service as "1".
        assertEquals("1", NotificationEndpoints.adviseStatus.get(account).get("donotdisturb"));
    }
}
