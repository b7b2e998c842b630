/* Stand-in for the UnionPay payment plug-in (not served by any registry): the card-reader manager the pay activity keeps - it reports the readers found so far, and each one found later, to the pages searching. */
package merchant.device;

import java.util.ArrayList;
import java.util.Collections;

import merchant.cashier.SelectableItem;

public class DeviceManager {
    private final ArrayList<SelectableItem> found = new ArrayList<SelectableItem>();
    private final ArrayList<DeviceReadyCallback> searching = new ArrayList<DeviceReadyCallback>();

    public void searchDevices(DeviceReadyCallback callback) {
        searching.add(callback);
        callback.onDevicesReady(new ArrayList<SelectableItem>(found));
    }

    public void stopSearch(DeviceReadyCallback callback) {
        searching.remove(callback);
    }

    /** A reader was found (plugged in or paired). */
    public void deviceFound(SelectableItem device) {
        found.add(device);
        for (DeviceReadyCallback callback : new ArrayList<DeviceReadyCallback>(searching)) {
            callback.onDevicesReady(new ArrayList<SelectableItem>(Collections.singletonList(device)));
        }
    }
}
