/* Stand-in for ShareSDK (not served by any registry): the SinaWeibo share platform. */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** Weibo share parameters. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
