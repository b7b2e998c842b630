/* Stand-in for the UnionPay payment plug-in (not served by any registry), under the vendor's
 * obfuscated name: the plug-in helper a payment context holds; the code only creates it. */
package com.unionpay.mobile.android.plugin;

public class c {
    public c() {
    }
}
