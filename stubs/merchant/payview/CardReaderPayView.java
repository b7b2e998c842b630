/* Stand-in for the UnionPay payment plug-in (not served by any registry): the card-reader pay page that its caller opens and that finds its device manager itself (a reader list without PIN pad). */
package merchant.payview;

import android.content.Context;

import merchant.cashier.Flagged;
import merchant.device.DeviceManager;

public abstract class CardReaderPayView extends BasePayView {
    public CardReaderPayView(Context context, Flagged caller) {
        super(context, caller);
    }

    public abstract DeviceManager findDeviceManager();

    @Override
    public final DeviceManager getDeviceManager() {
        return findDeviceManager();
    }

    @Override
    public boolean usesDevice() {
        return true;
    }

    @Override
    public boolean usesPinPad() {
        return false;
    }
}
