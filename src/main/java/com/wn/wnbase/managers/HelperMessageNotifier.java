/*
 * Announces helper-message events to in-app receivers through LocalBroadcastManager, using one
 * intent action and a chat_event_name extra to tell the events apart. A lazily created singleton
 * holds the application context set by init. onNewHelperMessage sends a count-change event, clears
 * the message's count in HelperMessageStore, caches the store's new total, then sends a
 * message-get event carrying the helper id.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.wn.wnbase.application.WNBaseApplication;

import merchant.help.HelperMessage;
import merchant.storage.HelperMessageStore;

import java.util.concurrent.locks.ReentrantLock;

public class HelperMessageNotifier {
    private Context context;
    private final ReentrantLock lock = new ReentrantLock();
    private boolean initialized;
    private static HelperMessageNotifier instance;
    private int newMessageCount;

    /**
     * Creates the instance on first call and binds it to the application context, so broadcasts
     * need no Activity.
     */
    public static HelperMessageNotifier getInstance() {
        if (instance == null) {
            instance = new HelperMessageNotifier();
            instance.init(WNBaseApplication.getInstance());
        }
        return instance;
    }

    public int getNewMessageCount() {
        return HelperMessageStore.getInstance().getNewHelperMessageCount();
    }

    public void init(Context context) {
        this.context = context;
        this.initialized = true;
    }

    public void broadcastMessageCountChange() {
        Intent intent = new Intent("wn.weneber.chat_event_action");

        intent.putExtra("chat_event_name", "helper_msg_new_message_count_change");
        // Carries the count cached in newMessageCount by the last onNewHelperMessage, which can
        // differ from getNewMessageCount reading the store directly.
        intent.putExtra("new_message_total_count", newMessageCount);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void onNewHelperMessage(HelperMessage helperMessage) {
        broadcastMessageCountChange();

        HelperMessageStore.getInstance().clearHelperMessageCount(helperMessage);
        newMessageCount = HelperMessageStore.getInstance().getNewHelperMessageCount();

        broadcastHelperMessageGet(helperMessage.helper_id);
    }

    public void broadcastHelperMessageGet(int messageFrom) {
        Intent intent = new Intent("wn.weneber.chat_event_action");

        intent.putExtra("chat_event_name", "helper_msg_new_message_get");
        intent.putExtra("helper_id", messageFrom);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }
}
