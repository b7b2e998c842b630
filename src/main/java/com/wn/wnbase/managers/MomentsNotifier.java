package com.wn.wnbase.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.concurrent.locks.ReentrantLock;

import merchant.account.AccountInfo;
import merchant.storage.MomentsMessageDao;
import merchant.session.AppState;
import merchant.moments.MomentsMessage;

/**
 * Process-wide holder that turns stored moments messages into local broadcasts on the
 * "wn.weneber.chat_event_action" action.
 */
public class MomentsNotifier {

    private int unreadCount;
    private boolean ready;
    private Context context;
    private static MomentsNotifier instance;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Created on first call and bound to the application context, so callers never pass a Context.
     */
    public static MomentsNotifier getInstance() {
        if (instance == null) {
            instance = new MomentsNotifier();
            instance.init(WNBaseApplication.getInstance());
        }
        return instance;
    }

    /**
     * Reads the count from the DAO on every call, not from the unreadCount field.
     */
    public int getUnreadCount(){
        return MomentsMessageDao.getInstance().getNewMomentsCount();
    }
    public void init(Context context) {
        this.context = context;
        ready = true;
    }


    public void onNewMoments(MomentsMessage message) {
        //App设置中的新消息提醒是否关闭了
        final AccountInfo info = AppState.getInstance().getAccountInfo();
        // With no AccountInfo, or with the update flag at 0, the message is dropped without being
        // saved.
        if (info != null && info.getNewMsgMomentsUpdateFlag() != 0) {
            // 当前账户的id
            final int  accountId = Integer.parseInt(info.getAccountId());
            MomentsMessageDao.getInstance().saveMomentsMessage(message);
            // Refresh the count before broadcasting so new_message_total_count carries the updated
            // value.
            unreadCount = MomentsMessageDao.getInstance().getNewMomentsCount();

            broadcastNewMessage(message.moments_id);
            broadcastCountChange();

            AppState.getInstance().newMessageAdvieSetting("moments");
        }
    }

    public void broadcastNewMessage(int momentsId) {
        final Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "moments_msg_new_message_get");
        intent.putExtra("moments_id", momentsId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void broadcastCountChange() {
        final Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "moments_msg_new_message_count_change");
        intent.putExtra("new_message_total_count", unreadCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public void onMomentsRemoved(MomentsMessage message) {

        MomentsMessageDao.getInstance().resetMomentsMessageCount(message);
        unreadCount = MomentsMessageDao.getInstance().getNewMomentsCount();
        broadcastCountChange();

        broadcastMomentRead(message.moments_id);
    }

    public void broadcastMomentRead(int momentsId) {
        final Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "moments_msg_new_message_get");
        intent.putExtra("moments_id", momentsId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
