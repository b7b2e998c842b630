/*
 * Stores follow links between an account and an entity in 'wn_account_follow', and keeps
 * PublicMessageSessionStore in step with each saved follow. saveFollow is an upsert keyed on the
 * account and entity pair. A first save seeds an empty public message session. A later save with
 * status 0 deletes that session, and any other status saves a freshly seeded one. getMaxVersionNo
 * reports the highest follow version number stored for an account.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import merchant.account.AccountFollow;
import merchant.common.WNDatabaseHelper;
import merchant.messagelist.PublicMessageStats;

public class AccountFollowAdapter {
    private static AccountFollowAdapter instance;
    private SQLiteDatabase database;
    /**
     * Pairs of column name and SQLite type for the follow table.
     */
    public static final String columns[][] = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_acct_id", "INTEGER" }, { "wn_entity_id", "INTEGER" }, { "wn_acct_follow_create_date", "INTEGER" }, { "wn_acct_follow_ent_status", "INTEGER"},{ "wn_acct_follow_ent_version_no", "INTEGER" } };

    /**
     * Lazy singleton; because the constructor is private, this is the only way to get an instance.
     */
    public static AccountFollowAdapter getInstance() {
        if (instance == null) {
            instance = new AccountFollowAdapter();
        }
        return instance;
    }

    private AccountFollowAdapter() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * MAX returns a single row even when nothing matches, so moveToFirst succeeds and getInt reads
     * its NULL value as 0. An account with no follows therefore reports version 0.
     */
    public int getMaxVersionNo(String account_id) {
        String sql = "SELECT MAX(wn_acct_follow_ent_version_no) FROM 'wn_account_follow' WHERE wn_acct_id = ?";
        Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(account_id) });
        AccountFollow ef = null;

        int maxversion = 0;

        if (cursor.moveToFirst()) {
            ef = new AccountFollow();
            maxversion = cursor.getInt(0);
        }
        cursor.close();

        return maxversion;
    }

    public void saveFollow(AccountFollow follow) {
        ContentValues values = follow.toContentValues();
        int cnt = 0;

        // The follow is matched on both accountId and entityId, each turned into a string for the
        // bound arguments.
        cnt = database.update(
                "wn_account_follow",
                values,
                "wn_acct_id = ? AND wn_entity_id = ? ",
                new String[] { "" + follow.accountId, "" + follow.entityId });

        // On the insert path followStatus is not checked, so a first save creates a session
        // whatever the status is.
        if (cnt == 0) {
            database.insert("wn_account_follow", null, values);

            // The seeded session has no last message: empty content, id 0 and flag 0. The follow's
            // create timestamp serves as both its create date and its last message time.
            PublicMessageStats epms = new PublicMessageStats();
            epms.accountId = follow.accountId;
            epms.epmsCreateDate = follow.createTimestamp;
            epms.entityId = follow.entityId;
            epms.lastMsgContent = "";
            epms.lastMsgId = 0;
            epms.lastMsgTime = follow.createTimestamp;
            epms.newMsgFlag = 0;
            PublicMessageSessionStore.getInstance().saveSession(epms);
        } else {
            // Status 0 on an existing follow removes the session for this account and entity pair.
            if (follow.followStatus == 0) {
                PublicMessageSessionStore.getInstance().deleteSession(follow.accountId, follow.entityId);
            } else {
                // Any non-zero status saves a session built exactly like the one on the insert
                // path.
                PublicMessageStats epms = new PublicMessageStats();
                epms.accountId = follow.accountId;
                epms.epmsCreateDate = follow.createTimestamp;
                epms.entityId = follow.entityId;
                epms.lastMsgContent = "";
                epms.lastMsgId = 0;
                epms.lastMsgTime = follow.createTimestamp;
                epms.newMsgFlag = 0;
                PublicMessageSessionStore.getInstance().saveSession(epms);
            }
        }
    }

}
