/*
 * Wraps a merchant app's account and payment server endpoints and keeps the app's login session
 * state in step with them. Static helpers read and change shared session state held by AppState,
 * AccountAdapter, CartManager and the chat and message managers. applyLoginResponse fills that
 * state after a login and logout tears it down. Instance methods build form parameters, report
 * onStart to a weakly held listener, send the request through the inherited
 * executeRequestWithParams, then parse the reply by action name. Every network callback ends by
 * handing itself back to finishRequest.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.DigestUtil;
import com.wn.wnbase.util.HttpUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import merchant.account.AccountInfo;
import merchant.account.UserProfileResponse;
import merchant.auth.LoginResponse;
import merchant.auth.RegisterResponse;
import merchant.session.BaseResponse;
import merchant.catalog2.MerchantEntity2;
import merchant.cart2.CartManager;
import merchant.data.HttpDataService;
import merchant.data.Request;
import merchant.json.JsonParser;
import merchant.prepay.PrepayResponse;
import merchant.session.AppState;
import merchant.session.UserProfile;
import merchant.session.UserPropertyStore;
import merchant.storage.AccountAdapter;
import merchant.task.TaskController;

/**
 * Request methods share one pattern: report onStart(action), send, then on failure call
 * onFailure(action, status) or on response parse and call onResult. The listener is re-read from
 * its WeakReference in each callback, so a collected listener is skipped without stopping
 * finishRequest.
 */
public class UserAccountManager extends HttpDataManager {

    /**
     * Account whose fields updateAccountInfo sends; it stays null until setAccountInfo is called,
     * and no other method here reads it.
     */
    private AccountInfo accountInfo;

    /**
     * The task controller is only passed to HttpDataManager, which runs and tracks the requests
     * started below.
     */
    public UserAccountManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Reads the account that AccountAdapter has marked current, not AppState's account or this
     * instance's accountInfo field, so it can return a stored account even after logout has
     * cleared AppState.
     */
    public static AccountInfo getAccountInfo() {
        return AccountAdapter.getInstance().getCurrentAccount();
    }

    public static void applyLoginResponse(LoginResponse aResponse) {
        // The account object from the response becomes the session account; currentFlag set to 1
        // marks it as the current one before it is saved.
        AccountInfo account = aResponse.getAccountInfo();
        account.currentFlag = 1;
        AppState.getInstance().setHasLogined(true);
        AppState.getInstance().setAccountInfo(account);
        AppState.getInstance().setPayKey(aResponse.getPayKeys());
        // Seeds the cart badge count from the login reply so the cart shows the server's product
        // total without a separate cart query.
        CartManager.getInstance().setCartCount(aResponse.getAccountInfo().getCart_product_amount());

        // Saves the account first and then marks its id current, so the current-account lookup in
        // getAccountInfo finds a stored record.
        AccountAdapter.getInstance().saveAccount(account);
        AccountAdapter.getInstance().setCurrentAccount(account.getAccountId());
        // The entity is taken only when the configured app type equals "wnentity", ignoring case,
        // and the reply holds at least one entity; only the first array element is used. Other app
        // types keep whatever entity AppState already had.
        if ("wnentity".equalsIgnoreCase(WNBaseApplication.getGlobalConfig().getAppType())
                && aResponse.getEntities() != null
                && aResponse.getEntities().length > 0) {
            AppState.getInstance().setEntity(aResponse.getEntities()[0]);
        }
        // login to XMPP
        if (WNBaseApplication.getInstance().isTestMode() && account.getAccountId() != null
                && XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.NOT_LOGIN) {
            // The chat user name is the account id with "_customer" appended, e.g. id "42" gives
            // "42_customer". Chat login and the unread-count load run only in test mode, only when
            // chat is NOT_LOGIN, and only when the account id is non-null.
            String username = account.getAccountId() + "_customer";
            String password = "XMPP_PASSWORD_PLACEHOLDER";
            XMPPChatManager.getInstance().login(username, password);
            PublicMessageManager.getInstance().loadUnreadCount();
        }

        // Creates an empty property store only when none exists, so properties kept from an
        // earlier session are not replaced.
        if (AppState.getInstance().getmAccountProperties() == null) {
            AppState.getInstance().setmAccountProperties(new UserPropertyStore());
        }

        // Runs last so the application hook sees every piece of session state set above.
        WNBaseApplication.getInstance().onAccountLoaded();
    }

    /**
     * Stops public messages and the chat service before changing the login flag, then clears the
     * token, the session account, notifications and carts in that order.
     */
    public static void logout() {
        PublicMessageManager.getInstance().reset();

        XMPPChatManager.getInstance().stopService();

        AppState.getInstance().setHasLogined(false);
        // Only the token is cleared and the record is saved again; the stored account stays in
        // AccountAdapter, so getAccountInfo can still return it after logout.
        AccountInfo account = AccountAdapter.getInstance().getCurrentAccount();
        if (account != null) {
            account.setToken(null);
            AccountAdapter.getInstance().saveAccount(account);
        }
        // AppState's account is set to null before onLoggedOut, so code run by that hook sees a
        // logged-out session.
        AppState.getInstance().setAccountInfo(null);
        WNBaseApplication.getInstance().onLoggedOut();

        NotificationStatus.getInstance().clearNewNotification();

        // clear carts after logout
        try {
            CartManager.getInstance().clearCarts();
            CartManager.getInstance().clearSelectedProducts();
        } catch (Exception e) {

        }
    }

    /**
     * True when AppState holds a current entity, whatever the account state.
     */
    public static boolean hasEntity() {
        return (AppState.getInstance().getEntity() != null);
    }

    /**
     * Requires both ids to match. With no current entity, entityId stays 0, so a call with
     * aEntityId 0 and the matching account id returns true, while any other entity id returns
     * false. With no account it returns false.
     */
    public static boolean isAccountAndEntity(int aAccountId, int aEntityId) {
        if (AppState.getInstance().getAccountInfo() != null) {
            // The stored account id is a string; NumberUtil.toInt converts it so it can be
            // compared with the int argument.
            int accountId = NumberUtil.toInt(AppState.getInstance().getAccountInfo()
                    .getAccountId());
            int entityId = 0;
            if (AppState.getInstance().getEntity() != null) {
                entityId = AppState.getInstance().getEntity().getEntity_id();
            }
            if ((aAccountId == accountId) && (aEntityId == entityId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * 指定用户身份和可选商铺身份是否与当前用户与商铺身份一致
     */
    public static boolean isAccountAndOptionalEntity(int aAccountId, int aEntityId) {
        AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
        if (accountInfo == null) {
            return false;
        }
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        // With no current entity, only the account id is compared and aEntityId is ignored; e.g.
        // (42, 7) is true for account "42" when no entity is set.
        if (entity == null) {
            return aAccountId == NumberUtil.toInt(accountInfo.getAccountId());
        } else {
            return aAccountId == NumberUtil.toInt(accountInfo.getAccountId())
                    && aEntityId == entity.getEntity_id();
        }

    }

    /**
     * 更新基本信息
     */
    public void updateBaseInfo(UserProfile aUserProfile,
                               final WeakReference<HttpCallback> listenerRef) {
        UserProfile userProfile = aUserProfile;
        // Only non-empty fields are added, so the server gets only the fields the caller filled
        // in.
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        if (!StringUtils.isEmpty(userProfile.phoneNumber))
            values.add(new BasicNameValuePair("cellphone_no", userProfile.phoneNumber));
        // A nickname always wins. Without one, a masked phone number becomes the user name: the
        // first three and last three characters around five asterisks. e.g. "13812345678" gives
        // "138*****678". The phone number must have at least three characters, or substring
        // throws.
        if (!StringUtils.isEmpty(userProfile.nickName)) {
            values.add(new BasicNameValuePair("user_name", userProfile.nickName));
        } else if (!StringUtils.isEmpty(userProfile.phoneNumber)) {
            String userName = userProfile.phoneNumber.substring(0, 3);
            userName += "*****";
            userName += userProfile.phoneNumber.substring(userProfile.phoneNumber.length() - 3,
                    userProfile.phoneNumber.length());
            values.add(new BasicNameValuePair("user_name", userName));
        }
        // The password is sent only as a DigestUtil digest of the raw text, without trimming,
        // unlike loginWithPassword, which trims before hashing.
        if (!StringUtils.isEmpty(userProfile.userPassword))
            values.add(new BasicNameValuePair("password", DigestUtil
                    .digest(userProfile.userPassword)));
        // 编辑头像
        if (userProfile.userAvatarImage != null
                && userProfile.userAvatarImage.bitmap != null) {
            // The bitmap is sent as a Base64 string together with a generated ".jpg" file name;
            // both are sent only when a bitmap is present.
            String userAvatarBase64 = StringUtils
                    .bitmapToBase64(userProfile.userAvatarImage.bitmap);
            values.add(new BasicNameValuePair("avatar_data", userAvatarBase64));
            String imageName = ImageUtil.createImageName(".jpg");
            values.add(new BasicNameValuePair("avatar_name", imageName));
        }
        // City is checked only for null, so an empty city string is still sent, unlike the other
        // fields, which must be non-empty.
        if (userProfile.userCity != null)
            values.add(new BasicNameValuePair("city", userProfile.userCity));
        if (!StringUtils.isEmpty(userProfile.countryCode))
            values.add(new BasicNameValuePair("country_code", userProfile.countryCode));
        if (!StringUtils.isEmpty(userProfile.country))
            values.add(new BasicNameValuePair("country", userProfile.country));

        String action = "account_update";
        String uri = "apiv1/account/baseinfo";
        // onStart runs before the request starts and only if the listener is still alive.
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        // The reply is routed by the "account_update" action inside handleResponse and parsed as a
        // BaseResponse.
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        // finishRequest runs on both paths, even when the listener is gone, so the
                        // manager's bookkeeping for this callback is always released.
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            handleResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * 注册的时候校验短信验证码是否有效
     */
    public void verifyRegisterCode(String code, UserProfile aUserProfile,
                                   final WeakReference<HttpCallback> listenerRef) {
        // Cookie persistence is turned on before the request, which keeps the server session
        // cookie across the verify and sign-up calls.
        HttpDataService.setCookiePersistence(true);

        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair cellphone_nov = new BasicNameValuePair(
                "cellphone_no", aUserProfile.phoneNumber);
        BasicNameValuePair verify_codev = new BasicNameValuePair(
                "verify_code", code);
        values.add(cellphone_nov);
        values.add(verify_codev);

        // The "register_verify" action makes handleResponse parse a RegisterResponse and report
        // its isSuccess flag and getError_message text.
        String action = "register_verify";
        String uri = "apiv1/account/verification";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            handleResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * 注册账户
     */
    public void signUp(UserProfile aUserProfile,
                       final WeakReference<HttpCallback> listenerRef) {
        // Sends only the phone number and country code; handleResponse reports the "register"
        // reply using isSuccess and getErrorMsg.
        HttpDataService.setCookiePersistence(true);

        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair cellphone_nov = new BasicNameValuePair(
                "cellphone_no", aUserProfile.phoneNumber);
        BasicNameValuePair country_codev = new BasicNameValuePair(
                "country_code", aUserProfile.countryCode);
        values.add(cellphone_nov);
        values.add(country_codev);

        String action = "register";
        String uri = "apiv1/account/signup";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        Log.d("UserAccountManager", aResponse);
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            handleResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * Same request as signUp with the same "register" action, but the country code is fixed to
     * "CN".
     */
    public void signUpByPhone(String aPhoneNumber,
                              final WeakReference<HttpCallback> listenerRef) {
        HttpDataService.setCookiePersistence(true);

        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair cellphone_nov = new BasicNameValuePair(
                "cellphone_no", aPhoneNumber);
        BasicNameValuePair country_codev = new BasicNameValuePair(
                "country_code", "CN");
        values.add(cellphone_nov);
        values.add(country_codev);

        String action = "register";
        String uri = "apiv1/account/signup";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        Log.d("UserAccountManager", aResponse);
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            handleResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * 用Token登录
     */
    public void loginWithToken(String aToken, final WeakReference<HttpCallback> listenerRef) {
        // Uses the same "authenticate" endpoint and "login" action as loginWithPassword, but sends
        // a stored token instead of credentials.
        HttpDataService.setCookiePersistence(true);
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair basValue = new BasicNameValuePair("token", aToken);

        values.add(basValue);
        String action = "login";
        String uri = "apiv1/account/authenticate";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            handleResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    public void queryAccount(int aAccountId, final WeakReference<HttpCallback> listenerRef) {
        // The account id goes in the query string and no body parameters are sent on this GET.
        String uri = "apiv1/account/query?account_id=" + aAccountId;
        String action = "query_account";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        executeRequestWithParams(uri, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onResponse(int aStatusCode, String aResponse) {
                HttpCallback listener = listenerRef
                        .get();
                if (listener != null) {
                    UserProfileResponse response = new UserProfileResponse();
                    // Uses the inherited overload that fills the given UserProfileResponse from
                    // the reply, instead of this class's action-based handleResponse.
                    handleResponse(action, listener, aResponse, response);
                }
                UserAccountManager.super.finishRequest(this);
            }

            @Override
            public void onFailure(int aStatusCode, Exception e) {
                HttpCallback listener = listenerRef
                        .get();
                if (listener != null) {
                    listener.onFailure(action, aStatusCode);
                }
                UserAccountManager.super.finishRequest(this);
            }
        });
    }


    public void queryProfile(int aAccountId, boolean aMemberQuery,
                             final WeakReference<HttpCallback> listenerRef) {
        // The flag becomes 1 or 0 in the query; e.g. account 42 with true gives
        // "apiv1/account/profile?account_id=42&member_query=1".
        String uri = "apiv1/account/profile?account_id=" + aAccountId;
        if (aMemberQuery) {
            uri += "&member_query=1";
        } else {
            uri += "&member_query=0";
        }
        String action = "query_profile";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, null, HttpMethod.GET,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            UserProfileResponse response = new UserProfileResponse();
                            // Names the outer instance explicitly because the call is made inside
                            // the anonymous callback.
                            UserAccountManager.this.handleResponse(action, listener,
                                    aResponse, response);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * Picks the response type by action name, ignoring case. A parse exception reports false with
     * a fixed message and a null response. An action matching no branch produces no onResult call.
     */
    private void handleResponse(String action, HttpCallback aListener, String aResponse) {
        HttpCallback listener = aListener;
        if (listener != null) {
            // For "login", success is true whenever parsing succeeds; the response's own success
            // flag is not read here, so callers must inspect the LoginResponse themselves.
            if (action.equalsIgnoreCase("login")) { //登录响应
                LoginResponse response = new LoginResponse();
                try {
                    JsonParser.parse(aResponse, response);
                } catch (Exception e) {
                    listener.onResult(action, false, "Parse error", null);
                    return;
                }
                listener.onResult(action, true, null, response);
            } else if (action.equalsIgnoreCase("register")) { //注册响应
                RegisterResponse response = new RegisterResponse();
                try {
                    JsonParser.parse(aResponse, response);
                } catch (Exception e) {
                    listener.onResult(action, false, "Parse error", null);
                    return;
                }

                // Register replies carry the server's success flag and getErrorMsg text to the
                // listener.
                listener.onResult(action, response.isSuccess(),
                        response.getErrorMsg(), response);
            } else if (action.equalsIgnoreCase("register_verify")) {//注册前短信验证响应
                RegisterResponse response = new RegisterResponse();
                try {
                    JsonParser.parse(aResponse, response);
                } catch (Exception e) {
                    listener.onResult(action, false, "SMS verify parse error", null);
                    return;
                }

                // Verification replies use getError_message, a different accessor from the
                // register branch above.
                listener.onResult(action, response.isSuccess(),
                        response.getError_message(), response);
            } else if (action.equalsIgnoreCase("account_update")) {//更新用户信息返回
                BaseResponse response = new BaseResponse();
                try {
                    JsonParser.parse(aResponse, response);
                } catch (Exception e) {
                    listener.onResult(action, false, "User info update parse error", null);
                    return;
                }

                // Used by updateBaseInfo; updateAccountInfo uses the same action but is parsed by
                // parseUpdateResponse instead.
                listener.onResult(action, response.isSuccess(), response.getError_message(),
                        response);
            } else if (action.equalsIgnoreCase("login")) {
                LoginResponse response = new LoginResponse();
                try {
                    JsonParser.parse(aResponse, response);
                } catch (Exception e) {
                    listener.onResult(action, false, "login parse error", null);
                    return;
                }

                listener.onResult(action, response.isSuccess(),
                        response.getError_message(), response);
            }
        }
    }

    public void loginWithPassword(String account, String password,
                                  final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair ent_accountv = new BasicNameValuePair(
                "cellphone_no", account);

        // The password is trimmed and then digested, so leading or trailing spaces typed by the
        // user do not change the hash.
        BasicNameValuePair passwordv = new BasicNameValuePair("password",
                DigestUtil.digest(password.trim()));

        values.add(ent_accountv);
        values.add(passwordv);

        // Runs the shared auth preparation before the request; fetchSmsCode and
        // checkVerificationCode do the same.
        HttpDataManager.prepareAuthRequest();
        String action = "login";
        String uri = "apiv1/account/authenticate";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            handleResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * The phone number is sent in the POST body; the reply is parsed as a RegisterResponse.
     */
    public void fetchSmsCode(String accountNo,
                             final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair ent_accountv = new BasicNameValuePair(
                "cellphone_no", accountNo);
        values.add(ent_accountv);
        HttpDataManager.prepareAuthRequest();
        String action = "fetch_sms_code";
        String uri = "apiv1/account/generateverifycode?cellphone_no=";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }

                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            // parseSignUpResponse reports success whenever the JSON parses,
                            // whatever the server's flag says.
                            parseSignUpResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Sends the phone number and code; the reply is read as a LoginResponse with success meaning
     * only that it parsed.
     */
    public void checkVerificationCode(String phoneNumber, String verifyCode,
                                      final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair ent_accountv = new BasicNameValuePair(
                "cellphone_no", phoneNumber);
        BasicNameValuePair verifyCodev = new BasicNameValuePair("verify_code",
                verifyCode);
        values.add(ent_accountv);
        values.add(verifyCodev);

        HttpDataManager.prepareAuthRequest();
        String action = "check_verification_code";
        String uri = "apiv1/account/verification?cellphone_no=&verify_code=";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            // Unlike verifyRegisterCode, this path does not turn on cookie
                            // persistence.
                            parseLoginResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * Both values are sent exactly as given, with no digesting here, so the caller decides how
     * each password is encoded.
     */
    public void resetPassword(String plainPassword, String password,
                              final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair passwordv = new BasicNameValuePair("password",
                password);
        BasicNameValuePair plainpasswordv = new BasicNameValuePair(
                "plain_password", plainPassword);
        values.add(passwordv);
        values.add(plainpasswordv);

        String action = "reset_password";
        String uri = "apiv1/account/update";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            parseUserInfoResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Success means only that the JSON parsed; server error flags inside the RegisterResponse are
     * left for the listener to read.
     */
    private void parseSignUpResponse(String action, HttpCallback aListener,
                                     String aResponse) {
        HttpCallback listener = aListener;
        if (listener != null) {
            try {
                RegisterResponse response = new RegisterResponse();
                JsonParser.parse(aResponse, response);
                listener.onResult(action, true, null, response);
            } catch (Exception e) {
                listener.onResult(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Same parse-only rule as parseSignUpResponse, producing a LoginResponse.
     */
    private void parseLoginResponse(String action, HttpCallback aListener,
                                    String aResponse) {
        HttpCallback listener = aListener;
        if (listener != null) {
            try {
                LoginResponse response = new LoginResponse();
                JsonParser.parse(aResponse, response);
                listener.onResult(action, true, null, response);
            } catch (Exception e) {
                listener.onResult(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Used by resetPassword; any parse exception reports false with a null response.
     */
    private void parseUserInfoResponse(String action, HttpCallback aListener,
                                       String aResponse) {
        HttpCallback listener = aListener;
        if (listener != null) {
            try {
                BaseResponse response = new BaseResponse();
                JsonParser.parse(aResponse, response);
                listener.onResult(action, true, null, response);
            } catch (Exception e) {
                listener.onResult(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Must be called before updateAccountInfo, which reads this field without a null check.
     */
    public void setAccountInfo(AccountInfo anAccountInfo) {
        this.accountInfo = anAccountInfo;
    }

    public void updateAccountInfo(final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();

        // The account's password value is sent unchanged as both "password" and "plain_password".
        if (!TextUtils.isEmpty(accountInfo.getPassword())) {
            BasicNameValuePair passwordv = new BasicNameValuePair("password",
                    accountInfo.getPassword());
            BasicNameValuePair plainpasswordv = new BasicNameValuePair(
                    "plain_password", accountInfo.getPassword());

            values.add(passwordv);
            values.add(plainpasswordv);
        }

        if (!TextUtils.isEmpty(accountInfo.getUserName())) {
            values.add(new BasicNameValuePair("user_name", accountInfo
                    .getUserName()));
        }

        // Avatar fields are sent only as a pair; a name without data, or data without a name,
        // sends neither.
        if (!TextUtils.isEmpty(accountInfo.getAvatarName())
                && !TextUtils.isEmpty(accountInfo.getAvatarData())) {
            BasicNameValuePair avatar_name = new BasicNameValuePair("avatar_name", accountInfo
                    .getAvatarName());
            BasicNameValuePair avatar_data = new BasicNameValuePair("avatar_data", accountInfo
                    .getAvatarData());
            values.add(avatar_name);
            values.add(avatar_data);
        }

        // The account's city code is sent under the same "city" key that updateBaseInfo uses.
        if (!TextUtils.isEmpty(accountInfo.getCityCode())) {
            values.add(new BasicNameValuePair("city", accountInfo.getCityCode()));
        }

        String action = "account_update";
        // Posts to the same "update" endpoint as resetPassword but with the "account_update"
        // action name.
        String uri = "apiv1/account/update";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }

                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            // Parse-only success check, like the other parse helpers, with a
                            // BaseResponse.
                            parseUpdateResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });
    }

    private void parseUpdateResponse(String action, HttpCallback aListener,
                                     String aResponse) {
        HttpCallback listener = aListener;
        if (listener != null) {
            try {
                BaseResponse response = new BaseResponse();
                JsonParser.parse(aResponse, response);
                listener.onResult(action, true, null, response);
            } catch (Exception e) {
                listener.onResult(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Both values are passed through as strings and sent without checks.
     */
    public void updateNewMsgStatus(String newMessageAdviseType,
                                   String newMessageAdviseStatus, final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("new_message_advise_type",
                newMessageAdviseType));
        values.add(new BasicNameValuePair("new_message_advise_status",
                newMessageAdviseStatus));

        String action = "new_msg_advise_status";
        String uri = "apiv1/account/updatenewmsgstatus";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(uri, values, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int aStatusCode, Exception aException) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            listener.onFailure(action, aStatusCode);
                        }

                        UserAccountManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int aStatusCode, String aResponse) {
                        HttpCallback listener = listenerRef
                                .get();
                        if (listener != null) {
                            parseMsgAdviseResponse(action, listener, aResponse);
                        }
                        UserAccountManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Reports success whenever the BaseResponse parses; the server's own flag is left for the
     * listener.
     */
    private void parseMsgAdviseResponse(String action, HttpCallback aListener,
                                        String aResponse) {
        HttpCallback listener = aListener;
        if (listener != null) {
            try {
                BaseResponse response = new BaseResponse();
                JsonParser.parse(aResponse, response);
                listener.onResult(action, true, null, response);
            } catch (Exception e) {
                listener.onResult(action, false, "Parse error", null);
            }
        }
    }

    /**
     * 调用微信支付
     */
    public void payByWeixin(String productAmount, final WeakReference<HttpCallback> listenerRef) {
        // The current entity is read when the call is made, so switching entity changes which one
        // is billed.
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair productAmountBNVP = new BasicNameValuePair("product_amount",
                productAmount);
        // With no current entity the id sent is 0; e.g. amount "12.50" with no entity posts
        // product_amount=12.50 and entity_id=0.
        int entityId = entity == null ? 0 : entity.getEntity_id();
        BasicNameValuePair entityidBNVP = new BasicNameValuePair("entity_id",
                entityId + "");
        values.add(productAmountBNVP);
        values.add(entityidBNVP);

        final String action = "weixin_pay";
        String url = "apiv1/pay/wxpay";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        // READ_NETWORK_ONLY keeps a cached prepay reply from being reused; the reply fills a
        // PrepayResponse through the inherited overload.
        executeRequestWithParams(url, values, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onResponse(int aStatusCode, String aResponse) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    PrepayResponse response = new PrepayResponse();
                    handleResponse(action, listener, aResponse, response);
                }

                UserAccountManager.super.finishRequest(this);
            }

            @Override
            public void onFailure(int aStatusCode, Exception aException) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure(action, aStatusCode);
                }

                UserAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 执行阿里支付
     */
    public void payByAlipay(String productAmount, final WeakReference<HttpCallback> listenerRef) {
        // Builds the same two parameters as payByWeixin and differs only in the endpoint and the
        // "ali_pay" action.
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair productAmountBNVP = new BasicNameValuePair("product_amount",
                productAmount);
        int entityId = entity == null ? 0 : entity.getEntity_id();
        BasicNameValuePair entityidBNVP = new BasicNameValuePair("entity_id",
                entityId + "");
        values.add(productAmountBNVP);
        values.add(entityidBNVP);

        final String action = "ali_pay";
        String url = "apiv1/pay/alipay";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(url, values, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onResponse(int aStatusCode, String aResponse) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    PrepayResponse response = new PrepayResponse();
                    handleResponse(action, listener, aResponse, response);
                }

                UserAccountManager.super.finishRequest(this);
            }

            @Override
            public void onFailure(int aStatusCode, Exception aException) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure(action, aStatusCode);
                }

                UserAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * Builds the same parameters as the other pay methods under the "union_pay" action,
     * network-only, with a PrepayResponse reply.
     */
    public void payByUnionPay(String productAmount, final WeakReference<HttpCallback> listenerRef) {
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        BasicNameValuePair productAmountBNVP = new BasicNameValuePair("product_amount",
                productAmount);
        int entityId = entity == null ? 0 : entity.getEntity_id();
        BasicNameValuePair entityidBNVP = new BasicNameValuePair("entity_id",
                entityId + "");
        values.add(productAmountBNVP);
        values.add(entityidBNVP);

        final String action = "union_pay";
        String url = "apiv1/pay/";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams(url, values, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onResponse(int aStatusCode, String aResponse) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    PrepayResponse response = new PrepayResponse();
                    handleResponse(action, listener, aResponse, response);
                }

                UserAccountManager.super.finishRequest(this);
            }

            @Override
            public void onFailure(int aStatusCode, Exception aException) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure(action, aStatusCode);
                }

                UserAccountManager.super.finishRequest(this);
            }
        });
    }
}
