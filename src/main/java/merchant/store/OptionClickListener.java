/*
 * Logs the tapped option index and forwards it to the owning list's listener; the listener is read
 * at click time, so one set after the rows were built still receives the click.
 */
package merchant.store;

import android.view.View;

import merchant.util.Logger;

final class OptionClickListener implements View.OnClickListener {
	final OptionListView owner;
	final int index;

	OptionClickListener(OptionListView listView, int optionIndex) {
		owner = listView;
		index = optionIndex;
	}

	@Override
	public final void onClick(View view) {
		Logger.error("uppay", " touched " + index);
		if (owner.listener != null)
			owner.listener.onOptionClicked(index);
	}
}
