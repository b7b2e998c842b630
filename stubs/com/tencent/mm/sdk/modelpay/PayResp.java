/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served by any registry): the answer to
 * a PayReq, of type 5. */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;

    @Override
    public int getType() {
        return PayReq.TYPE;
    }
}
