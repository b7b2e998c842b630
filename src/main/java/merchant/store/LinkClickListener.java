/*
 * On click, reads title and href from the owning dialog's link data and hands both to its result
 * listener; when no listener is set, nothing happens.
 */
package merchant.store;

import android.view.View;

final class LinkClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	LinkClickListener(PaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View view) {
		if (owner.resultListener != null) {
			FormItemView.ResultListener resultListener = owner.resultListener;
			String title = PaymentDialog.getJsonString(owner.linkData, "title");
			String href = PaymentDialog.getJsonString(owner.linkData, "href");
			resultListener.onResult(title, href);
		}
	}
}
