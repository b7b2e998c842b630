/*
 * Replaces the share text with the short share-content string when the target platform's name is
 * "Twitter" and leaves every other platform's parameters untouched.
 */
package com.wn.wnbase.activities;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.wn.merchant.R;

public class TwitterShareCallback implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		if ("Twitter".equals(platform.getName())) {
			paramsToShare.setText(platform.getContext().getString(R.string.share_content_short));
		}
	}
}
