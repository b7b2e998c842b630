/*
 * Shares a title, text and link to QQ, QZone, WeChat, WeChat Moments or Sina Weibo through
 * ShareSDK, and serves ShareDialog as its ShareChannel, whose getters return the ShareSDK platform
 * names. share picks parameters per platform by a case-insensitive name match, and any other name
 * opens the OnekeyShare dialog. The four platforms other than Weibo need setShareInfo first,
 * because their image and site come from ShareConfig; without it the call does nothing. Platform
 * results come back through the PlatformActionListener methods and are posted to UIHandler with a
 * status code.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareHelper implements Handler.Callback, PlatformActionListener, ShareChannel {
    private Context context;
    private static ShareHelper instance;
    public static final String QQ_NAME = QQ.NAME;
    public static final String WECHAT_NAME = Wechat.NAME;
    public static final String WEIBO_NAME = SinaWeibo.NAME;
    public static final String MOMENTS_NAME = WechatMoments.NAME;
    public static final String QZONE_NAME = QZone.NAME;

    @Override
    public String getWechatChannel() {
        return WECHAT_NAME;
    }

    @Override
    public String getMomentsChannel() {
        return MOMENTS_NAME;
    }

    @Override
    public String getWeiboChannel() {
        return WEIBO_NAME;
    }

    @Override
    public String getQqChannel() {
        return QQ_NAME;
    }

    @Override
    public String getQzoneChannel() {
        return QZONE_NAME;
    }

    /**
     * Customizer that leaves every platform's parameters unchanged.
     */
    public class EmptyShareCustomizer implements ShareContentCustomizeCallback {

        @Override
        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        }
    }

    private ShareConfig shareInfo;

    private ShareHelper(Context context) {
        this.context = context;
    }

    /**
     * The context given to the first call is kept for good; contexts passed to later calls are
     * ignored.
     */
    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShareHelper(context);
        }
        return instance;
    }

    public ShareHelper setShareInfo(ShareConfig shareInfo) {
        this.shareInfo = shareInfo;
        return this;
    }

    /**
     * Base parameters shared by every platform branch; each branch then adds or overrides fields.
     */
    private Platform.ShareParams createShareParams(String title, String content, String shareUrl) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(content);
        params.setUrl(shareUrl);
        return params;
    }

    private void shareTo(String channel, Platform.ShareParams params) {
        // The SDK is initialized with the stored context on every share, before the platform is
        // looked up.
        ShareSDK.initSDK(context);
        Platform platform = ShareSDK.getPlatform(channel);
        //设置分享事件回调
        platform.setPlatformActionListener(this);
        // 执行分享
        platform.share(params);
    }

    @Override
    public void share(String channel, String title, String text, String link) {
        if (QZONE_NAME.equalsIgnoreCase(channel)) {
            if (shareInfo != null) {
                Platform.ShareParams sp = createShareParams(title, text, link);
                sp.setTitleUrl(link);
                sp.setImageUrl(shareInfo.getImageUrl());
                sp.setSite(shareInfo.getSiteName());
                sp.setSiteUrl(link);
                shareTo(QZone.NAME, sp);
            }
        } else if (WECHAT_NAME.equalsIgnoreCase(channel)) {
            if (shareInfo != null) {
                Platform.ShareParams sp = createShareParams(title, text, link);
                sp.setImageUrl(shareInfo.getImageUrl());
                sp.setShareType(4);
                shareTo(Wechat.NAME, sp);
            }
        } else if (MOMENTS_NAME.equalsIgnoreCase(channel)) {
            if (shareInfo != null) {
                Platform.ShareParams sp = createShareParams(title, text, link);
                sp.setImageUrl(shareInfo.getImageUrl());
                // For Moments the title is replaced by title and text joined with a space, so A
                // and B become A B.
                sp.setTitle(title + " " + text);
                sp.setShareType(4);
                shareTo(WechatMoments.NAME, sp);
            }
        } else if (QQ_NAME.equalsIgnoreCase(channel)) {
            if (shareInfo != null) {
                Platform.ShareParams sp = createShareParams(title, text, link);
                sp.setImageUrl(shareInfo.getImageUrl());
                sp.setTitleUrl(link);
                shareTo(QQ.NAME, sp);
            }
        } else if (WEIBO_NAME.equalsIgnoreCase(channel)) {
            // Weibo uses its own parameter type, sets no image or site and needs no shareInfo.
            SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
            sp.setTitle(title);
            sp.setText(text);
            sp.setUrl(link);
            shareTo(SinaWeibo.NAME, sp);
        } else {
            // An unrecognized channel, including null, goes to OnekeyShare in dialog mode with the
            // same title, text and link.
            OnekeyShare oks = new OnekeyShare();
            oks.setTitle(title);
            oks.setText(text);
            oks.setDialogMode();
            oks.setPlatform(channel);
            oks.setUrl(link);

            oks.setShareContentCustomizeCallback(new EmptyShareCustomizer());
            oks.show(context);
        }
    }

    /**
     * Packs a result for UIHandler: arg1 holds the status (1 complete, 2 error, 3 cancel), arg2
     * the action and obj the platform.
     */
    private Message buildMessage(Platform platform, int action, int status) {
        Message msg = new Message();
        msg.arg1 = status;
        msg.arg2 = action;
        msg.obj = platform;
        return msg;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        UIHandler.sendMessage(buildMessage(platform, action, 1), this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        UIHandler.sendMessage(buildMessage(platform, action, 2), this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        UIHandler.sendMessage(buildMessage(platform, action, 3), this);
    }

    /**
     * Returns false for every status, so posted results are not handled here.
     */
    @Override
    public boolean handleMessage(Message message) {

        return false;
    }
}
