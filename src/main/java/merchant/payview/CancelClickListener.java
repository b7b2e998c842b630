/*
 * Button handler for ColorfulPayView's state-3 error alert: it closes the dialog, then cancels the
 * session, which sets state to 2.
 */
package merchant.payview;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final ColorfulPayView owner;

    CancelClickListener(final ColorfulPayView parent) {
        owner = parent;
    }

    @Override
    public final void onClick(final View view) {
        owner.dialogManager.dismiss();
        owner.cancelSession();
    }
}
