/*
 * After each global layout pass, posts a message to the host's handler 5 ms later, which starts a
 * scroll-position poll.
 */
package merchant.ui;

import android.view.ViewTreeObserver;

final class ScrollLayoutListener implements
		ViewTreeObserver.OnGlobalLayoutListener {
	final ScrollWatcherView host;

	ScrollLayoutListener(ScrollWatcherView host) {
		this.host = host;
	}

	public final void onGlobalLayout() {
		host.handler.sendMessageDelayed(host.handler.obtainMessage(), 5L);
	}
}
