/* Stand-in for the UnionPay payment plug-in (not served by any registry): the plug-in view whose action button ActionClickListener2 serves. */
package merchant.store;

public class ActionHost {
    private final Runnable action;

    public ActionHost(Runnable action) {
        this.action = action;
    }

    void onActionClicked() {
        action.run();
    }
}
