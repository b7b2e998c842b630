/*
 * Persists public messages per entity in the wn_public_message table for the signed-in account.
 * Paging and the older-row check use the public message id rather than a time. getPublicMessages
 * returns up to max rows for an entity ordered by id from highest to lowest, and can keep only
 * status 1 rows and only ids below a given one. hasOlderPublicMessage reports whether any id below
 * a given one exists for the entity. getPublicMessage fetches a single row by id, and
 * savePublicMessage updates or inserts. Each row also stores a value in a column that shares its
 * name with the pre message id column, and reads copy it into pre_message_id.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import merchant.common.WNDatabaseHelper;
import merchant.messagelist.PublicMessage;
import merchant.session.AppState;

public class PublicMessageDao {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PublicMessageDao instance;

    private static final String COL_PUBLIC_LOCAL_ACCT = "wn_local_acct_id";
    private static final String COL_PUBLIC_ENTITY = "wn_ent_id";
    private static final String COL_PUBLIC_UPDATETIME = "wn_ent_public_msg_updatetime";
    private static final String COL_PUBLIC_ID = "wn_ent_public_msg_id";
    private static final String COL_PUBLIC_TYPE = "wn_ent_public_msg_type";
    private static final String COL_PUBLIC_CONTENT = "wn_ent_public_msg_cnt";
    private static final String COL_PUBLIC_CREATEDATE = "wn_ent_public_msg_create_date";
    private static final String COL_PUBLIC_STATUS = "wn_ent_public_msg_status";
    /**
     * The column name wn_ent_pre_msg_id is the same one PreMessageDao uses for its message id
     * column.
     */
    private static final String COL_PUBLIC_PRE_ID = "wn_ent_pre_msg_id";

    // Column names and types of the public message table
    public static final String[][] columns = new String[][]{
            {"_id", "INTEGER PRIMARY KEY"},
            {"" + COL_PUBLIC_LOCAL_ACCT, "INTEGER"},
            {"" + COL_PUBLIC_ENTITY, "INTEGER"},
            {"" + COL_PUBLIC_UPDATETIME, "INTEGER"},
            {"" + COL_PUBLIC_ID, "INTEGER"},
            {"" + COL_PUBLIC_TYPE, "TEXT"},
            {"" + COL_PUBLIC_CONTENT, "TEXT"},
            {"" + COL_PUBLIC_CREATEDATE, "INTEGER"},
            {"" + COL_PUBLIC_STATUS, "INTEGER"},
            {"" + COL_PUBLIC_PRE_ID, "INTEGER"}
    };

    private SQLiteDatabase database;//Operation object of the database

    /**
     * The constructor is public, so instances besides the shared one can exist; each takes the
     * helper's writable database when it is built.
     */
    public PublicMessageDao(){
        //Get the database object
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static PublicMessageDao getInstance(){
        if (instance == null) {
            instance = new PublicMessageDao();
        }
        return instance;
    }

    /**
     * Returns the current account's row with this public message id, or null when none exists; the
     * entity is not checked, and only the first match is read.
     */
    public PublicMessage getPublicMessage(int id) {
        PublicMessage msg = null;
        // A null account info throws NullPointerException, and a non-numeric account id throws
        // NumberFormatException.
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        String sql = "SELECT * FROM 'wn_public_message' WHERE "+COL_PUBLIC_LOCAL_ACCT+" = "+uid+" AND "+COL_PUBLIC_ID+" = " + id;
        Cursor c = database.rawQuery(sql, null);
        if(c.moveToFirst()){
            msg = new PublicMessage();
            msg.message_id = c.getInt(c.getColumnIndex(COL_PUBLIC_ID));
            msg.entity_id = c.getInt(c.getColumnIndex(COL_PUBLIC_ENTITY));
            msg.message_content = c.getString(c.getColumnIndex(COL_PUBLIC_CONTENT));
            msg.message_update_time = c.getInt(c.getColumnIndex(COL_PUBLIC_UPDATETIME));
            msg.message_type = c.getString(c.getColumnIndex(COL_PUBLIC_TYPE));
            msg.message_create_date = c.getInt(c.getColumnIndex(COL_PUBLIC_CREATEDATE));
            msg.message_status = c.getInt(c.getColumnIndex(COL_PUBLIC_STATUS));

            // The pre message id is copied as well, so callers can link the public message to its
            // pre message row.
            msg.pre_message_id = c.getInt(c.getColumnIndex(COL_PUBLIC_PRE_ID));
        }
        c.close();
        return msg;
    }

    /**
     * Returns true when the current account has at least one row for entity eid whose id is
     * strictly below msgId. For example, with stored ids 3 and 8, msgId 5 gives true and msgId 3
     * gives false. Neither type nor status is checked.
     */
    public boolean hasOlderPublicMessage(int eid, int msgId){
        String sql = "SELECT * FROM 'wn_public_message' WHERE " +
                "" + COL_PUBLIC_LOCAL_ACCT + " = " + Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId()) +
                " AND " +
                "" + COL_PUBLIC_ENTITY + "= " + eid +
                " AND " +
                "" + COL_PUBLIC_ID + " < " + msgId;

        Log.d("WNPublicMessageAdaptor", "sql " + sql);
        Cursor cursor = database.rawQuery(sql, null);

        // The cursor is closed on both branches before returning.
        if(cursor.moveToFirst()){
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }
    }

    /**
     * The update is keyed on message id and the current account, so rows of other accounts are
     * left alone. A new row is inserted only when no row was updated.
     */
    public void savePublicMessage(PublicMessage message) {
                ContentValues values = message.toContentValues();
                int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
                // The bind arguments follow the placeholder order: account first, then message id.
                int count = database.update("wn_public_message", values, COL_PUBLIC_LOCAL_ACCT+" = ? AND "+COL_PUBLIC_ID+" = ?", new String[]{uid+"", message.message_id+""});
                if (count == 0) {
                    database.insert("wn_public_message", null, values);// Perform insertion operation
                }
    }


    /**
     * isInbox adds status = 1, and msgId > 0 returns only ids strictly below it. For example, ids
     * 9, 7, 4 and 2 with max 2 give 9 and 7 for msgId 0, and 4 and 2 for msgId 7. No value is
     * bound, because every filter is written into the SQL text.
     */
    public ArrayList<PublicMessage> getPublicMessages(int eid, boolean isInbox, long msgId, int max) {
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        String sql;
        if(isInbox){
            if(msgId > 0){
                sql = "SELECT * FROM 'wn_public_message' WHERE " +
                        "" + COL_PUBLIC_STATUS + " = 1" +
                        " AND " +
                        "" + COL_PUBLIC_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PUBLIC_ENTITY + " = " + eid +
                        " AND " +
                        "" + COL_PUBLIC_ID + " < " + msgId +
                        " ORDER BY " + COL_PUBLIC_ID + " DESC " +
                        "LIMIT " + max;
            }else{
                sql = "SELECT * FROM 'wn_public_message' WHERE " +
                        "" + COL_PUBLIC_STATUS + " = 1" +
                        " AND " +
                        "" + COL_PUBLIC_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PUBLIC_ENTITY + " = " + eid +
                        " " +
                        " ORDER BY " + COL_PUBLIC_ID + " DESC " +
                        "LIMIT " + max;
            }
        }else{
            if(msgId > 0){
                sql = "SELECT * FROM 'wn_public_message' WHERE " +
                        "" + COL_PUBLIC_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PUBLIC_ENTITY + " = " + eid +
                        " AND " +
                        "" + COL_PUBLIC_ID + " < " + msgId +
                        " ORDER BY " + COL_PUBLIC_ID + " DESC " +
                        "LIMIT " + max;
            }else{
                sql = "SELECT * FROM 'wn_public_message' WHERE " +
                        "" + COL_PUBLIC_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PUBLIC_ENTITY + " = " + eid +
                        " " +
                        " ORDER BY " + COL_PUBLIC_ID + " DESC " +
                        "LIMIT " + max;
            }
        }
        Log.d("WNPublicMessageAdaptor", "sql " + sql);
        Cursor cursor = database.rawQuery(sql, null);
        ArrayList<PublicMessage> UserList = new ArrayList<PublicMessage>();
        // On an empty result the cursor is already after the last row, so the loop does not run
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PublicMessage msg = new PublicMessage();
            msg.message_id = cursor.getInt(cursor.getColumnIndex(COL_PUBLIC_ID));
            msg.entity_id = cursor.getInt(cursor.getColumnIndex(COL_PUBLIC_ENTITY));
            msg.message_content = cursor.getString(cursor.getColumnIndex(COL_PUBLIC_CONTENT));
            msg.message_update_time = cursor.getInt(cursor.getColumnIndex(COL_PUBLIC_UPDATETIME));
            msg.message_type = cursor.getString(cursor.getColumnIndex(COL_PUBLIC_TYPE));
            msg.message_create_date = cursor.getInt(cursor.getColumnIndex(COL_PUBLIC_CREATEDATE));
            msg.message_status = cursor.getInt(cursor.getColumnIndex(COL_PUBLIC_STATUS));

            msg.pre_message_id = cursor.getInt(cursor.getColumnIndex(COL_PUBLIC_PRE_ID));
            UserList.add(msg);
            cursor.moveToNext();
        }
        // The cursor is closed only after every row has been copied into its own PublicMessage.
        cursor.close();
        return UserList;
    }

}
