/* Stand-in for the UnionPay payment SDK's UPPayAssistEx (not served by any registry). There is no
 * UnionPay plug-in on the device: startPay answers PLUGIN_NOT_FOUND, so nothing is paid, and
 * installUPPayPlugin installs nothing, unless a test chose another answer. */
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {
    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_FOUND = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;

    private static int startAnswer = PLUGIN_NOT_FOUND;

    /** Starts the plug-in for the trade number tn in the given mode; answers the plug-in state. */
    public static synchronized int startPay(Context context, String spId, String sysProvider,
            String tn, String mode) {
        return startAnswer;
    }

    /** Installs the plug-in from the SDK's bundled apk; there is none here, so nothing is installed. */
    public static synchronized boolean installUPPayPlugin(Context context) {
        return false;
    }

    /** For tests only: the answer of startPay. */
    public static synchronized void setAnswerForTests(int pluginState) {
        startAnswer = pluginState;
    }
}
