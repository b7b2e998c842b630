package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.wn.wnbase.util.StorageUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The album picker as BaseImagePickingActivity opens it: a tapped picture goes to the system crop and comes back cropped. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    @Test
    public void cropsTheTappedPictureAndAnswersWithTheCropFile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class, intent).setup().get();

        select.cropImage("/sdcard/DCIM/Camera/shop.jpg");
        Intent crop = shadowOf(select).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/Camera/shop.jpg")), crop.getData());
        assertEquals(720, crop.getIntExtra("outputX", 0));
        assertEquals(3, crop.getIntExtra("aspectY", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(StorageUtil.getStorageDir(select), "mypics").getPath(), new File(output.getPath()).getParent());

        // The crop app writes the file and answers OK without data.
        shadowOf(select).receiveResult(crop, Activity.RESULT_OK, null);

        assertTrue(select.isFinishing());
        assertEquals(ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(output, result.getData());
        assertEquals(output.getLastPathSegment(), result.getStringExtra("copped_file_path"));
    }
}
