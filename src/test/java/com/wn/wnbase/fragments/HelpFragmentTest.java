package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.activities.HelpAndAnswerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.HelperEndpoints;
import standin.Store;

/**
 * The help button (nothing in the app shows this page) opens the new-help screen, which offers the
 * service's categories and sends a text help to apiv1/help/create, which stores it with its place and gold.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest extends LocationStandInSupport {

    @Test
    public void theButtonOpensTheNewHelpScreenWhichPostsToTheService() throws Exception {
        // The account is signed in and the location is set before either screen is built, and the
        // stored help is checked against this position below.
        Store.Account me = newAccount("13900000291", null);
        signIn(me);
        locateAt(31.2, 121.4);

        NearbyHelperMapFragmentTest.Host host = Robolectric.buildActivity(NearbyHelperMapFragmentTest.Host.class).setup().get();
        Bundle args = new Bundle();  // a map page's arguments, as the nearby map gives its map children
        args.putString("country", "cn");
        args.putBoolean("show_current_position", true);
        HelpFragment page = new HelpFragment();
        page.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.getView().findViewById(R.id.help_button).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(HelpAndAnswerActivity.class.getName(), intent.getComponent().getClassName());

        // The screen is built from the very intent the button started, so the extras it carries
        // reach the screen.
        HelpAndAnswerActivity activity = Robolectric.buildActivity(HelpAndAnswerActivity.class, intent).setup().get();
        GridView categories = (GridView) activity.findViewById(R.id.category_grid);
        waitFor(() -> categories.getAdapter() != null);
        // The grid is awaited until it has an adapter, and then its five categories are counted.
        assertEquals(5, categories.getAdapter().getCount());
        // The form scrolls from its prize and time down to its address.
        assertOnScreen(activity.findViewById(R.id.effective_time_minutes));
        assertOnScreen(activity.findViewById(R.id.help_sound_recording_button));
        assertOnScreen(activity.findViewById(R.id.help_address_toggle));
        // Clicking row 0 picks the first category; the title and the gold are then typed into
        // their fields.
        categories.getAdapter().getView(0, null, categories).performClick();
        ((EditText) activity.findViewById(R.id.help_title_text)).setText("帮我取快递");
        ((EditText) activity.findViewById(R.id.coins_prize)).setText("5");
        // Publishing goes through the menu action, and the test waits for the screen to finish
        // before reading the toast and the store.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_publish));
        waitFor(activity::isFinishing);

        assertEquals("您派的活已成功提交", ShadowToast.getTextOfLatestToast());
        JSONObject help = HelperEndpoints.of(service.store).helps.values().iterator().next();
        assertEquals(me.id, help.getInt("help_account_id"));
        assertEquals("帮我取快递", help.getJSONObject("help_content").getString("content_text"));
        // 31.2 comes from locateAt and is checked to within 0.001.
        assertEquals(31.2, help.getDouble("help_lat"), 0.001);
        assertEquals("5", help.getString("help_donate_gold"));
    }
}
