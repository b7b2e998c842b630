/*
 * Connects the card rows' unbind callback to VipCardListView.unbindCard, which records the row
 * index and sends the unbind request with the given value.
 */
package merchant.payview;

final class CardUnbindListener implements VipCardListView.CardUnbindCallback {
    final VipCardListView owner;

    CardUnbindListener(VipCardListView parent) {
        owner = parent;
    }

    @Override
    public final void onCardUnbind(int index, String cardNumber) {
        owner.unbindCard(index, cardNumber);
    }
}
