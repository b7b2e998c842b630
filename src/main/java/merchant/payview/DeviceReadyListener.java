/*
 * Collects device lists reported to a BasePayView and calls its refreshDevices after every report.
 */
package merchant.payview;

import java.util.ArrayList;

import merchant.cashier.SelectableItem;
import merchant.device.DeviceReadyCallback;
import merchant.util.Logger;

final class DeviceReadyListener implements DeviceReadyCallback {
    final BasePayView owner;

    DeviceReadyListener(BasePayView owner) {
        this.owner = owner;
    }

    @Override
    public final void onDevicesReady(ArrayList<SelectableItem> batch) {
        Logger.debug("uppay", "deviceReady +++");

        if (batch != null && batch.size() > 0) {
            // The list is created on the first non-empty batch, sized to it; later batches are
            // appended without removing duplicates, so a repeated batch adds its items again.
            if (owner.devices == null) {
                owner.devices = new ArrayList<SelectableItem>(batch.size());
            }
            owner.devices.addAll(batch);
        }

        // Runs even for a null or empty batch.
        owner.refreshDevices();
        Logger.debug("uppay", "deviceReady ---");
    }
}
