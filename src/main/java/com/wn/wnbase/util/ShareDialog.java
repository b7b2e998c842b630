/*
 * Shows a bottom dialog of share tiles, maps each tapped tile to a channel name from its
 * ShareChannel and shares the stored title, text and link. Callers must call setChannels and
 * setShareContent before a tap. A tap while any of the three values is empty does nothing and
 * leaves the dialog open. onCreate stretches the window to the full display width at the bottom.
 */
package com.wn.wnbase.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.wn.merchant.R;

public class ShareDialog extends CommonDialog implements View.OnClickListener {
    /**
     * Supplies the channel names and does the sharing; it is set through setChannels.
     */
    private ShareChannel channels;

    public void setChannels(ShareChannel channels) {
        this.channels = channels;
    }

    /**
     * Wires all six tiles to this listener and installs the content with zero padding.
     */
    @SuppressLint("InflateParams")
    private ShareDialog(Context context, int dialogStyle) {
        super(context, dialogStyle);
        this.context = context;
        View contentView = getLayoutInflater().inflate(
                R.layout.dialog_cotent_share, null);
        View shareQQ = contentView.findViewById(R.id.ly_share_qq);
        View shareQZone = contentView.findViewById(R.id.ly_share_qzone);
        View moreOption = contentView.findViewById(R.id.ly_share_more_option);
        View shareSinaWeibo = contentView.findViewById(R.id.ly_share_sina_weibo);
        View shareWeichat = contentView.findViewById(R.id.ly_share_weichat);
        View shareWeichatMoment = contentView.findViewById(R.id.ly_share_weichat_moment);
        shareQQ.setOnClickListener(this);
        shareQZone.setOnClickListener(this);
        moreOption.setOnClickListener(this);
        shareSinaWeibo.setOnClickListener(this);
        shareWeichat.setOnClickListener(this);
        shareWeichatMoment.setOnClickListener(this);
        setContentWithPadding(contentView, 0);
    }

    public ShareDialog(Context context) {
        // The public constructor always applies the dialog_bottom style.
        this(context,R.style.dialog_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        // getWidth of the default display gives the full screen width in pixels.
        params.width = display.getWidth();
        getWindow().setAttributes(params);
    }

    private String shareTitle;
    private String shareText;
    private String shareUrl;

    public void setShareContent(String title, String text, String url) {
        shareTitle = title;
        shareText = text;
        shareUrl = url;
    }

    private Context context;

    @Override
    public void onClick(View view) {
        // After a share the dialog is dismissed. The more option tile has no branch, so a ready
        // tap on it only dismisses.
        if (isContentReady()) {
            int viewId = view.getId();
            if (viewId == R.id.ly_share_weichat) {
                shareTo(channels.getWechatChannel());
            } else if (viewId == R.id.ly_share_weichat_moment) {
                shareTo(channels.getMomentsChannel());
            } else if (viewId == R.id.ly_share_sina_weibo) {
                shareTo(channels.getWeiboChannel());
            } else if (viewId == R.id.ly_share_qq) {
                shareTo(channels.getQqChannel());
            } else if (viewId == R.id.ly_share_qzone) {
                shareTo(channels.getQzoneChannel());
            }
            dismiss();
        }
    }

    private void shareTo(String channel) {
        channels.share(channel, shareTitle, shareText, shareUrl);
    }

    /**
     * All three values must be non-null and non-empty.
     */
    private boolean isContentReady() {
        return !TextUtils.isEmpty(shareTitle)
                && !TextUtils.isEmpty(shareText)
                && !TextUtils.isEmpty(shareUrl);
    }
}
