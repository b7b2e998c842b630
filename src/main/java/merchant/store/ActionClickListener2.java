/*
 * Forwards each click on the view it is attached to to its host's onActionClicked, ignoring which
 * view was clicked.
 */
package merchant.store;

import android.view.View;

final class ActionClickListener2 implements View.OnClickListener {
    final ActionHost host;

    ActionClickListener2(ActionHost host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        this.host.onActionClicked();
    }
}
