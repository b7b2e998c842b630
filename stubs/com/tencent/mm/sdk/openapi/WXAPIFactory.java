/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served by any registry). There is no
 * WeChat app: a payment sent with sendReq is answered, at the next handleIntent, with
 * ERR_USER_CANCEL (cancelled, not paid) unless a test chose another answer. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static int payAnswer = BaseResp.ERR_USER_CANCEL;
    private static BaseReq pendingReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(appId);
    }

    /** For tests only: the errCode WeChat answers payments with (default ERR_USER_CANCEL). */
    public static synchronized void setPayAnswerForTests(int errCode) {
        payAnswer = errCode;
    }

    private static final class Api implements IWXAPI {
        private String appId;

        Api(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String id) {
            appId = id;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null) {
                return false;
            }
            synchronized (WXAPIFactory.class) {
                pendingReq = req;
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            PayResp resp;
            synchronized (WXAPIFactory.class) {
                if (!(pendingReq instanceof PayReq)) {
                    return false;
                }
                resp = new PayResp();
                resp.errCode = payAnswer;
                resp.prepayId = ((PayReq) pendingReq).prepayId;
                pendingReq = null;
            }
            handler.onResp(resp);
            return true;
        }
    }
}
