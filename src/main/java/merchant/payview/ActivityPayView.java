/*
 * A pay view that reports using both a device and a PIN pad, and takes its DeviceManager from the
 * hosting PayActivity.
 */
package merchant.payview;

import android.content.Context;

import com.unionpay.uppay.PayActivity;

import merchant.device.DeviceManager;

public final class ActivityPayView extends BasePayView {
    public ActivityPayView(final Context context) {
        super(context);
    }

    @Override
    public final boolean usesDevice() {
        return true;
    }

    @Override
    public final boolean usesPinPad() {
        return true;
    }

    @Override
    public final DeviceManager getDeviceManager() {
        DeviceManager result = null;
        // The context must be a PayActivity or the cast throws; the key passed to a is
        // DeviceManager.class.toString(), and a null result is returned as null.
        Object manager = ((PayActivity) context).a(DeviceManager.class
                .toString());
        if (manager != null) {
            result = (DeviceManager) manager;
        }
        return result;
    }
}
