/*
 * Reads and writes rows of the wn_moments_message table, each holding a message count for one
 * moment under the signed-in account. Every query and update filters on the local account column,
 * using the account id from AppState parsed as an int, so rows of other accounts on the device are
 * left out of reads and updates. saveMomentsMessage first looks up the stored row through
 * getMomentsMessage and then either updates that row with values built from the new and stored
 * messages, or inserts a new row. resetMomentsMessageCount rewrites a row in place, and
 * getNewMomentsCount adds up the positive counts into one unread figure.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import merchant.common.WNDatabaseHelper;
import merchant.moments.MomentsMessage;
import merchant.session.AppState;

public class MomentsMessageDao {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MomentsMessageDao instance;

    /**
     * The account column name is the same one the other message tables use for their local
     * account.
     */
    private static final String COL_MOMENTS_LOCAL_ACCT = "wn_local_acct_id";
    private static final String COL_MOMENTS_ENTITY = "wn_entity_id";
    private static final String COL_MOMENTS_ID = "wn_moments_id";
    private static final String COL_MOMENTS_MSG_TYPE = "wn_moments_msg_type";
    private static final String COL_MOMENTS_MSG_COUNT = "wn_moments_msg_count";

    // Column names and types of the moments message table
    public static final String[][] columns = new String[][]{
            {"_id", "INTEGER PRIMARY KEY"},
            {"" + COL_MOMENTS_LOCAL_ACCT, "INTEGER"},
            {"" + COL_MOMENTS_ENTITY, "INTEGER"},
            {"" + COL_MOMENTS_ID, "INTEGER"},
            {"" + COL_MOMENTS_MSG_TYPE, "TEXT"},
            {"" + COL_MOMENTS_MSG_COUNT, "INTEGER"}
    };

    private SQLiteDatabase database;//Operation object of the database

    /**
     * The constructor is public, so more instances can exist besides the shared one; each asks
     * WNDatabaseHelper for its writable database when it is built.
     */
    public MomentsMessageDao(){
        //Get the database object
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each build
     * their own instance.
     */
    public synchronized static MomentsMessageDao getInstance(){
        if (instance == null) {
            instance = new MomentsMessageDao();
        }
        return instance;
    }

    /**
     * Returns the current account's row whose moments id equals id, or null when there is none; if
     * several rows match, only the first is read. The local account column is not copied into the
     * returned message.
     */
    public MomentsMessage getMomentsMessage(int id) {
        MomentsMessage msg = null;
        // Needs a signed-in account: a null account info throws NullPointerException, and an id
        // that is not a decimal int throws NumberFormatException, because this method has no
        // logged-out check like the one in getNewMomentsCount.
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        String sql = "SELECT * FROM 'wn_moments_message' WHERE "+COL_MOMENTS_LOCAL_ACCT+" = "+uid+" AND "+COL_MOMENTS_ID+" = " + id;
        Cursor c = database.rawQuery(sql, null);
        // moveToFirst returns false on an empty result, so msg stays null.
        if(c.moveToFirst()){
            msg = new MomentsMessage();
            msg.entity_id = c.getInt(c.getColumnIndex(COL_MOMENTS_ENTITY));
            msg.moments_id = c.getInt(c.getColumnIndex(COL_MOMENTS_ID));
            msg.message_type = c.getString(c.getColumnIndex(COL_MOMENTS_MSG_TYPE));
            msg.moments_msg_count = c.getInt(c.getColumnIndex(COL_MOMENTS_MSG_COUNT));
        }
        c.close();
        return msg;
    }

    /**
     * Same lookup as getMomentsMessage with count > 0 added; for example, a stored count of 3
     * returns the message, while a count of 0 returns null.
     */
    public MomentsMessage getUnreadMomentsMessage(int id) {
        MomentsMessage msg = null;
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        String sql = "SELECT * FROM 'wn_moments_message' WHERE "+COL_MOMENTS_LOCAL_ACCT+" = "+uid+" AND "+COL_MOMENTS_ID+" = " + id + " AND "+COL_MOMENTS_MSG_COUNT+" > 0 ";
        Cursor c = database.rawQuery(sql, null);
        if(c.moveToFirst()){
            msg = new MomentsMessage();
            msg.entity_id = c.getInt(c.getColumnIndex(COL_MOMENTS_ENTITY));
            msg.moments_id = c.getInt(c.getColumnIndex(COL_MOMENTS_ID));
            msg.message_type = c.getString(c.getColumnIndex(COL_MOMENTS_MSG_TYPE));
            msg.moments_msg_count = c.getInt(c.getColumnIndex(COL_MOMENTS_MSG_COUNT));
        }
        c.close();
        return msg;
    }

    public void saveMomentsMessage(MomentsMessage message) {
        // The lookup is limited to the current account, so a row with the same moments id under
        // another account leads to an insert rather than an update.
        MomentsMessage preMsh = getMomentsMessage(message.getMoments_id());
        if(preMsh != null){
            int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
            // The update is keyed on moments id and account, the same pair the lookup above used.
            ContentValues values = message.toUpdateContentValues(preMsh);
            database.update("wn_moments_message", values, COL_MOMENTS_ID+" = ? AND "+COL_MOMENTS_LOCAL_ACCT+" = ?", new String[]{message.moments_id+"",uid+""});
        }else{
            ContentValues values = message.toContentValues();
            database.insert("wn_moments_message", null, values);// Perform insertion operation
        }
    }

    public void resetMomentsMessageCount(MomentsMessage message) {
                // The message is passed both as receiver and as argument. No lookup is made first,
                // so when no row matches, the update changes nothing and no row is inserted.
                ContentValues values = message.toUpdateContentValuesToZero(message);
                int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
                database.update("wn_moments_message", values, COL_MOMENTS_ID+" = ? AND "+COL_MOMENTS_LOCAL_ACCT+" = ?", new String[]{message.moments_id+"",uid+""});
    }

    public int getNewMomentsCount(){
        int count = 0;
        // Returns 0 before parseInt is reached when nobody is signed in.
        if(AppState.getInstance().getAccountInfo()==null || AppState.getInstance().getAccountInfo().getAccountId()==null){
            //not login
            return count;
        }
        int uid = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        // Only rows with a count above 0 are summed. The WHERE clause fixes the account, so the
        // GROUP BY yields at most one row; for example, counts 2, 0 and 5 give 7. When no row
        // matches there is no group, the cursor is empty, and count stays 0.
        String sql = "SELECT SUM("+COL_MOMENTS_MSG_COUNT+") NEW_MOMENTS_MESSAGE_COUNT FROM 'wn_moments_message' WHERE " + COL_MOMENTS_LOCAL_ACCT+" = "+uid + " AND " + COL_MOMENTS_MSG_COUNT + " > 0 GROUP BY "+COL_MOMENTS_LOCAL_ACCT;
        Cursor c = database.rawQuery(sql, null);
        if(c.moveToFirst()){
            count = c.getInt(c.getColumnIndex("NEW_MOMENTS_MESSAGE_COUNT"));
        }
        c.close();
        return count;
    }
}
