package merchant.store;

import android.view.View;

final class SelectionClickListener implements View.OnClickListener {
	final FormItemView owner;

	SelectionClickListener(FormItemView this$0) {
		owner = this$0;
	}

	@Override
	public final void onClick(View paramView) {
		// No-op without a listener. The second argument is true exactly when getPayment returns
		// null.
		if (owner.selectionListener != null) {
			boolean bool = owner.getPayment() == null;
			owner.selectionListener.onSelected(owner.getItemType(),
					bool, owner.getVariant(),
					owner.getPayment());
		}
	}
}
