/*
 * Turns a tap on a card row's delete icon into an unbind callback carrying that row's index and
 * its bankName value.
 */
package merchant.payview;

import android.view.View;

final class CardDeleteClickListener implements View.OnClickListener {
    final VipCardListView.CardItemView item;
    final VipCardListView owner;

    CardDeleteClickListener(VipCardListView.CardItemView item, VipCardListView listView) {
        this.item = item;
        owner = listView;
    }

    @Override
    public final void onClick(View view) {
        // A row with no callback set ignores the tap.
        if (item.callback != null)
            item.callback.onCardUnbind(item.index, item.bankName);
    }
}
