package com.wn.wnbase.activities;

import com.wn.merchant.ShopSetupLogIn;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.MomentEndpoints;
import standin.ServiceStandIn;
import standin.Store;

/** Moments tests: a signed-in account and a thread of another account in a moments id of the stand-in. */
final class MomentSupport {

    private MomentSupport() {
    }

    /** Signs in a new account of this phone and stores a thread by a friend in the moments id. */
    static JSONObject friendThread(ServiceStandIn service, String phone, String momentsId, String content) throws Exception {
        ShopSetupLogIn.account(service, phone);
        ShopSetupLogIn.logIn(phone);
        Store.Account friend = service.store.createAccount(phone + "9");
        friend.userName = "老王";
        return MomentEndpoints.thread(friend, momentsId, content, new JSONArray());
    }
}
