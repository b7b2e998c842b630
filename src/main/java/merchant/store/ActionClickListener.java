/*
 * Forwards a click on any attached view to the owning payment dialog's handleAction.
 */
package merchant.store;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	ActionClickListener(PaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View view) {
		owner.handleAction();
	}
}
