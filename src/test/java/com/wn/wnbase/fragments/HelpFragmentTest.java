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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/**
 * The help button (nothing in the app shows this page) opens the new-help screen, which offers the
 * service's categories and sends a text help to apiv1/help/create. That path is the newer task API's
 * (TaskEndpoints), which wants help_lat/help_lon, deadline hours and a reward mode this older screen
 * does not send, so its refusal is what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest extends LocationStandInSupport {

    @Test
    public void theButtonOpensTheNewHelpScreenWhichPostsToTheService() throws Exception {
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

        HelpAndAnswerActivity activity = Robolectric.buildActivity(HelpAndAnswerActivity.class, intent).setup().get();
        GridView categories = (GridView) activity.findViewById(R.id.category_grid);
        waitFor(() -> categories.getAdapter() != null);
        assertEquals(5, categories.getAdapter().getCount());
        categories.getAdapter().getView(0, null, categories).performClick();
        ((EditText) activity.findViewById(R.id.help_title_text)).setText("帮我取快递");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_publish));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("位置无效", ShadowToast.getTextOfLatestToast());
    }
}
