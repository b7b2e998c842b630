package merchant.store;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	DismissClickListener(PaymentDialog this$0) {
		owner = this$0;
	}

	@Override
	public final void onClick(View paramView) {
		// Clicks that arrive before the dialog exists do nothing.
		if (owner.dialog != null)
			owner.dialog.dismiss();
	}
}
