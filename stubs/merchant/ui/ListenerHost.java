/* Stand-in for the UnionPay payment plug-in (not served by any registry): the page whose back and submit buttons BackClickListener and SubmitClickListener serve. */
package merchant.ui;

public class ListenerHost {
    private final Runnable back;
    private final Runnable submit;

    public ListenerHost(Runnable back, Runnable submit) {
        this.back = back;
        this.submit = submit;
    }

    static void goBack(ListenerHost host) {
        host.back.run();
    }

    static void submit(ListenerHost host) {
        host.submit.run();
    }
}
