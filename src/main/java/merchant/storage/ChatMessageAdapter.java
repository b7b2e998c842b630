/*
 * Persists chat messages in 'wn_chat_messages'. Each row belongs to one conversation, identified
 * by a local account id, a remote account id and a remote entity id. The readers copy every column
 * into ChatMessage fields, and the create date is stored as a long and turned back into a Date
 * through DateTimeUtils. saveMessage is an upsert on _id. getMessages pages a conversation newest
 * first, getMessage fetches one row, and getTextMessages returns a conversation's text messages
 * oldest first.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;
import merchant.chat.ChatMessage;
import merchant.common.WNDatabaseHelper;

import java.util.ArrayList;

public class ChatMessageAdapter {
    private static ChatMessageAdapter instance;
    private SQLiteDatabase database;
    /**
     * Pairs of column name and SQLite type. The remote entity column is spelled
     * wn_cms_remote_entity_id, and every query here uses that exact spelling.
     */
    public static final String columns[][] = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_cm_local_acct_id", "INTEGER" }, { "wn_cm_create_date", "INTEGER" }, { "wn_cm_remote_acct_id", "INTEGER" }, { "wn_cm_remote_user_type", "TEXT" }, { "wn_cms_remote_entity_id", "INTEGER" }, { "wn_cm_msg_type", "TEXT" }, { "wn_cm_direction", "INTEGER" },
            { "wn_cm_msg_cnt", "TEXT" } };

    /**
     * Synchronized lazy singleton that shares one writable database handle.
     */
    public static synchronized ChatMessageAdapter getInstance() {
        if (instance == null)
            instance = new ChatMessageAdapter();
        return instance;
    }

    public ChatMessageAdapter() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    // savemessage return new inserted record id
    // or in update case return 0
    public long saveMessage(ChatMessage message) {
        ContentValues values = message.toContentValues();
        // A message whose mMessageId matches no existing _id falls through to insert. On failure,
        // SQLiteDatabase.insert returns -1 rather than a row id.
        int updatedRows = database.update("wn_chat_messages", values, "_id = ?", new String[] { "" + message.mMessageId });

        if (updatedRows == 0) {
            return database.insert("wn_chat_messages", null, values);
        }

        return 0;
    }

    /**
     * Loads one page of a conversation, newest first, at most pagesize rows. A datetime of 0 or
     * less loads the latest page. A positive datetime returns only messages created strictly
     * before it, so passing the oldest loaded create date fetches the next older page.
     */
    public ArrayList<ChatMessage> getMessages(int localAccountId, int remoteAccountId, int remoteEntityId, long datetime, int pagesize) {
        // All three id filters must match, so a page never mixes messages from different
        // conversations.
        String sql = "SELECT * FROM 'wn_chat_messages' WHERE wn_cm_local_acct_id = " + localAccountId + " AND wn_cm_remote_acct_id = " + remoteAccountId + " AND wn_cms_remote_entity_id = " + remoteEntityId;
        if (datetime > 0) {
            sql += " AND wn_cm_create_date < " + datetime + " ORDER BY wn_cm_create_date DESC LIMIT " + pagesize;
        } else {
            sql += " ORDER BY wn_cm_create_date DESC LIMIT " + pagesize;
        }
        // For example, datetime 0 with pagesize 20 returns the 20 newest messages. Passing the
        // oldest returned create date then yields up to 20 messages older than it.
        Cursor cursor = database.rawQuery(sql, null);

        Log.d("WNChatMessagesAdaptor", "sql = " + sql);

        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        // An empty result gives an empty list, not null.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ChatMessage message = new ChatMessage();
            message.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
            message.mMessageContent = cursor.getString(cursor.getColumnIndex("wn_cm_msg_cnt"));
            // The stored long is converted to a Date for the model.
            message.mMessageCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cm_create_date")));
            message.mMessageDirection = cursor.getInt(cursor.getColumnIndex("wn_cm_direction"));
            message.mMessageLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_local_acct_id"));
            message.mMessageRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_remote_acct_id"));
            message.mMessageRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cms_remote_entity_id"));
            message.mMessageRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cm_remote_user_type"));
            message.mMessageType = cursor.getString(cursor.getColumnIndex("wn_cm_msg_type"));

            messages.add(message);
        }

        cursor.close();

        return messages;
    }

    public ChatMessage getMessage(long id) {
        // _id is the primary key, so at most one row can match, and null is returned when none
        // does.
        String sql = "SELECT * FROM 'wn_chat_messages' WHERE _id = " + id;
        Cursor cursor = database.rawQuery(sql, null);

        ChatMessage message = null;

        if (cursor.moveToFirst()) {
            message = new ChatMessage();
            message.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
            message.mMessageContent = cursor.getString(cursor.getColumnIndex("wn_cm_msg_cnt"));
            message.mMessageCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cm_create_date")));
            message.mMessageDirection = cursor.getInt(cursor.getColumnIndex("wn_cm_direction"));
            message.mMessageLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_local_acct_id"));
            message.mMessageRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_remote_acct_id"));
            message.mMessageRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cms_remote_entity_id"));
            message.mMessageRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cm_remote_user_type"));
            message.mMessageType = cursor.getString(cursor.getColumnIndex("wn_cm_msg_type"));
        }

        cursor.close();

        return message;
    }

    public ArrayList<ChatMessage> getTextMessages(int localAccountId, int remoteAccountId, int remoteEntityId, int pagesize) {
        // Results are sorted oldest first by create date and carry no LIMIT, so the whole
        // conversation is loaded.
        String sql = "SELECT * FROM 'wn_chat_messages' WHERE wn_cm_local_acct_id = " + localAccountId + " AND wn_cm_remote_acct_id = " + remoteAccountId + " AND wn_cms_remote_entity_id = " + remoteEntityId + " AND wn_cm_msg_type = 'text'  ORDER BY wn_cm_create_date";
        Cursor cursor = database.rawQuery(sql, null);
        Log.d("WNChatMessagesAdaptor", "sql = " + sql);
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ChatMessage message = new ChatMessage();
            message.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
            message.mMessageContent = cursor.getString(cursor.getColumnIndex("wn_cm_msg_cnt"));
            message.mMessageCreateDate = DateTimeUtils.toDate(cursor.getLong(cursor.getColumnIndex("wn_cm_create_date")));
            message.mMessageDirection = cursor.getInt(cursor.getColumnIndex("wn_cm_direction"));
            message.mMessageLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_local_acct_id"));
            message.mMessageRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_remote_acct_id"));
            message.mMessageRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cms_remote_entity_id"));
            message.mMessageRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cm_remote_user_type"));
            message.mMessageType = cursor.getString(cursor.getColumnIndex("wn_cm_msg_type"));

            // A row is kept only if it passes both the SQL filter on type 'text' and
            // getMessageType() returning 2.
            if (message.getMessageType() == 2)
                messages.add(message);
        }
        cursor.close();

        return messages;
    }

}
