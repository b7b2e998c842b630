/*
 * Keeps the messages a user has saved in the wn_saved_message table and identifies each one by the
 * table's own _id, which is read into saved_message_id. getSavedMessages pages through the current
 * account's rows from the highest _id down, and a msgId above 0 acts as an exclusive upper bound.
 * getSavedMessage looks a row up by the message id column instead of _id. Save and delete match
 * only on _id and do not filter by account, while both reads do.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import merchant.common.WNDatabaseHelper;
import merchant.message.SavedMessage;
import merchant.session.AppState;

public class SavedMessageDao {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SavedMessageDao instance;

    /**
     * The local account column is the one that reads filter on; it is separate from the account
     * column read into account_id.
     */
    private static final String COL_SAVED_LOCAL_ACCT = "wn_local_acct_id";
    private static final String COL_SAVED_FROM = "wn_msg_from";
    private static final String COL_SAVED_ACCT = "wn_acct_id";
    private static final String COL_SAVED_MESSAGE_ID = "wn_ent_msg_id";
    private static final String COL_SAVED_ENTITY = "wn_ent_id";
    private static final String COL_SAVED_UPDATETIME = "wn_msg_updatetime";
    private static final String COL_SAVED_TYPE = "wn_msg_type";
    private static final String COL_SAVED_CONTENT = "wn_msg_cnt";
    private static final String COL_SAVED_CREATEDATE = "wn_msg_create_date";

    // Column names and types of the saved message table
    public static final String[][] columns = new String[][]{
            {"_id", "INTEGER PRIMARY KEY"},
            {"" + COL_SAVED_LOCAL_ACCT, "INTEGER"},
            {"" + COL_SAVED_FROM, "INTEGER"},
            {"" + COL_SAVED_ACCT, "INTEGER"},
            {"" + COL_SAVED_MESSAGE_ID, "INTEGER"},
            {"" + COL_SAVED_ENTITY, "INTEGER"},
            {"" + COL_SAVED_UPDATETIME, "INTEGER"},
            {"" + COL_SAVED_TYPE, "TEXT"},
            {"" + COL_SAVED_CONTENT, "TEXT"},
            {"" + COL_SAVED_CREATEDATE, "INTEGER"}
    };

    private SQLiteDatabase database;//Operation object of the database

    /**
     * The constructor is public, so instances besides the shared one can exist; each takes the
     * helper's writable database when it is built.
     */
    public SavedMessageDao(){
        //Get the database object
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static SavedMessageDao getInstance(){
        if (instance == null) {
            instance = new SavedMessageDao();
        }
        return instance;
    }

    /**
     * Updates the row whose _id equals saved_message_id, and inserts the same values when no row
     * has that _id. Whether _id itself is among the values depends on toContentValues.
     */
    public void saveSavedMessage(SavedMessage message) {
        ContentValues values = message.toContentValues();
        int count = database.update("wn_saved_message", values, "_id = ?", new String[]{message.saved_message_id+""});
        if (count == 0) {
            database.insert("wn_saved_message", null, values);// Perform insertion operation
        }
    }

    /**
     * Deletes by _id without checking the account, and returns true when at least one row was
     * removed.
     */
    public boolean deleteSavedMessage(int id) {
        int count = database.delete("wn_saved_message", "_id = ?", new String[]{id+""});
        return count > 0;
    }

    /**
     * Looks up by the message id column, not by _id, within the current account, and returns the
     * first match or null.
     */
    public SavedMessage getSavedMessage(int id) {
        SavedMessage msg = null;
        // A null account info throws NullPointerException, and a non-numeric account id throws
        // NumberFormatException.
        String sql = "SELECT * FROM 'wn_saved_message' WHERE "+ COL_SAVED_LOCAL_ACCT+" = "+Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId())+" AND "+ COL_SAVED_MESSAGE_ID+" = " + id;
        Cursor c = database.rawQuery(sql, null);
        if(c.moveToFirst()){
            msg = new SavedMessage();
            msg.saved_message_id = c.getInt(c.getColumnIndex("_id"));
            msg.message_id = c.getInt(c.getColumnIndex(COL_SAVED_MESSAGE_ID));
            msg.entity_id = c.getInt(c.getColumnIndex(COL_SAVED_ENTITY));
            msg.message_content = c.getString(c.getColumnIndex(COL_SAVED_CONTENT));
            msg.message_update_time = c.getInt(c.getColumnIndex(COL_SAVED_UPDATETIME));
            msg.message_type = c.getString(c.getColumnIndex(COL_SAVED_TYPE));
            msg.message_create_date = c.getInt(c.getColumnIndex(COL_SAVED_CREATEDATE));
            msg.account_id = c.getInt(c.getColumnIndex(COL_SAVED_ACCT));
            msg.message_from = c.getInt(c.getColumnIndex(COL_SAVED_FROM));
        }
        c.close();
        return msg;
    }


    /**
     * Pages by _id from highest to lowest. For example, _ids 9, 7, 4 and 2 with max 2 give 9 and 7
     * for msgId 0, and 4 and 2 for msgId 7, since the bound is strict.
     */
    public ArrayList<SavedMessage> getSavedMessages(long msgId, int max) {
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        String sql;
        if(msgId > 0){
            sql = "SELECT * FROM 'wn_saved_message' WHERE "
                    + COL_SAVED_LOCAL_ACCT + " = " + uid +
                    " AND " +
                    "_id < " + msgId +
                    " ORDER BY " + "_id" + " DESC " +
                    "LIMIT " + max;
        }else{
            sql = "SELECT * FROM 'wn_saved_message' WHERE "
                    + COL_SAVED_LOCAL_ACCT + " = " + uid +
                    " " +
                    " ORDER BY " + "_id" + " DESC " +
                    "LIMIT " + max;
        }
        Log.d("WNSavedMessageAdaptor", "sql " + sql);
        Cursor cursor = database.rawQuery(sql, null);
        ArrayList<SavedMessage> UserList = new ArrayList<SavedMessage>();
        // On an empty result the cursor is already after the last row, so the loop does not run
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SavedMessage msg = new SavedMessage();
            msg.saved_message_id = cursor.getInt(cursor.getColumnIndex("_id"));
            msg.message_id = cursor.getInt(cursor.getColumnIndex(COL_SAVED_MESSAGE_ID));
            msg.entity_id = cursor.getInt(cursor.getColumnIndex(COL_SAVED_ENTITY));
            msg.message_content = cursor.getString(cursor.getColumnIndex(COL_SAVED_CONTENT));
            msg.message_update_time = cursor.getInt(cursor.getColumnIndex(COL_SAVED_UPDATETIME));
            msg.message_type = cursor.getString(cursor.getColumnIndex(COL_SAVED_TYPE));
            msg.message_create_date = cursor.getInt(cursor.getColumnIndex(COL_SAVED_CREATEDATE));
            msg.account_id = cursor.getInt(cursor.getColumnIndex(COL_SAVED_ACCT));
            msg.message_from = cursor.getInt(cursor.getColumnIndex(COL_SAVED_FROM));
            UserList.add(msg);
            cursor.moveToNext();
        }
        // The cursor is closed only after every row has been copied into its own SavedMessage.
        cursor.close();
        return UserList;
    }

}
