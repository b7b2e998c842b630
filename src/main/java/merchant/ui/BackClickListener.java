package merchant.ui;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final ListenerHost	 owner;

	BackClickListener(ListenerHost p1) {
		owner = p1;
	}

	public final void onClick(View view) {
		ListenerHost.access$2600(owner);
	}

}
