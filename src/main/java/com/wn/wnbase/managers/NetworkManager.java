/*
 * Reports whether the device has a connection and of what kind, caching the answer in static
 * fields shared by every instance. getNetworkType queries ConnectivityManager only when nothing is
 * cached or forceRefresh is true. A received broadcast notifies the shared observable. Each
 * instance registers itself with that observable in its constructor, and its update clears the
 * cache flag, so the next query asks the system again. Other observers can join through
 * addObserver.
 */
package com.wn.wnbase.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * The wrapper class for {@linkplain android.net.ConnectivityManager}. Helps to check the status of
 * current connection.
 */
public class NetworkManager extends BroadcastReceiver implements Observer {

    /**
     * Lazily created by getInstance, but the public constructor also allows further instances, and
     * all of them share the static cache.
     */
    private static NetworkManager instance;

    public static NetworkManager getInstance() {
        if (instance == null)
            instance = new NetworkManager();
        return instance;
    }

    public NetworkManager() {
        // Each construction also clears the shared cache flag.
        connectionChecked = false;
        getObservable().addObserver(this);
    }

    /**
     * True means networkType holds a result from an earlier query.
     */
    private static boolean connectionChecked;

    // 0: no connection, 1: wifi, 2: mobile
    private static int networkType;

    public boolean isConnected(Context context, boolean forceRefresh) {
        return getNetworkType(context, forceRefresh) != 0;
    }

    public static int getNetworkType(Context context, boolean forceRefresh) {
        if (context == null) {
            throw new NullPointerException();
        }

        // A cached value is returned unchanged until a broadcast clears the flag or forceRefresh
        // is true.
        if (connectionChecked && !forceRefresh) {
            return networkType;
        }
        else {
            connectionChecked = true;
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // A connection that is still connecting counts; WiMAX is grouped with mobile as 2, and
            // any other active type falls through to 0.
            if (info != null && info.isConnectedOrConnecting()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = 1;
                    return networkType;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE ||
                        info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    networkType = 2;
                    return networkType;
                }
            }

            networkType = 0;
            return networkType;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every registered observer is notified, including each NetworkManager instance, whose
        // update clears the cache flag.
        observable.notifyChanged();
    }

    /**
     * Static, so all instances and external observers share one observable.
     */
    private static NetworkObservable observable;

    public NetworkObservable getObservable() {
        if (observable == null) {
            observable = new NetworkObservable();
        }
        return observable;
    }

    @Override
    public void update(Observable observable, Object data) {
        connectionChecked = false;
    }

    public void addObserver(Observer observer) {
        getObservable().addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        getObservable().deleteObserver(observer);
    }

    public class NetworkObservable extends Observable {

        public void notifyChanged() {
            // setChanged must come first because Observable.notifyObservers does nothing unless
            // the changed flag is set.
            setChanged();
            notifyObservers();
        }
    }
}
