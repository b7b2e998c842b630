package merchant.config;

import android.app.Activity;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.wn.wnbase.application.WNBaseApplication;

import java.lang.ref.WeakReference;

/**
 * The application's event bus and its app-wide settings: screens register on it, managers and
 * receivers post events to it.
 */
public class GlobalConfig extends Bus {

    private WeakReference<Activity> currentActivity;

    public GlobalConfig(ThreadEnforcer enforcer) {
        super(enforcer);
    }

    /** The app key, e.g. "wnentity" for the merchant app. */
    public String getAppType() {
        return WNBaseApplication.getInstance().getAppKey();
    }

    public void postEvent(Object event) {
        post(event);
    }

    public void addListener(Object listener) {
        register(listener);
    }

    public void removeListener(Object listener) {
        unregister(listener);
    }

    /** Tells the bus that push has been bound, by posting the receiver that bound it. */
    public void onPushBind(Object receiver) {
        post(receiver);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }
}
