/*
 * Checks that ImageDeleteEditingActivity shows a JPEG from the app's storage directory and that
 * its delete menu item returns the index it was opened with. The test writes a real 720x540 JPEG
 * and passes its path with index 3 and editing allowed. It then builds the activity, asserts the
 * image view holds a bitmap, clicks delete and reads the result set on the activity.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.wn.merchant.R;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A picked picture of a help request, opened as BaseImageGridPickingActivity opens it, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ImageDeleteEditingActivityTest {

    @Test
    public void showsThePickedPictureAndDeletesIt() throws Exception {
        // The file is placed in StorageUtil's directory so the activity can decode it from the
        // path passed as an extra.
        File picked = new File(StorageUtil.getStorageDir(RuntimeEnvironment.getApplication()), "help_1.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDeleteEditingActivity.class);
        intent.putExtra("BitmapImage", picked.getPath());
        intent.putExtra("ImageIndex", 3);
        intent.putExtra("allowEdit", true);
        ImageDeleteEditingActivity editor = Robolectric.buildActivity(ImageDeleteEditingActivity.class, intent).setup().get();

        ImageView image = (ImageView) editor.findViewById(R.id.image_view);
        // The cast assumes the drawable is a BitmapDrawable; a null bitmap here would mean the
        // file was not decoded.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // The delete item acts at once, with no confirmation dialog, unlike
        // ImageDetailEditingActivity.
        shadowOf(editor).clickMenuItem(R.id.action_delete);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // ImageAction 0 is what a delete returns, and the index 3 comes back unchanged so the
        // caller knows which picture to drop.
        assertEquals(0, shadowOf(editor).getResultIntent().getIntExtra("ImageAction", -1));
        assertEquals(3, shadowOf(editor).getResultIntent().getIntExtra("ImageIndex", -1));
    }
}
