/*
 * Covers ImageSelectActivity's two halves: listing the device's pictures in its grid, and sending
 * a chosen picture to the system crop. open passes the 4:3 aspect and 720x540 output that the
 * picker is asked for. The grid test inserts MediaStore rows with matching files, then sleeps and
 * idles the main looper until the grid has an adapter. The crop test calls cropImage directly,
 * inspects the CROP intent and answers it as a crop app would. It then checks the result the
 * picker hands to its caller.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.wn.merchant.R;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The album picker as BaseImagePickingActivity opens it: the pictures on the device; a tapped one goes to the system crop and comes back cropped. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    private static ImageSelectActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        return Robolectric.buildActivity(ImageSelectActivity.class, intent).setup().get();
    }

    @Test
    public void theGridShowsThePicturesOnTheDevice() throws Exception {
        // Two photos saved to the device's MediaStore, as a camera app saves them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The files go into the external-storage DCIM/Camera folder that RELATIVE_PATH names, so
        // every path the grid shows exists.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            ContentValues photo = new ContentValues();
            photo.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            photo.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
            FileOutputStream out = new FileOutputStream(new File(camera, name));
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }

        ImageSelectActivity select = open();
        GridView grid = (GridView) select.findViewById(R.id.id_gridView);
        // At most 500 rounds of 20 ms, about ten seconds; idling each round runs whatever another
        // thread posted to the main looper.
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The grid lists exactly the two inserted photos.
        assertEquals(2, grid.getAdapter().getCount());
        // Each item view's image carries its full file path as a tag, while the adapter's item is
        // a bare file name that is joined to the camera folder for the comparison.
        String shown = (String) grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).getTag();
        assertEquals(new File(camera, (String) grid.getAdapter().getItem(0)).getAbsolutePath(), shown);
    }

    @Test
    public void cropsTheTappedPictureAndAnswersWithTheCropFile() {
        ImageSelectActivity select = open();

        // Called directly, as a tap in the grid would call it, with a path that need not exist.
        select.cropImage("/sdcard/DCIM/Camera/shop.jpg");
        Intent crop = shadowOf(select).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/Camera/shop.jpg")), crop.getData());
        assertEquals(720, crop.getIntExtra("outputX", 0));
        // outputX and aspectY are the values open put on the picker's intent, passed through to
        // the crop.
        assertEquals(3, crop.getIntExtra("aspectY", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop's output file lies in the mypics folder under the app's storage directory.
        assertEquals(new File(StorageUtil.getStorageDir(select), "mypics").getPath(), new File(output.getPath()).getParent());

        // The crop app writes the file and answers OK without data.
        shadowOf(select).receiveResult(crop, Activity.RESULT_OK, null);

        assertTrue(select.isFinishing());
        // The picker finishes with its own crop result code rather than RESULT_OK; this is the
        // code ImageGalleryActivityTest feeds back.
        assertEquals(ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(output, result.getData());
        // The caller gets both the output URI and its last segment, the file name, under the extra
        // key spelled copped_file_path.
        assertEquals(output.getLastPathSegment(), result.getStringExtra("copped_file_path"));
    }
}
