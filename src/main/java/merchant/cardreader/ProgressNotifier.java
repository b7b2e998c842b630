/*
 * Runnable that calls onProgress on the controller's callback, doing nothing when no callback is
 * set.
 */
package merchant.cardreader;

final class ProgressNotifier implements Runnable {
    private CardReaderController reader;

    ProgressNotifier(CardReaderController cardReaderController) {
        this.reader = cardReaderController;
    }

    @Override
    public final void run() {
        if (this.reader.callback != null) {
            this.reader.callback.onProgress();
        }
    }
}
