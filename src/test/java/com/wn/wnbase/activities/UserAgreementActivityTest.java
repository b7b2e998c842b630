/*
 * Opens UserAgreementActivity without extras and checks the page its web view was asked to load.
 * The shadow reports the last URL passed to the WebView, so the check does not depend on any page
 * actually being fetched.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-up form's agreement link opens the user agreement page. */
@RunWith(RobolectricTestRunner.class)
public class UserAgreementActivityTest {

    @Test
    public void loadsTheAgreement() {
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();

        WebView page = (WebView) agreement.findViewById(R.id.wv);
        assertEquals("http://www.merchant-site.example/xieyi", shadowOf(page).getLastLoadedUrl());
    }
}
