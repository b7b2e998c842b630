package merchant.store;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	ActionClickListener(PaymentDialog this$0) {
		owner = this$0;
	}

	@Override
	public final void onClick(View paramView) {
		// Every click goes to PaymentDialog.handleAction; the clicked view is not used.
		owner.handleAction();
	}
}
