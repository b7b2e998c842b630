/*
 * Click handler that reports the "label" and "href" strings from the host's right-hand label data
 * to the host's result listener, and does nothing when no listener is set.
 */
package merchant.store;

import android.view.View;

final class AltLinkClickListener implements View.OnClickListener {
    final UserNameItemView host;

    AltLinkClickListener(UserNameItemView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        if (host.resultListener != null) {
            host.resultListener.onResult(UserNameItemView.getJsonString(host.rightLabelData, "label"), UserNameItemView.getJsonString(host.rightLabelData, "href"));
        }
    }
}
