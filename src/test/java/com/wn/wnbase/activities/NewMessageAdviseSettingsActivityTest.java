/*
 * Checks that the new-message sound switch saves through the notification endpoint and updates the
 * signed-in account state. Before each test, logIn creates an account and a shop and signs in, so
 * the screen has a session to send with. One test flips the switch and follows the saved value
 * into the endpoint, AppState and a freshly opened screen, then taps the do-not-disturb row. The
 * other test renews the account's token first, so that save is refused.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ToggleButton;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import merchant.session.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.NotificationEndpoints;
import standin.Store;

/** The new-message switches ('Me' tab > notification settings): each change is saved through the service. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageAdviseSettingsActivityTest extends StandInSupport {

    /**
     * Set by logIn and used as the key when reading NotificationEndpoints.adviseStatus.
     */
    private Store.Account account;

    @Before
    public void logIn() throws Exception {
        account = ShopSetupLogIn.account(service, "13800000144");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000144");
    }

    private static ToggleButton sound(NewMessageAdviseSettingsActivity screen) {
        return (ToggleButton) screen.findViewById(R.id.new_message_sound_toggle);
    }

    @Test
    public void switchingTheSoundOnIsSavedAndKeptInTheAccount() throws Exception {
        NewMessageAdviseSettingsActivity screen = Robolectric.buildActivity(NewMessageAdviseSettingsActivity.class).setup().get();
        assertTrue(!sound(screen).isChecked());
        assertEquals("声音提醒：关", sound(screen).getText().toString());

        sound(screen).performClick();

        // The save runs asynchronously, and the endpoint records the account's values once the
        // request arrives. "On" is stored as the string "1".
        waitFor(() -> NotificationEndpoints.adviseStatus.containsKey(account));
        assertEquals("1", NotificationEndpoints.adviseStatus.get(account).get("sound"));
        assertEquals(1, AppState.getInstance().getAccountInfo().getNewMsgSoundFlag());
        // Draining the main looper runs any pending posts, so a toast from the success path would
        // now be visible; the null check shows none was raised.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Opened again, the screen shows the switch as the account now holds it.
        assertTrue(sound(Robolectric.buildActivity(NewMessageAdviseSettingsActivity.class).setup().get()).isChecked());

        // The row shows its word, so it has a height to tap.
        assertTrue(screen.findViewById(R.id.do_not_disturb).getHeight() > 0);
        screen.findViewById(R.id.do_not_disturb).performClick();
        assertEquals(FunctionMessageDoNotDisturbActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedChangeIsShown() throws Exception {
        NewMessageAdviseSettingsActivity screen = Robolectric.buildActivity(NewMessageAdviseSettingsActivity.class).setup().get();
        // The session has ended meanwhile (the account logged in elsewhere).
        service.store.newToken(account);

        // The screen still holds the replaced token, so the service refuses the save and the
        // screen reports it in a toast.
        sound(screen).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("新消息提醒设置失败请先登录", ShadowToast.getTextOfLatestToast());
    }
}
