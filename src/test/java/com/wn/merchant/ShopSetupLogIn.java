package com.wn.merchant;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DigestUtil;

import java.lang.ref.WeakReference;

import merchant.auth.LoginResponse;
import merchant.task.TaskController;

import org.json.JSONObject;

import standin.ServiceStandIn;
import standin.Store;

/** Shop set-up tests: an account (and its shop) in the stand-in, signed in through the app's own log-in. */
public final class ShopSetupLogIn {

    private ShopSetupLogIn() {
    }

    /** A shop of the account in the stand-in, in the keys that apiv1/entity/create stores. */
    public static JSONObject shop(ServiceStandIn service, Store.Account account, String name, int category) throws Exception {
        int id = service.store.newEntityId();
        JSONObject shop = new JSONObject().put("entity_id", id).put("entity_name", name)
                .put("entity_category", String.valueOf(category)).put("entity_type", String.valueOf(category / 100 * 100))
                .put("entity_city", "上海").put("entity_address", "南京路1号").put("entity_phone_no", "021-5555")
                .put("entity_desc", "新鲜水果").put("entity_web", "").put("entity_hours", "9:00-21:00").put("entity_is_fixed", 1)
                .put("entity_is_service", 0).put("account_id", account.id).put("entity_account_id", account.id)
                .put("entity_status", 1).put("entity_baseinfo_version_no", "1");
        service.store.entities.put(id, shop);
        account.entityIds.add(id);
        return shop;
    }

    /** An account of this phone in China with the password "secret". */
    public static Store.Account account(ServiceStandIn service, String phone) {
        Store.Account account = service.store.createAccount(phone);
        account.password = DigestUtil.digest("secret");
        account.country = "cn";
        account.city = "上海";
        return account;
    }

    /** Logs the phone in as the app does: the log-in call, then UserAccountManager.applyLoginResponse. */
    public static void logIn(String phone) throws Exception {
        final Object[] reply = new Object[1];
        HttpDataManager.HttpCallback listener = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                reply[0] = response;
            }

            public void onFailure(String tag, int code) {
                reply[0] = code;
            }

            public void onStart(String tag) {
            }
        };
        new UserAccountManager(new TaskController()).loginWithPassword(phone, "secret",
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(listener));
        StandInSupport.waitFor(() -> reply[0] != null);
        UserAccountManager.applyLoginResponse((LoginResponse) reply[0]);
    }
}
