/*
 * Shows the merchant's QR code together with the account avatar and the entity name. onCreate
 * finishes when there is no intent, and otherwise sets up the image loader options and the layout.
 * On each resume, onResume sizes the code to the screen, fills in the avatar and name, and has the
 * zxing QRCodeEncoder turn the intent into a bitmap.
 */
package com.wn.merchant.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.activities.BaseActivity;

import java.util.regex.Pattern;

import com.google.zxing.WriterException;
import merchant.common.ImageUrls;
import merchant.session.AppState;

public class MerchantQRCodeEncodeActivity extends BaseActivity {

    private static final String TAG = MerchantQRCodeEncodeActivity.class.getSimpleName();

    private static final Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^A-Za-z0-9]");

    private com.google.zxing.client.android.encode.QRCodeEncoder qrCodeEncoder;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        if (getIntent() == null) {
            finish();
        } else {
            imageLoader = ImageLoader.getInstance();
            // When the avatar URI is empty or the load fails, default_hd_avatar is shown. Loaded
            // images are cached in memory and on disk and drawn with a corner radius of 10.
            displayOptions = new DisplayImageOptions
                    .Builder()
                    .showImageForEmptyUri(R.drawable.default_hd_avatar)
                    .showImageOnFail(R.drawable.default_hd_avatar)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(10))
                    .build();
            setContentView(R.layout.page_qr_encode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;

        // The code takes 7/8 of the screen's shorter side; a 1080×1920 screen gives 1080 × 7 / 8 =
        // 945 px. Multiplying before dividing keeps the integer result exact here.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 7 / 8;
        Intent intent = getIntent();
        // onCreate already calls finish for a null intent; this return also stops onResume from
        // using it.
        if (intent == null) {
            return;
        }
        setTitle(getResources().getString(R.string.entity_qr_code));
        try {

            ImageView avatar = (ImageView) findViewById(R.id.avatar_icon);
            TextView username = (TextView) findViewById(R.id.username_info);

            // Without account info, both the avatar and the name are left as the layout has them.
            // An empty avatar name skips only the image load.
            if (AppState.getInstance().getAccountInfo() != null) {
                if (!TextUtils.isEmpty(AppState.getInstance().getAccountInfo()
                        .getAvatarName())) {
                    String avatarUrl = ImageUrls.avatarUrl(Integer.parseInt(AppState
                            .getInstance().getAccountInfo().getAccountId()));
                    imageLoader.displayImage(avatarUrl, avatar, displayOptions);
                }
                username.setText(AppState.getInstance().getEntity()
                        .getEntity_name());
            }

            // USE_VCARD defaults to false and is passed to the encoder, together with the intent
            // and the computed size.
            boolean useVCard = intent.getBooleanExtra("USE_VCARD", false);

            qrCodeEncoder = new com.google.zxing.client.android.encode.QRCodeEncoder(this, intent,
                    smallerDimension, useVCard);

            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

            // A null bitmap and a WriterException both leave qrCodeEncoder null and the image view
            // unset.
            if (bitmap == null) {
                Log.w(TAG, "Could not encode barcode");
                qrCodeEncoder = null;
            } else {
                ImageView view = (ImageView) findViewById(R.id.image_view);

                view.setImageBitmap(bitmap);
                intent.getBooleanExtra("ENCODE_SHOW_CONTENTS", true);
            }
        } catch (WriterException e) {
            // Only WriterException is caught here; as with a null bitmap, the code image stays
            // unset.
            Log.w(TAG, "Could not encode barcode", e);
            qrCodeEncoder = null;
        }
    }

}
