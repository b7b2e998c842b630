package merchant.payview;

import java.util.ArrayList;

import merchant.cashier.SelectableItem;
import merchant.device.DeviceReadyCallback;
import merchant.util.Logger;

/**
 * Appends each batch to owner.devices, creating the list on the first non-empty batch, so repeated
 * calls keep adding.
 */
final class DeviceReadyListener implements DeviceReadyCallback {
    final BasePayView owner;

    DeviceReadyListener(BasePayView basepayview) {
        owner = basepayview;
    }

    @Override
    public final void onDevicesReady(ArrayList<SelectableItem> al) {
        Logger.debug("uppay", "deviceReady +++");

        if (al != null && al.size() > 0) {
            if (owner.devices == null) {
                owner.devices = new ArrayList<SelectableItem>(al.size());
            }
            owner.devices.addAll(al);
        }

        // Runs even when the batch is null or empty.
        owner.refreshDevices();
        Logger.debug("uppay", "deviceReady ---");
    }
}
