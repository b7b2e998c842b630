package com.wn.wnbase.activities;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import merchant.res.AppResources.StringRes;

public class TwitterShareCallback implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// Only Twitter gets the short text. Other platforms keep their parameters unchanged.
		if ("Twitter".equals(platform.getName())) {
			paramsToShare.setText(platform.getContext().getString(StringRes.share_content_short));
		}
	}
}
