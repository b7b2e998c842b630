/*
 * Runnable that reports completion by calling onComplete on the controller's callback, skipping
 * the call when no callback is set.
 */
package merchant.cardreader;

final class CompleteNotifier implements Runnable {
    private CardReaderController reader;

    CompleteNotifier(CardReaderController cardReaderController) {
        this.reader = cardReaderController;
    }

    @Override
    public final void run() {
        if (this.reader.callback != null) {
            this.reader.callback.onComplete();
        }
    }
}
