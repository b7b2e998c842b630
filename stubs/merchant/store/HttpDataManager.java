/* Stand-in for the UnionPay payment plug-in (not served by any registry): the plug-in view whose action button ActionClickListener2 serves (its name only matches the app's com.wn.wnbase.managers.HttpDataManager). */
package merchant.store;

public class HttpDataManager {
    private final Runnable action;

    public HttpDataManager(Runnable action) {
        this.action = action;
    }

    void onActionClicked() {
        action.run();
    }
}
