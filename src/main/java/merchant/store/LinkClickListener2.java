/*
 * Click handler that reports the "label" and "href" strings from the host's left-hand label data
 * to the host's result listener, and does nothing when no listener is set.
 */
package merchant.store;

import android.view.View;

final class LinkClickListener2 implements View.OnClickListener {
    final UserNameItemView host;

    LinkClickListener2(UserNameItemView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        if (host.resultListener != null) {
            host.resultListener.onResult(UserNameItemView.getJsonString(host.leftLabelData, "label"), UserNameItemView.getJsonString(host.leftLabelData, "href"));
        }
    }
}
