package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/** An image view that shows a text encoded as a QR code (zxing's QRCodeWriter). */
public class QRCodeEncodeView extends ImageView {
    private static final int DEFAULT_SIZE_DP = 200;

    public QRCodeEncodeView(Context context) {
        super(context);
    }

    public QRCodeEncodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QRCodeEncodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Encodes text at the view's width, or at 200dp while the view has no width yet. */
    public void encodeText(Context context, String text) {
        int size = getWidth() > 0 ? getWidth()
                : (int) (DEFAULT_SIZE_DP * context.getResources().getDisplayMetrics().density);
        encodeText(text, size);
    }

    /** Encodes text as a size x size QR code and shows it; on failure the image is cleared. */
    public void encodeText(String text, int size) {
        setImageBitmap(createBitmap(text, size));
    }

    private static Bitmap createBitmap(String text, int size) {
        if (text == null || size <= 0) {
            return null;
        }
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            Log.e("QRCodeEncodeView", "encode failed", e);
            return null;
        }
    }
}
