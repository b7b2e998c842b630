/* Stand-in for the Baidu push SDK (not served by any registry): a notification builder that
 * keeps the layout, view ids, flags, defaults and icons it is given. */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {
    private final int layoutId;
    private final int iconViewId;
    private final int titleViewId;
    private final int textViewId;
    private int notificationFlags;
    private int notificationDefaults;
    private int statusbarIcon;
    private int layoutDrawable;

    public CustomPushNotificationBuilder(int layoutId, int iconViewId, int titleViewId,
            int textViewId) {
        this.layoutId = layoutId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.textViewId = textViewId;
    }

    public void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        notificationDefaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        statusbarIcon = icon;
    }

    public void setLayoutDrawable(int drawable) {
        layoutDrawable = drawable;
    }
}
