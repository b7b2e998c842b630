/*
 * Stores per-entity pre messages in the wn_pre_message table for the signed-in account and reads
 * them back page by page. getPreMessages returns up to max rows of one type for one entity,
 * ordered by the update-time column from newest to oldest. It can keep only rows with status 1 and
 * only rows older than a given time, so passing the time of the last row of one page fetches the
 * next, older page. hasOlderPreMessage reports whether any such older row exists, and
 * savePreMessage updates a row by message id and account or inserts one when nothing matched. The
 * type is bound as a query argument, while account, entity, times and limit are written into the
 * SQL text.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import merchant.common.WNDatabaseHelper;
import merchant.premsg.PreMessage;
import merchant.session.AppState;

public class PreMessageDao {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PreMessageDao instance;

    private static final String COL_PRE_LOCAL_ACCT = "wn_local_acct_id";
    private static final String COL_PRE_ENTITY = "wn_ent_id";
    private static final String COL_PRE_ID = "wn_ent_pre_msg_id";
    /**
     * This constant maps to the update-time column, and getPreMessages sorts and pages on it
     * rather than on the create-date column.
     */
    private static final String COL_PRE_CREATETIME = "wn_ent_pre_msg_updatetime";
    private static final String COL_PRE_TYPE = "wn_ent_pre_msg_type";
    private static final String COL_PRE_CONTENT = "wn_ent_pre_msg_cnt";
    private static final String COL_PRE_CREATEDATE = "wn_ent_pre_msg_create_date";
    private static final String COL_PPRE_STATUS = "wn_ent_pre_msg_status";

    // Column names and types of the pre message table
    public static final String[][] columns = new String[][]{
            {"_id", "INTEGER PRIMARY KEY"},
            {"" + COL_PRE_LOCAL_ACCT, "INTEGER"},
            {"" + COL_PRE_ENTITY, "INTEGER"},
            {"" + COL_PRE_ID, "INTEGER"},
            {"" + COL_PRE_CREATETIME, "INTEGER"},
            {"" + COL_PRE_TYPE, "TEXT"},
            {"" + COL_PRE_CONTENT, "TEXT"},
            {"" + COL_PRE_CREATEDATE, "INTEGER"},
            {"" + COL_PPRE_STATUS, "INTEGER"}
    };

    private SQLiteDatabase database;//Operation object of the database

    /**
     * The constructor is public, so instances besides the shared one can exist; each takes the
     * helper's writable database when it is built.
     */
    public PreMessageDao(){
        //Get the database object
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static PreMessageDao getInstance(){
        if (instance == null) {
            instance = new PreMessageDao();
        }
        return instance;
    }

    /**
     * Returns true when at least one row of the current account with this entity and type has an
     * update time strictly below msgId; for example, stored times 100 and 200 give true for 150
     * and false for 100. Unlike the inbox query, status is not checked here.
     */
    public boolean hasOlderPreMessage(int eid, String type, long msgId){
        String sql = "SELECT * FROM 'wn_pre_message' WHERE " +
                "" + COL_PRE_TYPE + "= ?" +
                " AND " +
                "" + COL_PRE_LOCAL_ACCT + " = " + Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId()) +
                " AND " +
                "" + COL_PRE_ENTITY + "= " + eid +
                " AND " +
                "" + COL_PRE_CREATETIME + " < " + msgId;

        Log.d("WNPreMessageAdapter", "sql " + sql);
        // The single ? is bound to type. A null type becomes the text "null" through
        // String.valueOf, and it matches only rows whose stored type is that text.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(type)});

        // The cursor is closed on both branches before returning.
        if(cursor.moveToFirst()){
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }
    }


    public void savePreMessage(PreMessage message) {
                // The update is tried first and the insert runs only when it changed zero rows, so
                // one call both creates a row and refreshes it. The update is keyed on message id
                // and current account.
                ContentValues values = message.toContentValues();
                int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
                int count = database.update("wn_pre_message", values, COL_PRE_ID+" = ? AND "+COL_PRE_LOCAL_ACCT+" = ?", new String[]{message.message_id+"",uid+""});
                if (count == 0) {
                    database.insert("wn_pre_message", null, values);// Perform insertion operation
                }
    }

    /**
     * Matches only on the pre message id, not on the account, so rows with that id under any
     * account are removed. Returns true when at least one row was deleted.
     */
    public boolean deletePreMessage(int id) {
        int count = database.delete("wn_pre_message", COL_PRE_ID+" = ?", new String[]{id+""});
        return count > 0;
    }

    /**
     * isInbox adds status = 1, and createtime > 0 adds a strict upper bound on update time. For
     * example, times 500, 400, 300 and 200 with max 2 give 500 and 400 for createtime 0, and 300
     * and 200 for createtime 400.
     */
    public ArrayList<PreMessage> getPreMessages(int eid, boolean isInbox, String type,  long createtime, int max) {
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        String sql;
        if(isInbox){
            if(createtime > 0){
                sql = "SELECT * FROM 'wn_pre_message' WHERE " +
                        "" + COL_PRE_TYPE + "= ?" +
                        " AND " +
                        "" + COL_PPRE_STATUS + " = 1" +
                        " AND " +
                        "" + COL_PRE_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PRE_ENTITY + " = " + eid +
                        " AND " +
                        "" + COL_PRE_CREATETIME + " < " + createtime +
                        " ORDER BY " + COL_PRE_CREATETIME + " DESC " +
                        "LIMIT " + max;
            }else{
                sql = "SELECT * FROM 'wn_pre_message' WHERE " +
                        "" + COL_PRE_TYPE + "= ?" +
                        " AND " +
                        "" + COL_PPRE_STATUS + " = 1" +
                        " AND " +
                        "" + COL_PRE_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PRE_ENTITY + " = " + eid +
                        " " +
                        " ORDER BY " + COL_PRE_CREATETIME + " DESC " +
                        "LIMIT " + max;
            }
        }else{
            if(createtime > 0){
                sql = "SELECT * FROM 'wn_pre_message' WHERE " +
                        "" + COL_PRE_TYPE + "= ?" +
                        " AND " +
                        "" + COL_PRE_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PRE_ENTITY + " = " + eid +
                        " AND " +
                        "" + COL_PRE_CREATETIME + " < " + createtime +
                        " ORDER BY " + COL_PRE_CREATETIME + " DESC " +
                        "LIMIT " + max;
            }else{
                sql = "SELECT * FROM 'wn_pre_message' WHERE " +
                        "" + COL_PRE_TYPE + "= ?" +
                        " AND " +
                        "" + COL_PRE_LOCAL_ACCT + " = " + uid +
                        " AND " +
                        "" + COL_PRE_ENTITY + " = " + eid +
                        " " +
                        " ORDER BY " + COL_PRE_CREATETIME + " DESC " +
                        "LIMIT " + max;
            }
        }
        Log.d("WNPreMessageAdapter", "sql " + sql);
        // The type is bound to the one ? that each of the four query forms holds.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(type)});
        ArrayList<PreMessage> UserList = new ArrayList<PreMessage>();
        // On an empty result the cursor is already after the last row, so the loop does not run
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PreMessage msg = new PreMessage();
            msg.message_id = cursor.getInt(cursor.getColumnIndex(COL_PRE_ID));
            msg.entity_id = cursor.getInt(cursor.getColumnIndex(COL_PRE_ENTITY));
            msg.message_content = cursor.getString(cursor.getColumnIndex(COL_PRE_CONTENT));
            msg.message_update_time = cursor.getInt(cursor.getColumnIndex(COL_PRE_CREATETIME));
            msg.message_type = cursor.getString(cursor.getColumnIndex(COL_PRE_TYPE));
            msg.message_create_date = cursor.getInt(cursor.getColumnIndex(COL_PRE_CREATEDATE));
            msg.message_status = cursor.getInt(cursor.getColumnIndex(COL_PPRE_STATUS));

            UserList.add(msg);
            cursor.moveToNext();
        }
        // The cursor is closed only after every row has been copied into its own PreMessage.
        cursor.close();
        return UserList;
    }

}
