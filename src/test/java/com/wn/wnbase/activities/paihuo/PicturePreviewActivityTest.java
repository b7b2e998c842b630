/*
 * Starts the preview screen with an image path extra, as the task detail opens it, and checks
 * three things: the image view spans the display width, its height is three quarters of that
 * width, and the action bar shows the preview title.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A task's picture previewed as PaiHuoDetailFragment opens it: full width at 4:3. */
@RunWith(RobolectricTestRunner.class)
public class PicturePreviewActivityTest {

    @Test
    public void showsThePictureFullWidthAtFourToThree() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class);
        intent.putExtra("image_path", "http://image.service.example/task_1.jpg");
        PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();

        ImageView image = (ImageView) preview.findViewById(R.id.image);
        int width = preview.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, image.getLayoutParams().width);
        // The expected height uses integer division, so a 480 px wide display gives 480 * 3 / 4 =
        // 360, and 481 px also gives 360, because 1443 / 4 truncates.
        assertEquals(width * 3 / 4, image.getLayoutParams().height);
        assertEquals("图片预览", preview.getSupportActionBar().getTitle().toString());
    }
}
