/* Stand-in for the old zxing Android client's CaptureActivityHandler (copied-in client code that no
 * registry serves; the camera is a device): nothing decodes camera frames here, so a scan result
 * reaches the listener only when a test hands one in through deliverResult. */
package merchant.decode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

import java.util.Vector;

public final class CaptureHandler extends Handler {

    /** The scanning screen, told of each decoded result. */
    public interface DecodeListener {
        void onDecodeResult(Result rawResult, Bitmap barcode);

        void finishWithResult(Intent data);

        void openUrl(String url);

        ViewfinderView getViewfinderView();

        Handler getMainHandler();

        void drawViewfinder();
    }

    private final DecodeListener listener;
    private boolean running;

    public CaptureHandler(DecodeListener listener, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.listener = listener;
        this.running = true;
        listener.drawViewfinder();
    }

    /** Hands a decoded result to the listener, as the decode thread would; ignored once quit. */
    public void deliverResult(Result rawResult, Bitmap barcode) {
        if (running) {
            listener.onDecodeResult(rawResult, barcode);
        }
    }

    public void quitSynchronously() {
        running = false;
        removeCallbacksAndMessages(null);
    }
}
