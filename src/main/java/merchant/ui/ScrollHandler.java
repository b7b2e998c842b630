/*
 * Polls the host view's scroll position at 5 ms intervals for as long as it keeps changing,
 * caching the last value in host.scrollY. Each poll reports the current position to the scroll
 * listener, if one is set, even on the final unchanged reading.
 */
package merchant.ui;

import android.os.Handler;
import android.os.Message;

final class ScrollHandler extends Handler {
    final ScrollWatcherView host;

    ScrollHandler(ScrollWatcherView host) {
        super();
        this.host = host;
    }

    public final void handleMessage(Message msg) {
        int scrollY = host.getScrollY();
        // keep polling while the scroll position is still changing
        if(scrollY != host.scrollY) {
            host.scrollY = scrollY;
           host.handler.sendMessageDelayed(host.handler.obtainMessage(), 5L);
        }
        if(host.scrollListener != null)
            host.scrollListener.onScroll(scrollY);
    }
}
