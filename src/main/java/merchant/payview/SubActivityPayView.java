/*
 * A CardReaderPayView that gets its DeviceManager from the hosting PayActivity, in the same way as
 * ActivityPayView.
 */
package merchant.payview;

import android.content.Context;

import com.unionpay.uppay.PayActivity;

import merchant.cashier.Flagged;
import merchant.device.DeviceManager;

public final class SubActivityPayView extends CardReaderPayView {
    public SubActivityPayView(final Context context, final Flagged caller) {
        super(context, caller);
    }

    @Override
    public final DeviceManager findDeviceManager() {
        DeviceManager result = null;
        // The context must be a PayActivity or the cast throws; a null result from a gives null.
        Object manager = ((PayActivity) context).a(DeviceManager.class
                .toString());
        if (manager != null) {
            result = (DeviceManager) manager;
        }
        return result;
    }
}
