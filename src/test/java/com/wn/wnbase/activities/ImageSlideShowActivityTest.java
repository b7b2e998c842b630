/*
 * Checks the full-screen picture slideshow. It starts ImageSlideShowActivity with two picture URLs
 * and a starting position of 1, then reads the pager's page count and the counter text. Paging
 * back to item 0 must move the counter from "(2/2)" to "(1/2)", so the counter shows a one-based
 * position over the total.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.wn.merchant.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat's pictures open full screen as PrimImageMessageHolder opens them, on the picture tapped. */
@RunWith(RobolectricTestRunner.class)
public class ImageSlideShowActivityTest {

    @Test
    public void pagesThroughTheChatPicturesWithACounter() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSlideShowActivity.class);
        intent.putExtra("images", new ArrayList<String>(Arrays.asList("http://image.service.example/1.jpg",
                "http://image.service.example/2.jpg")));
        // Position 1 is zero-based: the second of two pictures, which the counter shows as
        // "(2/2)".
        intent.putExtra("currentPosition", 1);
        intent.putExtra("title", "");

        ImageSlideShowActivity show = Robolectric.buildActivity(ImageSlideShowActivity.class, intent).setup().get();
        // Idles the main looper so work posted during setup has run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) show.findViewById(R.id.slideshow_viewpager);
        TextView counter = (TextView) show.findViewById(R.id.photo_desc);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("(2/2)", counter.getText().toString());
        pager.setCurrentItem(0);
        // Idles again so the page change's queued main-thread work runs before the counter is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(1/2)", counter.getText().toString());
    }
}
