/*
 * On a confirm click, takes the item type, a flag set when the payment data is null, the variant
 * and the payment data from the form item, and passes them to its selection listener if one is
 * set.
 */
package merchant.store;

import android.view.View;

final class SelectionClickListener implements View.OnClickListener {
	final FormItemView owner;

	SelectionClickListener(FormItemView itemView) {
		owner = itemView;
	}

	@Override
	public final void onClick(View view) {
		if (owner.selectionListener != null) {
			boolean noPayment = owner.getPayment() == null;
			owner.selectionListener.onSelected(owner.getItemType(),
					noPayment, owner.getVariant(),
					owner.getPayment());
		}
	}
}
