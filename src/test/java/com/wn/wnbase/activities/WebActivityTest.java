/*
 * Opens WebActivity with the two extras SeekHelpActivity sets, a title and a URL. It checks that
 * the URL is loaded into the WebView and that the title is shown on the support action bar.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web page as SeekHelpActivity opens it: the page's title on the action bar and its URL in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void loadsTheUrlOfItsExtras() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("wn.actionbar_title", "如何派活").putExtra("wn.website_url", "http://help.example/paihuo.html");

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView view = (WebView) web.findViewById(R.id.web_view);
        // Robolectric's shadow WebView records the loadUrl call without fetching the page, so this
        // check needs no network.
        assertEquals("http://help.example/paihuo.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("如何派活", web.getSupportActionBar().getTitle().toString());
    }
}
