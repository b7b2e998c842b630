/* Stand-in for ShareSDK (not served by any registry): keeps the context from initSDK, the
 * timeouts, and one Platform per name (QQ, QZone, SinaWeibo, Wechat, WechatMoments, or a plain
 * one for any other name). */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static Context context;
    private static int connTimeout;
    private static int readTimeout;
    private static final HashMap<String, Platform> PLATFORMS = new HashMap<String, Platform>();

    public static synchronized void initSDK(Context c) {
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (app != context) {
            context = app;
            PLATFORMS.clear();
        }
    }

    public static synchronized void stopSDK(Context c) {
        PLATFORMS.clear();
        context = null;
    }

    public static synchronized void setConnTimeout(int ms) {
        connTimeout = ms;
    }

    public static synchronized void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    /** The platform of that name (the same object on each call until stopSDK); null for a null name. */
    public static synchronized Platform getPlatform(final String name) {
        if (name == null) {
            return null;
        }
        Platform p = PLATFORMS.get(name);
        if (p == null) {
            if (QQ.NAME.equals(name)) {
                p = new QQ(context);
            } else if (QZone.NAME.equals(name)) {
                p = new QZone(context);
            } else if (SinaWeibo.NAME.equals(name)) {
                p = new SinaWeibo(context);
            } else if (Wechat.NAME.equals(name)) {
                p = new Wechat(context);
            } else if (WechatMoments.NAME.equals(name)) {
                p = new WechatMoments(context);
            } else {
                p = new Platform(context) {
                    @Override
                    public String getName() {
                        return name;
                    }
                };
            }
            PLATFORMS.put(name, p);
        }
        return p;
    }
}
