/*
 * Builds one carousel page through the adapter from a host screen's fragment manager and a
 * two-image list, with an item listener installed on the adapter. The test takes the page for
 * position 1 and attaches it with commitNow, so its view exists at once. It then reads the page's
 * description label and clicks the image to check that the listener is called with that image and
 * position.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.activities.paihuo.PicturePreviewActivity;
import com.wn.wnbase.adapters.ImageCarouselAdapter;

import java.util.ArrayList;

import merchant.catalog2.CommodityImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page of the shop's picture carousel, made by ImageCarouselAdapter as EntityInfoFragment uses it. */
@RunWith(RobolectricTestRunner.class)
public class ImageCarouselItemFragmentTest {

    @Test
    public void showsThePicturesDescriptionAndReportsATapWithItsPosition() {
        ArrayList<CommodityImage> images = new ArrayList<CommodityImage>();
        for (String[] picture : new String[][] {{"a.jpg", "门面"}, {"b.jpg", "大堂"}}) {
            CommodityImage image = new CommodityImage();
            image.setImg_normal(picture[0]);
            image.setImg_desc(picture[1]);
            images.add(image);
        }
        PicturePreviewActivity host = Robolectric.buildActivity(PicturePreviewActivity.class).setup().get();
        ImageCarouselAdapter adapter = new ImageCarouselAdapter(host.getSupportFragmentManager(), images);
        // Lambda bodies cannot assign captured locals, so the listener writes the tapped image's
        // name and its position into this two-slot array for the assertions below.
        final Object[] tapped = new Object[2];
        adapter.itemListener = (image, position) -> {
            tapped[0] = image.getImg_normal();
            tapped[1] = position;
        };
        // Position 1 selects the second entry, so the page must show that entry's description and
        // report b.jpg with position 1.
        ImageCarouselItemFragment page = (ImageCarouselItemFragment) adapter.getItem(1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        assertEquals("大堂", ((TextView) page.getView().findViewById(R.id.image_item_desc)).getText().toString());
        page.getView().findViewById(R.id.image_item).performClick();
        assertEquals("b.jpg", tapped[0]);
        assertEquals(1, tapped[1]);
    }
}
