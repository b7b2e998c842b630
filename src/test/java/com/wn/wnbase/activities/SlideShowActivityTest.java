/*
 * Checks that SlideShowActivity, given the extras EntityInfoFragment sends, opens on the tapped
 * picture with that picture's description and a one-based counter. It also checks that paging
 * keeps the description and counter in step. The activity is built through setup(), and the main
 * looper is drained before each round of checks, so work the activity or pager posted has already
 * run.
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

/** The shop picture show opens as EntityInfoFragment opens it: the pictures, their descriptions, the page tapped. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowActivityTest {

    @Test
    public void showsTheTappedPictureWithItsDescriptionAndCounter() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideShowActivity.class);
        // The extra keys must match what SlideShowActivity reads, and images and imagesDesc are
        // parallel lists, paired index for index.
        intent.putExtra("images", new ArrayList<String>(Arrays.asList("http://image.service.example/a.jpg",
                "http://image.service.example/b.jpg", "http://image.service.example/c.jpg")));
        // currentPosition is zero-based, so 1 selects the second picture and the counter reads
        // (position + 1 / size), here (2/3).
        intent.putExtra("currentPosition", 1);
        intent.putExtra("title", RuntimeEnvironment.getApplication().getString(R.string.shop_pictures));
        intent.putExtra("imagesDesc", new ArrayList<String>(Arrays.asList("门面", "大堂", "包间")));

        SlideShowActivity show = Robolectric.buildActivity(SlideShowActivity.class, intent).setup().get();
        // Idling the main looper runs callbacks posted during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) show.findViewById(R.id.slideshow_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("大堂", ((TextView) show.findViewById(R.id.photo_desc)).getText().toString());
        assertEquals("(2/3)", ((TextView) show.findViewById(R.id.photo_desc_2)).getText().toString());
        // The title extra came from the shop_pictures string resource, so the action bar must show
        // that resource's text.
        assertEquals("店铺图片", show.getSupportActionBar().getTitle().toString());

        // Moving to index 2 must update both text views through the pager's page change, giving
        // the third description and (3/3).
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("包间", ((TextView) show.findViewById(R.id.photo_desc)).getText().toString());
        assertEquals("(3/3)", ((TextView) show.findViewById(R.id.photo_desc_2)).getText().toString());
    }
}
