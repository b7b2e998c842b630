/*
 * The stand-in service's account endpoints (apiv1/account/...): sign-up by phone with an SMS
 * code, log-in by phone and password or by token, reset password, profile update, and the start
 * configuration (wn_phone.json).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEndpoints {

    static final String NOT_SIGNED_IN = "请先登录";

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        s.handle("wn_phone.json", call -> ServiceStandIn.success().put("config_version", 1).toString());

        // Sign-up: sends an SMS code to a phone that has no account yet.
        s.handle("apiv1/account/signup", call -> {
            String phone = call.param("cellphone_no");
            if (phone == null || phone.isEmpty()) {
                return ServiceStandIn.fail("手机号不能为空");
            }
            if (store.byPhone.containsKey(phone)) {
                return ServiceStandIn.fail("该手机号已注册");
            }
            store.sendSmsCode(phone);
            return ServiceStandIn.success().toString();
        });

        // Reset password: sends an SMS code to a phone that has an account.
        s.handle("apiv1/account/generateverifycode", call -> {
            String phone = call.param("cellphone_no");
            if (phone == null || !store.byPhone.containsKey(phone)) {
                return ServiceStandIn.fail("账号不存在");
            }
            store.sendSmsCode(phone);
            return ServiceStandIn.success().toString();
        });

        // Checks the SMS code; a new phone gets its account here. Either way the client is signed in.
        s.handle("apiv1/account/verification", call -> {
            String phone = call.param("cellphone_no");
            String code = call.param("verify_code");
            if (phone == null || code == null || !code.equals(store.smsCodes.get(phone))) {
                return ServiceStandIn.fail("验证码错误");
            }
            store.smsCodes.remove(phone);
            Store.Account account = store.byPhone.get(phone);
            if (account == null) {
                account = store.createAccount(phone);
                account.countryCode = call.param("country_code");
            } else {
                store.newToken(account);
            }
            call.signIn(account);
            return login(store, account).toString();
        });

        s.handle("apiv1/account/authenticate", call -> {
            Store.Account account;
            String token = call.param("token");
            if (token != null) {
                account = store.byToken.get(token);
                if (account == null) {
                    return ServiceStandIn.failWith("token_expired", "登录已过期，请重新登录");
                }
            } else {
                account = store.byPhone.get(call.param("cellphone_no"));
                if (account == null) {
                    return ServiceStandIn.fail("账号不存在");
                }
                if (account.password == null || !account.password.equals(call.param("password"))) {
                    return ServiceStandIn.fail("密码错误");
                }
                store.newToken(account);
            }
            call.signIn(account);
            return login(store, account).toString();
        });

        ServiceStandIn.Endpoint update = call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(NOT_SIGNED_IN);
            }
            if (call.param("password") != null) {
                account.password = call.param("password");
            }
            if (call.param("user_name") != null) {
                account.userName = call.param("user_name");
            }
            if (call.param("avatar_name") != null) {
                account.avatarName = call.param("avatar_name");
            }
            if (call.param("city") != null) {
                account.city = call.param("city");
            }
            if (call.param("country") != null) {
                account.country = call.param("country");
            }
            if (call.param("country_code") != null) {
                account.countryCode = call.param("country_code");
            }
            return ServiceStandIn.success().toString();
        };
        s.handle("apiv1/account/baseinfo", update);
        s.handle("apiv1/account/update", update);
    }

    /** The log-in reply: the account, the shops it owns and its payment keys. */
    static JSONObject login(Store store, Store.Account account) throws Exception {
        JSONArray entities = new JSONArray();
        for (int id : account.entityIds) {
            entities.put(store.entities.get(id));
        }
        return ServiceStandIn.success()
                .put("account_info", accountInfo(account))
                .put("entities", entities)
                .put("pay_keys", store.payKeys());
    }

    /** The account in the field names of the app's AccountInfo. */
    static JSONObject accountInfo(Store.Account account) throws Exception {
        return NotificationEndpoints.putAdviseFlags(account, new JSONObject()
                .put("accountId", String.valueOf(account.id))
                .put("token", account.token)
                .put("userName", account.userName)
                .put("nickname", account.userName)
                .put("phone_number", account.phone)
                .put("country", account.country == null ? "" : account.country)
                .put("cityCode", account.city == null ? "" : account.city)
                .put("avatarName", account.avatarName == null ? "" : account.avatarName)
                .put("number_entities", account.entityIds.size())
                .put("has_owner_entity", account.entityIds.isEmpty() ? 0 : 1)
                .put("cart_product_amount", 0));
    }
}
