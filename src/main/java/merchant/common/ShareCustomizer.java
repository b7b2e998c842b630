/*
 * Hooks into the one-click share flow: when the target platform's name is "Twitter", the share
 * text is replaced with a shorter string resource, and other platforms keep their parameters
 * unchanged.
 */
package merchant.common;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.wn.merchant.R;

public class ShareCustomizer implements ShareContentCustomizeCallback {
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		if ("Twitter".equals(platform.getName())) {
			// Twitter 使用简短的分享文案
			paramsToShare.setText(platform.getContext().getString(R.string.share_content_short));
		}
	}
}
