package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The scan button opens the scanner for a result and shows the text and image it hands back. Nothing
 * in the app starts this screen (opened here by its Intent), and no scanner returns a result (the
 * camera is a device), so the returned result is handed in as the scanner would.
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
}
