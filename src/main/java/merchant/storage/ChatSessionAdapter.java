/*
 * Stores chat sessions in 'wn_chat_session'. Each row describes one conversation between a local
 * account and a remote account or entity, holding the last message's id, content and time plus an
 * unread message count. wn_cs_type separates 'public' sessions from 'private' ones. Lookups work
 * by primary key, by the local and remote id trio, by the public session of an account, or by the
 * private sessions with a given remote user type. The SUM queries total the unread counts of
 * private sessions, either overall or for remote user types 'entity' and 'customer'. Each reader
 * copies every column and turns the two stored long dates back into Date objects through
 * DateTimeUtils.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;
import merchant.chat.ChatSession;
import merchant.common.WNDatabaseHelper;

import java.util.ArrayList;

public class ChatSessionAdapter {
    private static ChatSessionAdapter instance;
    private SQLiteDatabase database;
    /**
     * Pairs of column name and SQLite type for the session table.
     */
    public static final String columns[][] = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_cs_local_acct_id", "INTEGER" }, { "wn_cs_last_msg_time", "INTEGER" }, { "wn_cs_type", "TEXT" }, { "wn_cs_remote_acct_id", "INTEGER" }, { "wn_cs_remote_user_type", "TEXT" }, { "wn_cs_remote_entity_id", "INTEGER" }, { "wn_cs_create_date", "INTEGER" },
            { "wn_cs_last_msg_id", "INTEGER" }, { "wn_cs_last_msg_cnt", "TEXT" }, { "wn_cs_new_msg_count", "INTEGER" } };

    /**
     * Synchronized lazy singleton; the constructor opens the writable database once.
     */
    public static synchronized ChatSessionAdapter getInstance() {
        if (instance == null)
            instance = new ChatSessionAdapter();
        return instance;
    }

    public ChatSessionAdapter() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    public void saveSession(ChatSession session) {
        ContentValues values = session.toContentValues();
        // Upsert on _id: a session whose mSessionId matches no row is inserted, and the logged row
        // id is -1 if the insert fails.
        int updatedRows = database.update("wn_chat_session", values, "_id = ?", new String[] { "" + session.mSessionId });

        if (updatedRows == 0) {
            long rowId = database.insert("wn_chat_session", null, values);
            Log.d("WNChatSessionAdaptor", "insert record " + rowId);
        }
    }

    public boolean deleteSession(String id) {
        String[] args = { id };
        // Returns true only when at least one row was removed; an unknown id returns false.
        return database.delete("wn_chat_session", "_id = ?", args) > 0;
    }

    public ChatSession getSessionById(int sessionId) {
        ChatSession chatSession = null;

        // Primary key lookup; null is returned when no session has this id.
        String sql = "SELECT * FROM 'wn_chat_session' WHERE _id = " + sessionId;
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            chatSession = new ChatSession();
            chatSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
            chatSession.mSessionCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
            chatSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
            chatSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
            chatSession.mSessionLastMsgTime = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
            chatSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
            chatSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
            chatSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
            chatSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
            chatSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
            chatSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
        }
        cursor.close();

        return chatSession;
    }

    public ChatSession getPublicSession(int localAccountId) {
        // If an account has more than one public session row, only the first one returned is
        // mapped.
        String sql = "SELECT * FROM 'wn_chat_session' WHERE wn_cs_type = 'public' AND wn_cs_local_acct_id = " + localAccountId;
        Cursor cursor = database.rawQuery(sql, null);

        ChatSession publicSession = null;

        if (cursor.moveToFirst()) {
            publicSession = new ChatSession();

            publicSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
            publicSession.mSessionCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
            publicSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
            publicSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
            publicSession.mSessionLastMsgTime = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
            publicSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
            publicSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
            publicSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
            publicSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
            publicSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
            publicSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
        }
        cursor.close();

        return publicSession;
    }

    public ArrayList<ChatSession> getPrivateSessions(int localAccountId, String remoteUserType, int remoteEntityId, int limit) {
        // The remote user type is bound as an argument, while the account id and limit are written
        // into the text. Sessions come newest activity first, and limit caps how many are
        // returned.
        String sql = "SELECT * FROM 'wn_chat_session' WHERE wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_user_type = ? AND wn_cs_type = 'private' ORDER BY wn_cs_last_msg_time DESC LIMIT " + limit;
        Log.d("WNChatSessionAdaptor", "sql = " + sql);

        // String.valueOf turns a null type into the text "null", so only rows storing that exact
        // text would match.
        Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(remoteUserType) });

        ArrayList<ChatSession> sessions = new ArrayList<ChatSession>();

        // With no matching sessions, the list is empty rather than null.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ChatSession session = new ChatSession();
            session.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
            session.mSessionCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
            session.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
            session.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
            session.mSessionLastMsgTime = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
            session.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
            session.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
            session.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
            session.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
            session.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
            session.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));

            sessions.add(session);
        }

        cursor.close();

        return sessions;
    }

    public ChatSession getSessionByRemote(int localAccountId, int remoteAccountId, int remoteEntityId) {
        ChatSession chatSession = null;

        // All three ids must match. When several rows do, only the first one is returned.
        String sql = "SELECT * FROM 'wn_chat_session' WHERE wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_acct_id = " + remoteAccountId + " AND wn_cs_remote_entity_id = " + remoteEntityId;
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            chatSession = new ChatSession();
            chatSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
            chatSession.mSessionCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
            chatSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
            chatSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
            chatSession.mSessionLastMsgTime = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
            chatSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
            chatSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
            chatSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
            chatSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
            chatSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
            chatSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
        }
        cursor.close();

        return chatSession;
    }

    public int getTotalNewMsgCount(int localAccountId) {
        // SUM totals unread counts across private sessions only. For example, counts 2, 0 and 5
        // give 7. With no matching rows, SUM is NULL and getInt reads it as 0. The alias lets
        // getColumnIndex find the column.
        String sql = "SELECT SUM(wn_cs_new_msg_count) AS TOTAL_NEW_MSG_COUNT FROM 'wn_chat_session' WHERE wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_type = 'private'";
        Cursor cursor = database.rawQuery(sql, null);

        int newMsgCount = 0;

        if (cursor.moveToFirst()) {
            newMsgCount = cursor.getInt(cursor.getColumnIndex("TOTAL_NEW_MSG_COUNT"));
        }

        cursor.close();

        return newMsgCount;
    }

    public int getEntityNewMsgCount(int localAccountId) {
        // Same total as getTotalNewMsgCount, but limited to private sessions whose remote user
        // type is 'entity'.
        String sql = "SELECT SUM(wn_cs_new_msg_count) AS TOTAL_NEW_MSG_COUNT FROM 'wn_chat_session' WHERE wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_user_type = 'entity' AND wn_cs_type = 'private'";
        Cursor cursor = database.rawQuery(sql, null);
        int newMsgCount = 0;

        if (cursor.moveToFirst()) {
            newMsgCount = cursor.getInt(cursor.getColumnIndex("TOTAL_NEW_MSG_COUNT"));
        }

        cursor.close();

        return newMsgCount;
    }

    public int getCustomerNewMsgCount(int localAccountId) {
        // Limited to private sessions with remote user type 'customer'. Added to the entity count,
        // it equals the overall total only when every private session has one of those two types.
        String sql = "SELECT SUM(wn_cs_new_msg_count) AS TOTAL_NEW_MSG_COUNT FROM 'wn_chat_session' WHERE wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_user_type = 'customer' AND wn_cs_type = 'private'";
        Cursor cursor = database.rawQuery(sql, null);

        int newMsgCount = 0;

        if (cursor.moveToFirst()) {
            newMsgCount = cursor.getInt(cursor.getColumnIndex("TOTAL_NEW_MSG_COUNT"));
        }

        cursor.close();

        return newMsgCount;
    }
}
