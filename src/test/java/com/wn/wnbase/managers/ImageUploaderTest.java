package com.wn.wnbase.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.wn.merchant.StandInSupport;
import com.wn.wnbase.util.FileUploader;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ImageEndpoints;

/** A picked image goes recompressed to the image service's upload, and its refusals come back as errors. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest extends StandInSupport {

    /** Records the uploader's outcome. */
    static class Outcome implements FileUploader.UploadCallback {
        volatile boolean started;
        volatile String uploaded;
        volatile String errorId;
        volatile String errorMessage;

        public void onStart(Object tag) {
            started = true;
        }

        public void onProgress(int total, int curr, Object tag) {
        }

        public void onSuccess(String name, Object tag) {
            uploaded = name;
        }

        public void onError(String id, String message, Object tag) {
            errorId = id;
            errorMessage = message;
        }
    }

    private String writeImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(StorageUtil.getStorageDir(app), "shot.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void uploadsThePictureUnderTheGivenName() throws Exception {
        final Outcome outcome = new Outcome();
        new ImageUploader(RuntimeEnvironment.getApplication(), outcome).upload(writeImage(), "shop_5000_1.jpg");

        waitFor(() -> outcome.uploaded != null || outcome.errorId != null);
        assertTrue(outcome.started);
        assertEquals("shop_5000_1.jpg", outcome.uploaded);
        assertTrue(ImageEndpoints.uploads.get("shop_5000_1.jpg").length > 0);
    }

    @Test
    public void aLargePictureIsShrunkWithinTheLimits() throws Exception {
        final Outcome outcome = new Outcome();
        new ImageUploader(RuntimeEnvironment.getApplication(), outcome).upload(writeImage(), "shop_5000_2.jpg");

        waitFor(() -> outcome.uploaded != null || outcome.errorId != null);
        // The 1440x1080 shot within 720x540: the JPEG frame header (length 17, 8-bit samples) gives
        // the height, whose bytes 0x02 0x1C survive the stand-in's text body.
        String jpeg = new String(ImageEndpoints.uploads.get("shop_5000_2.jpg"), "UTF-8");
        int frame = jpeg.indexOf("\u0000\u0011\u0008");
        assertEquals(540, jpeg.charAt(frame + 3) << 8 | jpeg.charAt(frame + 4));
    }

    @Test
    public void aRefusedUploadIsAServerError() throws Exception {
        final Outcome outcome = new Outcome();
        new ImageUploader(RuntimeEnvironment.getApplication(), outcome).upload(writeImage(), "");

        waitFor(() -> outcome.uploaded != null || outcome.errorId != null);
        assertEquals("server_error", outcome.errorId);
        assertEquals("服务器错误", outcome.errorMessage);
    }
}
