/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served by any registry): the API object
 * made by WXAPIFactory. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Registers the app id; false for a null or empty id. */
    boolean registerApp(String appId);

    /** Hands a request to WeChat; false when no non-empty app id is registered. */
    boolean sendReq(BaseReq req);

    /** Delivers WeChat's answer to the last request sent, if any; false when there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
