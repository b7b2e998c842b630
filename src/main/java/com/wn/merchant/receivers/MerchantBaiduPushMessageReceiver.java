/*
 * Supplies this app's package name to the shared Baidu push receiver base.
 */
package com.wn.merchant.receivers;

import com.wn.wnbase.receivers.BaiduPushMessageReceiver;

public class MerchantBaiduPushMessageReceiver extends BaiduPushMessageReceiver {
	@Override
	protected String getAppPackageName() {
		return "com.wn.merchant";
	}
}
