/*
 * Persists public message sessions between an account and an entity in the
 * wn_entity_public_message_session table and maps them to PublicMessageStats. Unlike the other
 * stores, the account id comes in as a parameter rather than from AppState. saveSession is keyed
 * by row id, while lookup, deletion and counting go by account and entity. The row id read back by
 * getSession or the list methods is therefore what a later saveSession needs to update that row
 * rather than insert another.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import merchant.common.WNDatabaseHelper;

public class PublicMessageSessionStore {
    private SQLiteDatabase database;
    public static final String[][] columns =
            {
                    { "_id", "INTEGER PRIMARY KEY" },
                    { "wn_account_id", "INTEGER" },
                    { "wn_entity_id", "INTEGER" },
                    { "wn_epms_create_date", "INTEGER" },
                    { "wn_epms_last_msg_id", "INTEGER" },
                    { "wn_epms_last_msg_time", "INTEGER" },
                    { "wn_epms_last_msg_cnt", "TEXT" },
                    { "wn_epms_new_msg_flag", "INTEGER" }
            };

    public PublicMessageSessionStore() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    private static PublicMessageSessionStore instance = null;

    /**
     * Lazily creates the one shared store; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized PublicMessageSessionStore getInstance() {
        if (instance == null) {
            instance = new PublicMessageSessionStore();
        }
        return instance;
    }

    public void saveSession(merchant.messagelist.PublicMessageStats item) {
        ContentValues values = item.toContentValues();
        // Update matches on _id alone; a rowId that matches no row, for example one never read
        // back from the table, makes the values go in as a new row.
        int row_affect = database.update("wn_entity_public_message_session",
                values, "_id = ?", new String[] { item.rowId + "" });
        if (row_affect == 0) {
            database.insert("wn_entity_public_message_session", null, values);
        }
    }
    public boolean deleteSession(int account_id,int entity_id){
         // Removes every session row for this account and entity pair and reports true if any was
         // removed.
         int row_affect = database.delete("wn_entity_public_message_session",
                "wn_account_id = ? AND wn_entity_id = ? ",
                new String[] { account_id + "", entity_id +"" });
        return row_affect > 0 ;
    }

    public merchant.messagelist.PublicMessageStats getSession(int rowId) {
        merchant.messagelist.PublicMessageStats item = null;
        String sql = "SELECT * FROM 'wn_entity_public_message_session' WHERE _id = " + rowId;
        Cursor c = database.rawQuery(sql, null);
        // Returns null when no row has this id.
        if (c.moveToFirst()) {
            item = new merchant.messagelist.PublicMessageStats();
            // The same field mapping is repeated in getSessionByEntity and getSessionsByAccount,
            // so a column change must be made in all three.
            item.rowId = c.getInt(c.getColumnIndex("_id"));
            item.accountId = c.getInt(c.getColumnIndex("wn_account_id"));
            item.entityId = c.getInt(c.getColumnIndex("wn_entity_id"));
            item.lastMsgContent = c.getString(c.getColumnIndex("wn_epms_last_msg_cnt"));
            item.lastMsgId = c.getInt(c.getColumnIndex("wn_epms_last_msg_id"));
            item.lastMsgTime = c.getLong(c.getColumnIndex("wn_epms_last_msg_time"));
            item.epmsCreateDate = c.getInt(c.getColumnIndex("wn_epms_create_date"));
            item.newMsgFlag = c.getInt(c.getColumnIndex("wn_epms_new_msg_flag"));
        }
        c.close();
        return item;
    }

    public merchant.messagelist.PublicMessageStats getSessionByEntity(int account_id,int entity_id) {
        merchant.messagelist.PublicMessageStats item = null;
        String sql = "SELECT * FROM 'wn_entity_public_message_session' WHERE "
                +"wn_account_id = "+account_id
                +" AND  wn_entity_id = "+entity_id;
        Cursor c = database.rawQuery(sql, null);
        // If several rows share this account and entity, only the first one the query returns is
        // used; null when there is none.
        if (c.moveToFirst()) {
            item = new merchant.messagelist.PublicMessageStats();
            item.rowId = c.getInt(c.getColumnIndex("_id"));
            item.accountId = c.getInt(c.getColumnIndex("wn_account_id"));
            item.entityId = c.getInt(c.getColumnIndex("wn_entity_id"));
            item.lastMsgContent = c.getString(c.getColumnIndex("wn_epms_last_msg_cnt"));
            item.lastMsgId = c.getInt(c.getColumnIndex("wn_epms_last_msg_id"));
            item.lastMsgTime = c.getLong(c.getColumnIndex("wn_epms_last_msg_time"));
            item.epmsCreateDate = c.getInt(c.getColumnIndex("wn_epms_create_date"));
            item.newMsgFlag = c.getInt(c.getColumnIndex("wn_epms_new_msg_flag"));
        }
        c.close();
        return item;
    }
    
    public ArrayList<merchant.messagelist.PublicMessageStats> getSessionsByAccount(int account_id) {
        String sql = "SELECT * FROM 'wn_entity_public_message_session' WHERE "
            +"wn_account_id = "+account_id+" ORDER BY wn_epms_last_msg_time DESC";
        Cursor c = database.rawQuery(sql, null);
        ArrayList<merchant.messagelist.PublicMessageStats> ret = new ArrayList<merchant.messagelist.PublicMessageStats>();
        for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
            merchant.messagelist.PublicMessageStats item = new merchant.messagelist.PublicMessageStats();
            item.rowId = c.getInt(c.getColumnIndex("_id"));
            item.accountId = c.getInt(c.getColumnIndex("wn_account_id"));
            item.entityId = c.getInt(c.getColumnIndex("wn_entity_id"));
            item.lastMsgContent = c.getString(c.getColumnIndex("wn_epms_last_msg_cnt"));
            item.lastMsgId = c.getInt(c.getColumnIndex("wn_epms_last_msg_id"));
            item.lastMsgTime = c.getLong(c.getColumnIndex("wn_epms_last_msg_time"));
            item.epmsCreateDate = c.getInt(c.getColumnIndex("wn_epms_create_date"));
            item.newMsgFlag = c.getInt(c.getColumnIndex("wn_epms_new_msg_flag"));
            ret.add(item);
        }
        c.close();
        return ret;
        
    }
    
    public int countNewMessageSessions(int account_id){
        // Counts sessions whose new-message flag is positive; for flags 1, 0 and 2 the result is
        // 2. COUNT always returns one row, so moveToFirst succeeds and the count is 0 when nothing
        // matches.
        String sql = "SELECT COUNT(wn_account_id) NEW_MESSAGE_SESSION_COUNT FROM 'wn_entity_public_message_session' WHERE "
            +"wn_account_id = "+account_id+" AND wn_epms_new_msg_flag > 0 ";
        int ret = 0;
        Cursor c = database.rawQuery(sql, null);
        if (c.moveToFirst()) {
            ret = c.getInt(c.getColumnIndex("NEW_MESSAGE_SESSION_COUNT"));
        }
        c.close();
        return ret;
    }

}
