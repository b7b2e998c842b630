/*
 * Opens QRCodeEncodeActivity with text-type, data and QR format extras and reads the code back
 * from the screen's ImageView using the decoder in MerchantQRCodeEncodeActivityTest. The test
 * passes only if the action bar title is the set_qr_code string and the decoded text equals the
 * data given.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;

import com.wn.merchant.R;
import com.wn.merchant.activities.MerchantQRCodeEncodeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A QR code for the text given in the Intent (nothing in the app starts this screen). */
@RunWith(RobolectricTestRunner.class)
public class QRCodeEncodeActivityTest {

    @Test
    public void showsTheGivenTextAsAQrCode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeEncodeActivity.class)
                .putExtra("ENCODE_TYPE", "TEXT_TYPE").putExtra("ENCODE_DATA", "http://shop.example/5000")
                .putExtra("ENCODE_FORMAT", "QR_CODE");

        QRCodeEncodeActivity qr = Robolectric.buildActivity(QRCodeEncodeActivity.class, intent).setup().get();

        assertEquals(qr.getString(R.string.set_qr_code), qr.getSupportActionBar().getTitle().toString());
        // Decoding the drawn image back to text checks the encoded content itself rather than how
        // the image looks.
        assertEquals("http://shop.example/5000", MerchantQRCodeEncodeActivityTest.decode((ImageView) qr.findViewById(R.id.image_view)));
    }
}
