package merchant.store;

import android.view.View;

final class ViewClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	ViewClickListener(PaymentDialog this$0) {
		owner = this$0;
	}

	@Override
	public final void onClick(View paramView) {
		// The clicked view is forwarded unchanged to PaymentDialog.handleClick.
		owner.handleClick(paramView);
	}
}
