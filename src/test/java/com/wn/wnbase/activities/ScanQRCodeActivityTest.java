package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.wn.merchant.R;

import merchant.decode.CaptureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scan button opens the scanner for a result and shows the text and image it hands back. Nothing
 * in the app starts this screen (opened here by its Intent). The camera is a device, so the scanner's
 * answer is handed in as the scanner would send it, and a scan as its decoder would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeActivityTest {

    @Test
    public void theScannersResultIsShown() {
        ScanQRCodeActivity screen = Robolectric.buildActivity(ScanQRCodeActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.scan_qr_code).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, scan.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bitmap code = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "WN-1234").putExtra("bitmap", code));
        assertEquals("WN-1234", ((TextView) screen.findViewById(R.id.result)).getText().toString());
        assertSame(code, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode_bitmap)).getDrawable()).getBitmap());
    }

    @Test
    public void theScannerHandsItsScanBack() {
        // The phone on vibrate: no beep (its player reads the raw resource's file descriptor, which this JVM won't open).
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ScanQRCodeActivity screen = Robolectric.buildActivity(ScanQRCodeActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.scan_qr_code).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(scanner).setCallingActivity(screen.getComponentName());
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());

        Bitmap code = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ((CaptureHandler) scanner.getMainHandler()).deliverResult(new Result("WN-1234", null, null, BarcodeFormat.QR_CODE), code);
        assertTrue(scanner.isFinishing());
        shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("WN-1234", ((TextView) screen.findViewById(R.id.result)).getText().toString());
        assertSame(code, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode_bitmap)).getDrawable()).getBitmap());
    }
}
