/*
 * Reads and writes account rows in the 'wn_account' table through the writable database held by
 * WNDatabaseHelper. At most one account is meant to be current, marked by wn_acct_current = 1.
 * setCurrentAccount clears that flag on every row before setting it on the chosen account, and
 * getCurrentAccount reads back the row that carries it. saveAccount is an upsert keyed on
 * wn_acct_id: it tries an update first and inserts only when no row matched.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import merchant.account.AccountInfo;
import merchant.common.WNDatabaseHelper;

public class AccountAdapter {
    private static AccountAdapter instance;
    private SQLiteDatabase database;
    /**
     * Pairs of column name and SQLite type for the account table, with _id as the INTEGER PRIMARY
     * KEY.
     */
    public static final String columns[][] = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_acct_id", "INTEGER" }, { "wn_avatar_path", "TEXT" }, { "wn_acct_cellphone", "TEXT" }, { "wn_acct_current", "INTEGER" }, { "wn_acct_email", "TEXT" }, { "wn_acct_gender", "TEXT" }, { "wn_acct_token", "TEXT" }, { "wn_acct_last_updatetime", "INTEGER" }, { "wn_country", "TEXT" }, { "wn_moment_ID", "TEXT" },
            { "wn_acct_user_name", "TEXT" } };

    /**
     * Lazy singleton; the first call builds the adapter, which opens the writable database once.
     */
    public static synchronized AccountAdapter getInstance() {
        if (instance == null)
            instance = new AccountAdapter();
        return instance;
    }

    public AccountAdapter() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    public AccountInfo getCurrentAccount() {
        // If several rows carry the flag, only the first row the query returns is mapped.
        String sql = "SELECT * FROM 'wn_account' WHERE wn_acct_current = 1";

        Cursor cursor = database.rawQuery(sql, null);
        AccountInfo account = null;

        if (cursor.moveToFirst()) {
            account = new AccountInfo();
            // wn_acct_id is stored as INTEGER, but AccountInfo keeps it as a string, so a stored
            // 42 becomes "42".
            account.setAccountId("" + cursor.getInt(cursor.getColumnIndex("wn_acct_id")));
            account.setAvatarName(cursor.getString(cursor.getColumnIndex("wn_avatar_path")));
            account.setCountry(cursor.getString(cursor.getColumnIndex("wn_country")));
            account.setEmail(cursor.getString(cursor.getColumnIndex("wn_acct_email")));
            account.setGender(cursor.getString(cursor.getColumnIndex("wn_acct_gender")));
            // Nickname and user name are both filled from the same wn_acct_user_name column.
            account.setNickname(cursor.getString(cursor.getColumnIndex("wn_acct_user_name")));
            account.setPhone_number(cursor.getString(cursor.getColumnIndex("wn_acct_cellphone")));
            account.setUserName(cursor.getString(cursor.getColumnIndex("wn_acct_user_name")));
            account.setToken(cursor.getString(cursor.getColumnIndex("wn_acct_token")));
            account.setVersion(cursor.getInt(cursor.getColumnIndex("wn_acct_last_updatetime")));
            account.setMomentID(cursor.getString(cursor.getColumnIndex("wn_moment_ID")));
            account.currentFlag = cursor.getInt(cursor.getColumnIndex("wn_acct_current"));
        }
        // The cursor is closed on both paths, and the result stays null when no row is flagged
        // current.
        cursor.close();

        if (null != account)
            Log.d("WNAccountAdapter", "get current account success");
        else
            Log.d("WNAccountAdapter", "get current account failure");

        return account;
    }

    public void saveAccount(AccountInfo account) {
        ContentValues values = account.toContentValues();
        // The id string is bound as a query argument. An update count of 0 means this account has
        // no row yet.
        int updatenum = database.update("wn_account", values, "wn_acct_id = ?", new String[] {account.getAccountId()});
        if (updatenum == 0) {
            database.insert("wn_account", null, values);
        }
    }

    public void setCurrentAccount(String accountId) {
        // Clearing every flag first means that only rows with this id end up marked current.
        clearCurrentFlag();
        ContentValues values = new ContentValues();
        values.put("wn_acct_current", 1);
        // An id that matches no row updates 0 rows, which leaves no current account at all.
        int updatenum = database.update("wn_account", values, "wn_acct_id = ?", new String[] {accountId});
        Log.d("WNAccountAdapter", "set current flag to 1, record count = " + updatenum);
    }

    public void clearCurrentFlag() {
        ContentValues values = new ContentValues();
        values.put("wn_acct_current", 0);
        // A null where clause makes the update apply to every row in the table.
        int updatenum = database.update("wn_account", values, null, null);
        Log.d("WNAccountAdapter", "set current flag to 0, record count = " + updatenum);
    }
}
