/*
 * Checks the shop QR code screen reached from the Me tab: its title, the shop's name and a code
 * that reads back as the follow link with the shop's id. The test sets up a merchant with
 * MerchantUserProfileFragmentTest's helpers, clicks the Me tab's QR entry, takes the intent that
 * click started and builds the QR screen from it. The decode helper then reads the image view's
 * bitmap back with zxing.
 */
package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.fragments.MerchantUserProfileFragment;
import com.wn.merchant.fragments.MerchantUserProfileFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shop's QR code, opened from the Me tab: the shop's name and a code that reads back as its follow link. */
@RunWith(RobolectricTestRunner.class)
public class MerchantQRCodeEncodeActivityTest extends StandInSupport {

    /** The text a QR code image view shows, read back with zxing. */
    public static String decode(ImageView view) throws Exception {
        // The cast requires the image view to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects; a 300x300 image fills 90000 ints.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white for QRCodeReader, which throws when
        // it finds no code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void showsTheShopsNameAndItsFollowCode() throws Exception {
        int shopId = MerchantUserProfileFragmentTest.merchantWithAvatar("13600000021", "avatar/shop.jpg");
        MerchantUserProfileFragment me = MerchantUserProfileFragmentTest.meTab();
        me.getView().findViewById(R.id.qr_code).performClick();
        // Under Robolectric the click only records the intent, so the test builds the next screen
        // from it to pass the real extras on.
        Intent intent = shadowOf(me.getActivity()).getNextStartedActivity();

        MerchantQRCodeEncodeActivity qr = Robolectric.buildActivity(MerchantQRCodeEncodeActivity.class, intent).setup().get();

        assertEquals(qr.getString(R.string.entity_qr_code), qr.getSupportActionBar().getTitle().toString());
        assertEquals("老王水果店", ((TextView) qr.findViewById(R.id.username_info)).getText().toString());
        assertEquals("{\"function\":\"followEntity\",\"entityID\":" + shopId + "}",
                decode((ImageView) qr.findViewById(R.id.image_view)));
    }
}
