package com.wn.wnbase.managers;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Bus for event handler in main thread.
 */
public class MainThreadBus extends Bus {

    /**
     * Created lazily by getInstance; never set anywhere else.
     */
    private static MainThreadBus instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized MainThreadBus getInstance() {
        if (instance == null) {
            instance = new MainThreadBus();
        }
        return instance;
    }

    @Override
    public void post(final Object event) {
        // On the main thread the event is delivered at once. From any other thread it is queued,
        // so post returns before delivery.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Handlers registered on this bus therefore always run on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The qualified super call reaches Bus's post. A plain post here
                    // would call this override again.
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
