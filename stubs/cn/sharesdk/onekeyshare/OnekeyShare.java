/* Stand-in for ShareSDK's OnekeyShare (not served by any registry): collects what to share; show
 * shares it to the platform set with setPlatform, or else first lets the user pick one from a
 * plain list. The customize callback runs on the parameters before each share. */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Copies the title, text, urls, image and site into fresh share parameters for the chosen
 * platform, runs the customize callback on them, then shares. Comment, location, silent,
 * dialog-mode, SSO and edit-page settings are stored but never read. No edit page appears, unlike
 * the library's OnekeyShare.
 */
public class OnekeyShare {
    private static final String[] PLATFORMS = {
            Wechat.NAME, WechatMoments.NAME, SinaWeibo.NAME, QQ.NAME, QZone.NAME };

    private String title;
    private String text;
    private String url;
    private String titleUrl;
    private String imageUrl;
    private String site;
    private String comment;
    private float latitude;
    private float longitude;
    private boolean silent;
    private boolean dialogMode;
    private boolean ssoDisabled;
    private String platform;
    private View editPageBackground;
    private ShareContentCustomizeCallback customizeCallback;

    public void setTitle(String v) { title = v; }
    public void setText(String v) { text = v; }
    public void setUrl(String v) { url = v; }
    public void setTitleUrl(String v) { titleUrl = v; }
    public void setImageUrl(String v) { imageUrl = v; }
    public void setSite(String v) { site = v; }
    public void setComment(String v) { comment = v; }
    public void setLatitude(float v) { latitude = v; }
    public void setLongitude(float v) { longitude = v; }
    public void setSilent(boolean v) { silent = v; }
    public void setDialogMode() { dialogMode = true; }
    public void disableSSOWhenAuthorize() { ssoDisabled = true; }
    public void setPlatform(String name) { platform = name; }
    public void setEditPageBackground(View v) { editPageBackground = v; }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback cb) {
        customizeCallback = cb;
    }

    public void show(Context context) {
        ShareSDK.initSDK(context);
        if (platform != null) {
            shareTo(platform);
            return;
        }
        new AlertDialog.Builder(context)
                .setItems(PLATFORMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareTo(PLATFORMS[which]);
                    }
                })
                .show();
    }

    private void shareTo(String name) {
        Platform p = ShareSDK.getPlatform(name);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText(text);
        sp.setUrl(url);
        sp.setTitleUrl(titleUrl);
        sp.setImageUrl(imageUrl);
        sp.setSite(site);
        if (customizeCallback != null) {
            customizeCallback.onShare(p, sp);
        }
        p.share(sp);
    }
}
