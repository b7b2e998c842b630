package merchant.store;

import android.view.View;

/**
 * Forwards every click to the host's action handler; the clicked view is not used.
 */
final class ActionClickListener2 implements View.OnClickListener {
    final BaseApiManager host;

    ActionClickListener2(BaseApiManager host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        this.host.onActionClicked();
    }
}
