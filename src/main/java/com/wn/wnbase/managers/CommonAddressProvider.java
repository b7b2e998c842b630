/*
 * Returns the signed-in account's common addresses, or null when AppState has no account info,
 * calling ensureDefaultAddress before the list is read.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import merchant.session.AddressInfo;
import merchant.session.AppState;
import merchant.storage.CommonAddressStore;

import java.util.ArrayList;

public class CommonAddressProvider {
    public static ArrayList<AddressInfo> getCommonAddresses() {
        ArrayList<AddressInfo> addresses = null;
        if (AppState.getInstance().getAccountInfo() != null) {
            CommonAddressStore.getInstance().ensureDefaultAddress(WNBaseApplication.getInstance());
            addresses = CommonAddressStore.getInstance().getAllCommonAddresses();
        }
        return addresses;
    }
}
