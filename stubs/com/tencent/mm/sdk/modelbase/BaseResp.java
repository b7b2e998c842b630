/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served by any registry): the base of
 * the responses WeChat hands back; errCode 0 is success. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public static final int ERR_OK = 0;
    public static final int ERR_USER_CANCEL = -2;

    public int errCode;
    public String errStr;

    /** The command type this answers, e.g. 5 for a payment. */
    public abstract int getType();
}
