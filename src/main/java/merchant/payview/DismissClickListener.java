/*
 * Button handler for ColorfulPayView's device failure alert; it only closes the dialog, leaving
 * the session and state as they are.
 */
package merchant.payview;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final ColorfulPayView owner;

    DismissClickListener(ColorfulPayView parent) {
        owner = parent;
    }

    @Override
    public final void onClick(View v) {
        owner.dialogManager.dismiss();
    }
}
