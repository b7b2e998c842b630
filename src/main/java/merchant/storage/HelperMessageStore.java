/*
 * Tracks per-helper message counts in the wn_helper_message table for the current AppState
 * account. The two lookups share the same row mapping, and getUnreadHelperMessage also requires a
 * positive count. clearHelperMessageCount writes back counts for one helper, and
 * getNewHelperMessageCount sums all positive counts.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import merchant.common.WNDatabaseHelper;
import merchant.help.HelperMessage;
import merchant.session.AppState;

public class HelperMessageStore {
	private SQLiteDatabase database;

	public static final String[][] columns = 
		{  { "_id", "INTEGER PRIMARY KEY" },
           { "wn_local_acct_id", "INTEGER" },
           { "wn_entity_id", "INTEGER" },
           { "wn_helper_id", "INTEGER" },
           { "wn_helper_msg_type", "TEXT" },
           { "wn_helper_msg_count", "INTEGER" }
        };
	
	public HelperMessageStore() {
		database = WNDatabaseHelper.getInstance().getWritableDatabase();
	}

    private static HelperMessageStore instance = null;

    /**
     * Lazily builds the single shared store; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized HelperMessageStore getInstance() {
        if (instance == null) {
            instance = new HelperMessageStore();
        }
        return instance;
    }

	public HelperMessage getHelperMessage(int helper_id) {
        HelperMessage item = null;
        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM 'wn_helper_message' WHERE wn_local_acct_id = "
				+ local_acct_id
				+ " AND wn_helper_id = " + helper_id;

		Cursor c = database.rawQuery(sql, null);
		// Only the first row for this account and helper is read; null means no row exists.
		if (c.moveToFirst()) {
			item = new HelperMessage();

			item.entity_id = c.getInt(c.getColumnIndex("wn_entity_id"));
			item.helper_id = c.getInt(c.getColumnIndex("wn_helper_id"));
			item.message_type = c.getString(c.getColumnIndex("wn_helper_msg_type"));
			item.helper_msg_count = c.getInt(c.getColumnIndex("wn_helper_msg_count"));
		}
		c.close();
		return item;
	}

	public HelperMessage getUnreadHelperMessage(int helper_id) {
        HelperMessage item = null;
        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM 'wn_helper_message' WHERE wn_local_acct_id = "
				+ local_acct_id
				+ " AND wn_helper_id = " + helper_id
				+ " AND wn_helper_msg_count > 0 ";
		Cursor c = database.rawQuery(sql, null);
		// Returns null both when no row exists and when the stored count is zero or below.
		if (c.moveToFirst()) {
			item = new HelperMessage();

			item.entity_id = c.getInt(c.getColumnIndex("wn_entity_id"));
			item.helper_id = c.getInt(c.getColumnIndex("wn_helper_id"));
			item.message_type = c.getString(c.getColumnIndex("wn_helper_msg_type"));
			item.helper_msg_count = c.getInt(c.getColumnIndex("wn_helper_msg_count"));
		}
		c.close();
		return item;
	}

	/*
	 * Resets the message count of the helper for the current account.
	 */
	public void clearHelperMessageCount(HelperMessage item) {
        ContentValues values = item.toUpdateContentValuesToZero(item);
        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());

		// Only updates: when no row matches this helper and account, nothing is written and no row
		// is created.
		database.update( "wn_helper_message", values,
                "wn_helper_id = ? AND wn_local_acct_id = ?",
                new String[]{item.helper_id + "", local_acct_id + ""});
	}

	 public int getNewHelperMessageCount() {

		 int ret=0;
		 // Without account info the method returns 0 instead of parsing an id, so it can be called
		 // before an account is set.
		 if(AppState.getInstance().getAccountInfo() != null){
	        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		 		String sql = "SELECT SUM(wn_helper_msg_count) NEW_HELPER_MESSAGE_COUNT FROM"
	        					+" 'wn_helper_message' WHERE wn_local_acct_id = "
		 				       + local_acct_id + " AND wn_helper_msg_count > 0" +
		 				         " GROUP BY wn_local_acct_id";
	        // Example: counts 2, 0 and 3 give 5. When no count is positive, GROUP BY makes the
	        // query return no row at all, so moveToFirst fails and 0 is returned rather than a
	        // NULL sum.
	        Cursor c = database.rawQuery(sql, null);
	        
	        if(c.moveToFirst()){
	        	ret = c.getInt(c.getColumnIndex("NEW_HELPER_MESSAGE_COUNT"));
	        }
	        c.close();
		 }

		 return ret;
	}
}
