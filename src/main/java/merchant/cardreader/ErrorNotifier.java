/*
 * Runnable that reports a failure by calling onError with code -2 and an empty message, if the
 * controller has a callback.
 */
package merchant.cardreader;

final class ErrorNotifier implements Runnable {
    private CardReaderController reader;

    ErrorNotifier(CardReaderController cardReaderController) {
        this.reader = cardReaderController;
    }

    @Override
    public final void run() {
        if (this.reader.callback != null) {
            this.reader.callback.onError(-2, "");
        }
    }
}
