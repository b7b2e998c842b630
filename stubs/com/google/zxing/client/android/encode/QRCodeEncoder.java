/*
 * Stand-in for the QR encoder of the zxing Android client (copied-in app code that no registry
 * serves). It encodes the intent's ENCODE_DATA text (ENCODE_TYPE TEXT_TYPE) in ENCODE_FORMAT
 * (QR_CODE by default) with zxing core, as a black-on-white bitmap of the given size.
 */
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes ENCODE_DATA as a black-on-white bitmap; unlike zxing's client, it ignores ENCODE_TYPE
 * and useVCard, so contact data is never formatted.
 */
public final class QRCodeEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QRCodeEncoder(Activity activity, Intent intent, int dimension, boolean useVCard) throws WriterException {
        String formatName = intent.getStringExtra("ENCODE_FORMAT");
        this.format = formatName == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(formatName);
        this.contents = intent.getStringExtra("ENCODE_DATA");
        this.dimension = dimension;
        if (contents == null || contents.length() == 0) {
            throw new WriterException("No contents to encode");
        }
    }

    public String getContents() {
        return contents;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // Always UTF-8, where zxing's client sets a charset only for text outside ISO-8859-1.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
