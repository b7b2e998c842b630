package merchant.store;

import android.view.View;

final class LinkClickListener implements View.OnClickListener {
	final PaymentDialog owner;

	LinkClickListener(PaymentDialog this$0) {
		owner = this$0;
	}

	@Override
	public final void onClick(View paramView) {
		// Without a result listener the click is ignored. Title and href come from linkData and
		// are null when it or the key is missing.
		if (owner.resultListener != null) {
			FormItemView.ResultListener localResultListener = owner.resultListener;
			PaymentDialog localPaymentDialog = owner;
			String str1 = PaymentDialog.getJsonString(owner.linkData, "title");
			PaymentDialog localPaymentDialog2 = owner;
			String str2 = PaymentDialog.getJsonString(owner.linkData, "href");
			localResultListener.onResult(str1, str2);
		}
	}
}
