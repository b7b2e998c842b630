/* Stand-in for the UnionPay payment plug-in (not served by any registry): gets the card readers the device manager finds, one batch at a time. */
package merchant.device;

import java.util.ArrayList;

import merchant.cashier.SelectableItem;

public interface DeviceReadyCallback {
    void onDevicesReady(ArrayList<SelectableItem> devices);
}
