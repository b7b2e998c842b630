/*
 * Keeps entity member rows in the wn_entity_member table and turns them into EntityMember objects.
 * getMaxMemberId and getAllEntityMembers restrict themselves to the current AppState account.
 * saveEntityMember matches on member id alone and inserts when no row matches. Join and update
 * dates are kept as integers and turned into dates on read.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;

import java.util.ArrayList;

import merchant.common.WNDatabaseHelper;
import merchant.member.EntityMember;
import merchant.session.AppState;

public class EntityMemberStore {
    private SQLiteDatabase database;

    public static final String[][] columns = 
        {  { "_id", "INTEGER PRIMARY KEY" },
           { "wn_local_acct_id", "INTEGER" },
           { "wn_entity_member_id", "INTEGER" },
           { "wn_entity_member_account_id", "INTEGER" },
           { "wn_entity_member_user_name", "STRING" },
           { "wn_entity_member_avatar", "STRING" },
           { "wn_entity_member_join_date", "INTEGER" },
           { "wn_entity_member_status", "INTEGER" },
           { "wn_entity_member_update_date", "INTEGER" }
        };

    public EntityMemberStore() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    private static EntityMemberStore instance = null;

    /**
     * Lazily creates the one shared store; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized EntityMemberStore getInstance() {
        if (instance == null) {
            instance = new EntityMemberStore();
        }
        return instance;
    }

	public int getMaxMemberId(){
		int maxId = 0;
		
		int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		
		String rawQuery = "SELECT MAX(wn_entity_member_id) AS max_member_id FROM 'wn_entity_member' WHERE wn_local_acct_id = " + local_acct_id;
		
		// An aggregate MAX always yields one row, so moveToFirst succeeds even with no members;
		// the value then comes from reading a NULL maximum through getInt rather than from the 0
		// default.
		Cursor cursor = database.rawQuery(rawQuery, null);
		
		if(cursor.moveToFirst()){
			maxId = cursor.getInt(cursor.getColumnIndex("max_member_id"));
		}
		
		cursor.close();
		return maxId;
	}
	
	// Save if found, insert if not found => Update
	public void saveEntityMember(EntityMember item){
		ContentValues values = item.toContentValues();
		
		// The update is keyed only on wn_entity_member_id, not on the local account; zero matched
		// rows leads to an insert of the same values.
		int row_affect = database.update("wn_entity_member", values,
				"wn_entity_member_id = ?", new String[] { item.entityMemberID + "" });
		if(row_affect==0){
			database.insert("wn_entity_member", null, values);
		}
	}

	public ArrayList<EntityMember>getAllEntityMembers() {
		String sql = "SELECT * FROM 'wn_entity_member' WHERE wn_local_acct_id = "
				+ Integer.parseInt(AppState.getInstance()
						.getAccountInfo().getAccountId());
		Log.d("WNEntityMemberAdapter", "sql " + sql);

		Cursor c = database.rawQuery(sql, null);

		ArrayList<EntityMember> ret = new ArrayList<EntityMember>();
		// With no rows the loop body never runs and an empty list is returned; no ORDER BY is
		// given, so row order is whatever SQLite returns.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

			EntityMember item = new EntityMember();
			
			item.entityMemberID=c.getInt(c.getColumnIndex("wn_entity_member_id"));
			item.entityMemberAccountID=c.getInt(c.getColumnIndex("wn_entity_member_account_id"));
			item.entityMemberUserName=c.getString(c.getColumnIndex("wn_entity_member_user_name"));
			item.entityMemberAvatar=c.getString(c.getColumnIndex("wn_entity_member_avatar"));
			
			// Stored values are multiplied by 1000 before DateTimeUtils.toDate, so a stored 60 is
			// passed on as 60000.
			item.entityMemberJoinDate=DateTimeUtils.toDate(c.getLong(c.getColumnIndex("wn_entity_member_join_date"))*1000l);
			item.entityMemberStatus=c.getInt(c.getColumnIndex("wn_entity_member_status"));
			item.entityMemberUpdateDate=DateTimeUtils.toDate(c.getLong(c.getColumnIndex("wn_entity_member_update_date"))*1000l);
			
			ret.add(item);
		}
		c.close();
		return ret;
	}
}
