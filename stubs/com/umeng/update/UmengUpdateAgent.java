/* Stand-in for Umeng's update service (not served by any registry): there is no update server, so
 * an update check finds nothing and shows nothing. */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void update(Context context) {
    }
}
