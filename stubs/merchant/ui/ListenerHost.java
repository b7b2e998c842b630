/* Stand-in for the UnionPay payment plug-in (not served by any registry): the page whose back and submit buttons BackClickListener and SubmitClickListener serve (access$2600 goes back, access$2900 submits). */
package merchant.ui;

public class ListenerHost {
    private final Runnable back;
    private final Runnable submit;

    public ListenerHost(Runnable back, Runnable submit) {
        this.back = back;
        this.submit = submit;
    }

    static void access$2600(ListenerHost host) {
        host.back.run();
    }

    static void access$2900(ListenerHost host) {
        host.submit.run();
    }
}
