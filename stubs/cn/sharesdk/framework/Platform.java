/* Stand-in for ShareSDK (not served by any registry): a share target. There is no share service:
 * share keeps the parameters (getShareParams) and reports onError to the listener. */
package cn.sharesdk.framework;

import android.content.Context;

public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private PlatformActionListener listener;
    private ShareParams lastParams;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    public Context getContext() {
        return context;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void share(ShareParams params) {
        lastParams = params;
        if (listener != null) {
            listener.onError(this, ACTION_SHARE,
                    new IllegalStateException("no share service for " + getName()));
        }
    }

    /** The parameters of the last share, or null. */
    public ShareParams getShareParams() {
        return lastParams;
    }

    /** What to share; keeps every value set on it. */
    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String titleUrl;
        private String imageUrl;
        private String site;
        private String siteUrl;
        private int shareType;

        public void setTitle(String v) { title = v; }
        public void setText(String v) { text = v; }
        public void setUrl(String v) { url = v; }
        public void setTitleUrl(String v) { titleUrl = v; }
        public void setImageUrl(String v) { imageUrl = v; }
        public void setSite(String v) { site = v; }
        public void setSiteUrl(String v) { siteUrl = v; }
        public void setShareType(int v) { shareType = v; }

        public String getTitle() { return title; }
        public String getText() { return text; }
        public String getUrl() { return url; }
        public String getTitleUrl() { return titleUrl; }
        public String getImageUrl() { return imageUrl; }
        public String getSite() { return site; }
        public String getSiteUrl() { return siteUrl; }
        public int getShareType() { return shareType; }
    }
}
