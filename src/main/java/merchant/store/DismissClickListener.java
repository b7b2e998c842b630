/*
 * On click, dismisses the owning payment dialog's underlying dialog, and does nothing while that
 * reference is null.
 */
package merchant.store;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	DismissClickListener(PaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View view) {
		if (owner.dialog != null)
			owner.dialog.dismiss();
	}
}
