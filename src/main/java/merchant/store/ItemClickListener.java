package merchant.store;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final PaymentDialog owner;

	ItemClickListener(PaymentDialog this$0) {
		owner = this$0;
	}

	@Override
	public final void onItemClick(AdapterView<?> paramAdapterView, View paramView,
								  int paramInt, long paramLong) {
		// Forwards the adapter position of the tapped item; the view and row id are ignored.
		owner.selectItem(paramInt);
	}
}
