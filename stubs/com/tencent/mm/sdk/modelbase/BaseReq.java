/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served by any registry): the base of
 * the requests the app sends to WeChat. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The command type, e.g. 5 for a payment. */
    public abstract int getType();
}
