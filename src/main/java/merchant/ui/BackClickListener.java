/*
 * Forwards each click on its view to ListenerHost.goBack, passing the host given at construction.
 */
package merchant.ui;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final ListenerHost	 owner;

	BackClickListener(ListenerHost host) {
		owner = host;
	}

	public final void onClick(View view) {
		ListenerHost.goBack(owner);
	}

}
