/*
 * Renders a QR code bitmap from the launching intent and shows it in an image view. onCreate only
 * checks for an intent and sets the layout. The encoding happens in onResume, which sizes the code
 * from the screen and passes the whole intent and the USE_VCARD flag to the zxing QRCodeEncoder;
 * the encoder field is cleared whenever encoding fails.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.regex.Pattern;

import com.google.zxing.WriterException;
import com.wn.merchant.R;

public class QRCodeEncodeActivity extends BaseActivity {

    private static final String TAG = QRCodeEncodeActivity.class.getSimpleName();
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("[^A-Za-z0-9]");

    private com.google.zxing.client.android.encode.QRCodeEncoder encoder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setupActionBar();

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        setContentView(R.layout.zxing_page_encode);
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        // The code is sized to seven eighths of the screen's shorter side: on a 1080 by 1920
        // screen that is 1080 * 7 / 8 = 945 pixels, with integer division rounding down.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 7 / 8;


        // Finally we're ready to start encoding
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        boolean useVCard = intent.getBooleanExtra("USE_VCARD", false);

        try {
            encoder = new com.google.zxing.client.android.encode.QRCodeEncoder(this, intent, smallerDimension, useVCard);
            Bitmap bitmap = encoder.encodeAsBitmap();
            // A null bitmap and a WriterException are both treated as failure: a warning is
            // logged, the encoder is dropped and the image view keeps its previous content.
            if (bitmap == null) {
                Log.w(TAG, "Could not encode barcode");
                encoder = null;
                return;
            }

            ImageView view = (ImageView) findViewById(R.id.image_view);
            view.setImageBitmap(bitmap);

            setTitle(getString(R.string.set_qr_code));
            encoder.getContents();
        } catch (WriterException e) {
            Log.w(TAG, "Could not encode barcode", e);
            encoder = null;
        }
    }
}
