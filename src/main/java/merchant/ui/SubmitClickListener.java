/*
 * Forwards each click on its view to ListenerHost.submit, passing the host given at construction.
 */
package merchant.ui;

import android.view.View;

final class SubmitClickListener implements View.OnClickListener {
	final ListenerHost	 owner;

	SubmitClickListener(ListenerHost host) {
		owner = host;
	}

	public final void onClick(View view) {
		ListenerHost.submit(owner);
	}
}
