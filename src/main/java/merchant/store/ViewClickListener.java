/*
 * Forwards each click, with the clicked view, to the owning payment dialog's handleClick.
 */
package merchant.store;

import android.view.View;

final class ViewClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	ViewClickListener(PaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View view) {
		owner.handleClick(view);
	}
}
