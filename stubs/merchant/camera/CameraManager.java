/* Stand-in for the old zxing Android client's camera.CameraManager (copied-in client code that no
 * registry serves; the camera is a device): opening the driver only marks the preview as running. */
package merchant.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    private static CameraManager cameraManager;

    private boolean previewing;

    /** Makes the one manager; later calls keep it. */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** Takes the surface the preview would draw on; a null surface cannot hold a preview. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    /** Gives the camera back; the next openDriver takes it again. */
    public void closeDriver() {
        previewing = false;
    }

    public boolean isPreviewing() {
        return previewing;
    }
}
