/*
 * Has a shop's message arrive for a customer, attaches the session list page to a plain host
 * screen, and waits until the list's adapter holds one session. It then checks the row's shop name
 * and drains the main looper so the new-message badge is shown. Finally it clicks the row and
 * reads the screen the click started, which must be the shop's message list with the shop's id in
 * the entity_id extra.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.PublicMessageListActivity;
import com.wn.wnbase.activities.PublicMessageSessionListActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The public message sessions as a page of a host screen (nothing starts it yet). */
@RunWith(RobolectricTestRunner.class)
public class PublicMessageSessionListFragmentTest extends StandInSupport {

    @Test
    public void showsTheShopsSessionAndOpensItsMessages() throws Exception {
        int shopId = PublicMessageSessionListActivityTest.messageArrives("13800000901");

        EntityInfoFragmentTest.Host host = Robolectric.buildActivity(EntityInfoFragmentTest.Host.class).setup().get();
        PublicMessageSessionListFragment page = new PublicMessageSessionListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        ListView list = (ListView) page.getView().findViewById(R.id.entities_public_msg_sessions_list);
        // The adapter may still be null while the sessions load, so it is checked before it is
        // counted.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("老王水果店", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        // The message is new, so the shop's row shows its badge.
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(list.findViewById(R.id.badge_public_msg));
        list.performItemClick(row, 0, 0);
        // getNextStartedActivity takes the intent the click recorded on the host; it would be null
        // if no screen had been started.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(PublicMessageListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(shopId, opened.getIntExtra("entity_id", 0));
    }
}
