/*
 * Keeps a new-notification flag in StorageUtil settings as the text "1" or "0". Each mark or clear
 * is followed by posting a Tagged event on the global config.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.NumberUtil;

import merchant.event.Tagged;

public class NotificationStatus {
	private static NotificationStatus instance = new NotificationStatus();

	public static NotificationStatus getInstance() {
		return instance;
	}

	private NotificationStatus() {
	}

	public boolean hasNewNotification() {
		String unreadCount = StorageUtil.readSetting("NEW_NOTIFICATION_FOUND");
		// A setting never written reads as null and counts as no notification; any value that
		// parses above zero counts as new.
		if (unreadCount == null)
			return false;
		return NumberUtil.parseInt(unreadCount) > 0;
	}

	public void markNewNotification() {
		StorageUtil.writeSetting("NEW_NOTIFICATION_FOUND", "1");
		WNBaseApplication.getGlobalConfig().post(new Tagged(10, 2));
	}

	public void clearNewNotification() {
		StorageUtil.writeSetting("NEW_NOTIFICATION_FOUND", "0");
		WNBaseApplication.getGlobalConfig().post(new Tagged(10, 2));
	}

}
