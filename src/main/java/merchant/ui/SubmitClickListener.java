package merchant.ui;

import android.view.View;

final class SubmitClickListener implements View.OnClickListener {
	final ListenerHost	 owner;

	SubmitClickListener(ListenerHost p1) {
		owner = p1;
	}

	public final void onClick(View view) {
		ListenerHost.access$2900(owner);
	}
}
