package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import merchant.account.AccountInfo;
import merchant.session.AppState;
import merchant.storage.AccountAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

/** The app starts from its launcher: the splash opens the landing screen, or logs a stored account in. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSplashActivityTest extends StandInSupport {

    /**
     * Waits for the splash's asynchronous decision and returns the first activity it started; the
     * one-slot array carries the intent out of the polling lambda.
     */
    private Intent nextScreen(MerchantSplashActivity splash) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void withNoSessionShowsTheLandingScreenWithLogInAndSignUp() throws Exception {
        MerchantSplashActivity splash = Robolectric.buildActivity(MerchantSplashActivity.class).setup().get();

        Intent next = nextScreen(splash);
        assertEquals(MerchantLandingActivity.class.getName(), next.getComponent().getClassName());

        // The landing screen is built from the splash's own intent, so any extras it carries are
        // kept.
        MerchantLandingActivity landing = Robolectric.buildActivity(MerchantLandingActivity.class, next).setup().get();
        Button logIn = (Button) landing.findViewById(R.id.log_in_button);
        Button signUp = (Button) landing.findViewById(R.id.sign_up_button);
        assertOnScreen(landing.findViewById(R.id.mer_logo));
        logIn.performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // only the activity that click started.
        assertEquals(MerchantLoginActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        signUp.performClick();
        assertEquals(MerchantSignUpActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAStoredTokenLogsInThroughTheServiceAndGoesOn() throws Exception {
        Store.Account account = service.store.createAccount("13900000001");
        AccountInfo stored = new AccountInfo();
        stored.setAccountId(String.valueOf(account.id));
        stored.setToken(account.token);
        AccountAdapter.getInstance().saveAccount(stored);
        // The account is both saved and made current, so the splash finds it as the current
        // account.
        AccountAdapter.getInstance().setCurrentAccount(stored.getAccountId());

        MerchantSplashActivity splash = Robolectric.buildActivity(MerchantSplashActivity.class).setup().get();

        Intent next = nextScreen(splash);
        assertTrue(AppState.getInstance().hasLogined());
        // The account has no shop, so the shop form follows the log-in.
        assertEquals(MerchantShopInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aConnectionLostWhileStartingIsShown() throws Exception {
        // The splash starts while the network is up, so the dialog must come from the later change
        // and not from start-up.
        Robolectric.buildActivity(MerchantSplashActivity.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the connectivity manager report no connection to
        // anything that checks after the broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast carries EXTRA_NO_CONNECTIVITY set to true, as the system sends it when the
        // network is lost.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling the main looper delivers the broadcast to its receiver and runs whatever shows
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Only the title is compared, using the same string resource the app reads.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error_dialog_title),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withTheNetworkOffSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Here the network is gone before the splash starts, so the start-up check shows the
        // dialog without any broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MerchantSplashActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error_dialog_title),
                shadowOf(dialog).getTitle().toString());
    }
}
