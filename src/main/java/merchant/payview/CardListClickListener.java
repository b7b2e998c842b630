/*
 * Tap handler on the pay view's title control that opens the card list through openCardList, which
 * moves to page 16.
 */
package merchant.payview;

import android.view.View;

final class CardListClickListener implements View.OnClickListener {
    final ColorfulPayView owner;

    CardListClickListener(ColorfulPayView parent) {
        owner = parent;
    }

    @Override
    public final void onClick(View view) {
        owner.openCardList();
    }
}
