/*
 * Checks that ImagePreviewAndEditActivity, opened with an image path and index 2 as
 * MerchantBookCreateActivity opens it, answers its delete menu item by finishing with RESULT_OK.
 * The result hands back the action delete and the same index.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A picked picture of a booking form, previewed as MerchantBookCreateActivity opens it, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewAndEditActivityTest {

    @Test
    public void deletingHandsBackThePicturesIndex() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewAndEditActivity.class);
        // No file is written at this path; the test drives only the delete item and never checks
        // the preview.
        intent.putExtra("image_path", "/sdcard/mypics/crop_1.jpg");
        intent.putExtra("index", 2);
        ImagePreviewAndEditActivity preview = Robolectric.buildActivity(ImagePreviewAndEditActivity.class, intent).setup().get();

        shadowOf(preview).clickMenuItem(R.id.action_delete);

        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Intent result = shadowOf(preview).getResultIntent();
        assertEquals("delete", result.getStringExtra("action"));
        // The index must match the 2 passed in, since it is the caller's only way to tell which
        // picked picture was deleted.
        assertEquals(2, result.getIntExtra("index", -1));
    }
}
