/*
 * Lazily created singleton supplying the fixed image URL and site name that ShareHelper attaches
 * to QZone, WeChat, Moments and QQ shares.
 */
package com.wn.wnbase.util;

public class ShareConfig {
    private static ShareConfig instance;

    public static synchronized ShareConfig getInstance() {
        if (instance == null) {
            instance = new ShareConfig();
        }
        return instance;
    }

    public String getImageUrl() {
        return "https://static.example/gongyi.png";
    }

    public String getSiteName() {
        return "乐家公益";
    }
}
