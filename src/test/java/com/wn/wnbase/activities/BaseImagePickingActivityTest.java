/*
 * Tests image picking through VouchersActivity. Clicking the image opens a dialog whose first item
 * starts ImageSelectActivity with crop settings. Feeding back an album crop result then puts a
 * bitmap into the image view. The class does not extend StandInSupport and uses only its static
 * albumCrop.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Picking a picture from the album, through the voucher form that the app builds on BaseImagePickingActivity. */
@RunWith(RobolectricTestRunner.class)
public class BaseImagePickingActivityTest {

    @Test
    public void picksACroppedAlbumPictureIntoTheForm() throws Exception {
        VouchersActivity form = Robolectric.buildActivity(VouchersActivity.class).setup().get();
        ImageView image = (ImageView) form.findViewById(R.id.vouchers_images);

        image.performClick();
        // Position 0 of the dialog's list is the album choice. The view passed is null because
        // only the position and id are needed.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent select = shadowOf(form).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), select.getComponent().getClassName());
        // The crop is 4:3 with a 720 by 540 output, and 720 / 540 = 4 / 3, so the output size
        // matches the aspect.
        assertEquals(4, select.getIntExtra("aspectX", 0));
        assertEquals(3, select.getIntExtra("aspectY", 0));
        assertEquals(720, select.getIntExtra("outputX", 0));
        assertEquals(540, select.getIntExtra("outputY", 0));

        shadowOf(form).receiveResult(select, ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT, StandInSupport.albumCrop(form));

        // The cast throws if the form sets any drawable other than a BitmapDrawable, which also
        // fails the test.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
