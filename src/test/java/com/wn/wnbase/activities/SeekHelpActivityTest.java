package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.util.ServiceHosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MeEndpoints;

/** The help centre: the service's help entries in a grid; an entry with a link opens it in WebActivity. */
@RunWith(RobolectricTestRunner.class)
public class SeekHelpActivityTest extends StandInSupport {

    @After
    public void clearHelps() {
        MeEndpoints.helps.clear();
    }

    @Test
    public void showsTheHelpEntriesAndOpensOneInAWebPage() throws Exception {
        // This entry has a link, so tapping it opens WebActivity.
        MeEndpoints.helps.add(MeEndpoints.help("如何派活", "http://help.example/paihuo.html", "emptydate", "emptydate"));
        // This entry has an empty link, so tapping it opens nothing.
        MeEndpoints.helps.add(MeEndpoints.help("联系客服", "", "emptydate", "emptydate"));

        SeekHelpActivity help = Robolectric.buildActivity(SeekHelpActivity.class).setup().get();

        GridView grid = (GridView) help.findViewById(R.id.helpGrid);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        TextView first = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.gv_item);
        assertEquals("如何派活", first.getText().toString());

        grid.performItemClick(null, 1, 1);
        // Tapping the entry without a link starts no activity.
        assertNull(shadowOf(help).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        Intent web = shadowOf(help).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The title and link reach WebActivity through these two extras.
        assertEquals("如何派活", web.getStringExtra("wn.actionbar_title"));
        assertEquals("http://help.example/paihuo.html", web.getStringExtra("wn.website_url"));
    }

    @Test
    public void saysSoWhenTheServiceCannotBeReached() throws Exception {
        // Nothing listens on this port, so the request fails.
        System.setProperty(ServiceHosts.PROPERTY, "http://127.0.0.1:1");
        try {
            SeekHelpActivity help = Robolectric.buildActivity(SeekHelpActivity.class).setup().get();

            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The toast is the server_error string followed by ", code:" and the failure code.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(help.getString(R.string.server_error) + ", code:"));
            assertEquals(0, ((GridView) help.findViewById(R.id.helpGrid)).getAdapter().getCount());
        } finally {
            System.setProperty(ServiceHosts.PROPERTY, service.baseUrl());
        }
    }
}
