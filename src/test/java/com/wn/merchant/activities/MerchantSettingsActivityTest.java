package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import merchant.session.AppState;
import merchant.storage.AccountAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The merchant's settings ('Me' tab > settings): update row and log-out. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSettingsActivityTest extends StandInSupport {

    @Test
    public void loggingOutClearsTheSessionAndGoesToTheLandingScreen() throws Exception {
        ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13800000143"), "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000143");
        // The id is read before log-out so the stored account can be compared with it afterwards.
        String accountId = AppState.getInstance().getAccountInfo().getAccountId();

        MerchantSettingsActivity settings = Robolectric.buildActivity(MerchantSettingsActivity.class).setup().get();
        // Only the prefix is checked; whatever follows the opening parenthesis is left open.
        assertTrue(((TextView) settings.findViewById(R.id.upgrade_info)).getText().toString().startsWith("检查更新("));
        // Not a test build: the test-version row stays hidden, and its number with it.
        assertEquals(View.GONE, settings.findViewById(R.id.test_version).getVisibility());
        assertFalse(settings.findViewById(R.id.test_version_info).isShown());
        // The update row shows its word.
        View update = settings.findViewById(R.id.update_version);
        // The root is measured and laid out at 480 by 800 pixels so the rows get real heights
        // before they are checked.
        update.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        update.getRootView().layout(0, 0, 480, 800);
        assertTrue(update.getHeight() > 0);
        assertTrue(update.isShown());
        // The label sits directly inside the update row, so showing the row shows the label.
        assertEquals(update, settings.findViewById(R.id.upgrade_info).getParent());
        TextView about = (TextView) settings.findViewById(R.id.about_us_info);
        assertEquals("关于我们", about.getText().toString());
        assertTrue(about.getHeight() > 0);

        settings.findViewById(R.id.button_logout).performClick();

        assertFalse(AppState.getInstance().hasLogined());
        // Log-out keeps the stored account as the current one, with the same id, but drops its
        // token.
        assertEquals(accountId, AccountAdapter.getInstance().getCurrentAccount().getAccountId());
        assertNull(AccountAdapter.getInstance().getCurrentAccount().getToken());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MerchantLandingActivity.class.getName(), next.getComponent().getClassName());
        // The landing screen is started with FLAG_ACTIVITY_CLEAR_TASK, and the settings screen
        // also finishes itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
