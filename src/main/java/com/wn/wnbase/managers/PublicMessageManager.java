/*
 * Holds, in one process-wide instance, how many of the signed-in account's public message sessions
 * carry the new-message flag. onNewMessage stores the message, then creates or updates the session
 * for its sending entity and sets the flag. markMessageRead clears one session's flag. Both save
 * the session and then recount from the session store, so the number follows the stored flags and
 * is never incremented by hand. reset zeroes the number without touching storage.
 */
package com.wn.wnbase.managers;

import merchant.account.AccountInfo;
import merchant.messagelist.PublicMessage;
import merchant.messagelist.PublicMessageStats;
import merchant.session.AppState;
import merchant.storage.PublicMessageDao;
import merchant.storage.PublicMessageSessionStore;

/**
 * Counts the signed-in account's public message sessions that hold unread messages: a new
 * message is stored and flags its session, reading a session clears the flag.
 */
public class PublicMessageManager {

    /**
     * Created lazily by getInstance.
     */
    private static PublicMessageManager instance;

    private int unreadCount;

    /**
     * Synchronized so two threads calling this at once cannot create two instances.
     */
    public static synchronized PublicMessageManager getInstance() {
        if (instance == null) {
            instance = new PublicMessageManager();
        }
        return instance;
    }

    public void reset() {
        unreadCount = 0;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void loadUnreadCount() {
        AccountInfo account = AppState.getInstance().getAccountInfo();
        // The account id is held as text and parsed here, so a non-numeric id throws
        // NumberFormatException.
        unreadCount = account == null ? 0 : PublicMessageSessionStore.getInstance()
                .countNewMessageSessions(Integer.parseInt(account.getAccountId()));
    }

    public void markMessageRead(PublicMessageStats stats) {
        // No account check happens here: the flag is cleared on whatever session is passed in.
        stats.newMsgFlag = 0;
        PublicMessageSessionStore.getInstance().saveSession(stats);
        loadUnreadCount();
    }

    public void onNewMessage(PublicMessage message) {
        AccountInfo account = AppState.getInstance().getAccountInfo();
        if (account == null) {
            return;
        }
        int accountId = Integer.parseInt(account.getAccountId());
        PublicMessageDao.getInstance().savePublicMessage(message);
        // Sessions are looked up by account and entity, so each entity has one session per
        // account.
        PublicMessageStats stats = PublicMessageSessionStore.getInstance().getSessionByEntity(accountId, message.entity_id);
        if (stats == null) {
            stats = new PublicMessageStats();
            stats.accountId = accountId;
            stats.entityId = message.entity_id;
            // The creation date is set only when the session is new, taken from its first message.
            stats.epmsCreateDate = message.message_create_date;
        }
        stats.lastMsgId = message.message_id;
        stats.lastMsgTime = message.message_create_date;
        stats.lastMsgContent = message.getMessageTitle();
        // Setting the flag to 1 again when it is already 1 changes nothing, so a session counts
        // once however many unread messages it holds.
        stats.newMsgFlag = 1;
        PublicMessageSessionStore.getInstance().saveSession(stats);
        loadUnreadCount();
    }
}
