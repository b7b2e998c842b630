/*
 * Passes the position of a clicked adapter item to the owning payment dialog's selectItem; view
 * and id are ignored.
 */
package merchant.store;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final PaymentDialog owner;

	ItemClickListener(PaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
								  int position, long id) {
		owner.selectItem(position);
	}
}
