/*
 * Registers the app with the WeChat SDK each time this receiver gets a broadcast, using the test
 * app id when the application is in test mode and the normal id otherwise.
 */
package com.wn.wnbase.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;

public class WXAppRegister extends BroadcastReceiver {
    public WXAppRegister() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        if (WNBaseApplication.getInstance().isTestMode()) {
            api.registerApp("YOUR_WECHAT_TEST_APP_ID");
        } else {
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }
}
