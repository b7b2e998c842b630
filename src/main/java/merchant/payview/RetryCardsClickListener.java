/*
 * Button handler for the card list load-error alert: it closes the dialog and leaves the page with
 * goBack instead of repeating the request.
 */
package merchant.payview;

import android.view.View;

final class RetryCardsClickListener implements View.OnClickListener {
    final VipCardListView owner;

    RetryCardsClickListener(VipCardListView parent) {
        owner = parent;
    }

    @Override
    public final void onClick(View v) {
        owner.dialogManager.dismiss();
        owner.goBack();
    }
}
