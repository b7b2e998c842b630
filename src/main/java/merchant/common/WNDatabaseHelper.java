/*
 * Opens the app's single SQLite database and keeps its schema in step with column descriptions
 * that the storage classes publish as String[][] rows of {name, definition}. onCreate builds every
 * missing table and its indexes in one transaction. onUpgrade runs the same creation, then, for
 * each listed table, adds absent columns and rebuilds the table from the current description,
 * copying its rows and replaying its saved index SQL. Finally it calls onCreate again. The
 * constructor is private, so getInstance gives every caller the one shared helper, bound to the
 * application context.
 */
package merchant.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.ArrayList;

import merchant.storage.AccountAdapter;
import merchant.storage.AccountFollowAdapter;
import merchant.storage.ChatMessageAdapter;
import merchant.storage.ChatSessionAdapter;
import merchant.storage.CommonAddressStore;
import merchant.storage.EntityMemberStore;
import merchant.storage.EntityStore;
import merchant.storage.FileUploadColumns;
import merchant.storage.HelperMessageStore;
import merchant.storage.MomentsMessageDao;
import merchant.storage.PreMessageDao;
import merchant.storage.PublicMessageDao;
import merchant.storage.PublicMessageSessionStore;
import merchant.storage.SavedMessageDao;

public class WNDatabaseHelper extends SQLiteOpenHelper {

    private static WNDatabaseHelper instance;
    private static final String LOG_TAG = "WNDBHelper";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
     * opened.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Synchronized so that concurrent first calls create only one helper, which is built on the
     * application context.
     */
    public static synchronized WNDatabaseHelper getInstance() {
        if (instance == null)
            instance = new WNDatabaseHelper(WNBaseApplication.getInstance());
        return instance;
    }

    private WNDatabaseHelper(Context context) {
        super(context, "weineighbordb", null, DATABASE_VERSION);
    }

    /**
     * Every block follows the same rule: create the table only if it is absent, and create its
     * indexes only when createTable reports that it just made the table. Tables that already exist
     * are left untouched here; their new columns come from upgradeTable. Single-name indexes use
     * the second described column, so wn_account gets a unique wn_account_<column>_index.
     */
    private void createTables(SQLiteDatabase db) {
        if (!tableExists(db, "wn_account")) {
            if (createTable(db, "wn_account", AccountAdapter.columns)) {
                createIndex(db, "wn_account", AccountAdapter.columns[1][0], true);
            }
        }

        if (!tableExists(db, "wn_file_upload_task")) {
            if (createTable(db, "wn_file_upload_task", FileUploadColumns.columns)) {
                createIndex(db, "wn_file_upload_task", FileUploadColumns.columns[1][0], true);
            }
        }

        if (!tableExists(db, "wn_entity")) {
            if (createTable(db, "wn_entity", EntityStore.columns)) {
                createIndex(db, "wn_entity", EntityStore.columns[1][0], true);
            }
        }

        if (!tableExists(db, "wn_account_follow")) {
            if (createTable(db, "wn_account_follow", AccountFollowAdapter.columns)) {
                // Unique over the pair of columns 1 and 2, so the same pair cannot be stored
                // twice; the index is named wn_account_follow_Follow_Entity_index.
                createIndex(db, "wn_account_follow", "Follow_Entity", new String[]{
                        AccountFollowAdapter.columns[1][0],
                        AccountFollowAdapter.columns[2][0]
                }, true);
            }
        }

        if (!tableExists(db, "wn_chat_session")) {
            if (createTable(db, "wn_chat_session", ChatSessionAdapter.columns)) {
                // A non-unique composite index over columns 1 and 2, named by appending _index to
                // the given name, for example wn_chat_session_last_msg_time_desc_index_index.
                createIndex(db, "wn_chat_session", "last_msg_time_desc_index", new String[]{
                        ChatSessionAdapter.columns[1][0],
                        ChatSessionAdapter.columns[2][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_chat_messages")) {
            if (createTable(db, "wn_chat_messages", ChatMessageAdapter.columns)) {
                createIndex(db, "wn_chat_messages", "create_date_desc_index", new String[]{
                        ChatMessageAdapter.columns[1][0],
                        ChatMessageAdapter.columns[2][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_public_message")) {
            if (createTable(db, "wn_public_message", PublicMessageDao.columns)) {
                createIndex(db, "wn_public_message", "public_msg_update_time_desc_index", new String[]{
                        PublicMessageDao.columns[1][0],
                        PublicMessageDao.columns[2][0],
                        PublicMessageDao.columns[3][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_entity_public_message_session")) {
            if (createTable(db, "wn_entity_public_message_session", PublicMessageSessionStore.columns)) {
                createIndex(db, "wn_entity_public_message_session", "last_entity_public_msg_time_desc_index", new String[]{
                        PublicMessageSessionStore.columns[1][0],
                        PublicMessageSessionStore.columns[2][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_saved_message")) {
            // Column 1 comes before column 0 here, so the index order differs from the description
            // order.
            if (createTable(db, "wn_saved_message", SavedMessageDao.columns)) {
                createIndex(db, "wn_saved_message", "saved_msg_update_time_desc_index", new String[]{
                        SavedMessageDao.columns[1][0],
                        SavedMessageDao.columns[0][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_pre_message")) {
            // This table gets two indexes that share their first two columns and differ only in
            // the third.
            if (createTable(db, "wn_pre_message", PreMessageDao.columns)) {
                createIndex(db, "wn_pre_message", "pre_msg_message_id_index", new String[]{
                        PreMessageDao.columns[1][0],
                        PreMessageDao.columns[2][0],
                        PreMessageDao.columns[3][0]
                }, false);
                createIndex(db, "wn_pre_message", "pre_msg_update_time_desc_index", new String[]{
                        PreMessageDao.columns[1][0],
                        PreMessageDao.columns[2][0],
                        PreMessageDao.columns[4][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_entity_member")) {
            if (createTable(db, "wn_entity_member", EntityMemberStore.columns)) {
                createIndex(db, "wn_entity_member", "entity_member_id_index", new String[]{
                        EntityMemberStore.columns[1][0],
                        EntityMemberStore.columns[2][0],
                        EntityMemberStore.columns[3][0]
                }, false);
                createIndex(db, "wn_entity_member", "entity_member_update_time_desc_index", new String[]{
                        EntityMemberStore.columns[1][0],
                        EntityMemberStore.columns[2][0],
                        EntityMemberStore.columns[4][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_common_address")) {
            if (createTable(db, "wn_common_address", CommonAddressStore.columns)) {
                createIndex(db, "wn_common_address", "common_address_index", new String[]{
                        CommonAddressStore.columns[1][0],
                        CommonAddressStore.columns[2][0],
                        CommonAddressStore.columns[3][0]
                }, false);
            }
        }

        if (!tableExists(db, "wn_moments_message")) {
            if (createTable(db, "wn_moments_message", MomentsMessageDao.columns)) {
                // Unique over columns 1 and 3, so an insert that repeats both values is rejected.
                createIndex(db, "wn_moments_message", "moments_message_account_index", new String[]{
                        MomentsMessageDao.columns[1][0],
                        MomentsMessageDao.columns[3][0]
                }, true);
            }
        }
        if (!tableExists(db, "wn_helper_message")) {
            if (createTable(db, "wn_helper_message", HelperMessageStore.columns)) {
                createIndex(db, "wn_helper_message", "helper_message_account_index", new String[]{
                        HelperMessageStore.columns[1][0],
                        HelperMessageStore.columns[3][0]
                }, true);
            }
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Create database and tables");
        try {
            // All tables go into one transaction: if any statement throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every table made
            // in this call, with nothing reported.
            db.beginTransaction();
            try {
                createTables(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds the columns missing from an existing table, then rebuilds the table with the new layout
     *
     * @param database            Database
     * @param tableName           Table to upgrade
     * @param newTableDescription Column names and definitions of the new table
     * @throws SQLException
     */
    private void upgradeTable(SQLiteDatabase database, String tableName, String[][] newTableDescription) throws
            SQLException {
        Cursor cursor;
        try {
            // LIMIT 1 is enough because the cursor reports column names even when there are no
            // rows; a missing table makes the query throw, and that table is skipped.
            cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
        } catch (Exception e) {
            return;
        }
        String[][] oldTableDescription;
        String[]   columnNames;
        int        allColumnCount;

        allColumnCount = cursor.getColumnCount();

        // Only names are compared, so the old definitions are left blank.
        oldTableDescription = new String[allColumnCount][2];
        columnNames = cursor.getColumnNames();
        for (int i = 0; i < oldTableDescription.length; i++) {
            oldTableDescription[i][0] = columnNames[i];
            oldTableDescription[i][1] = "";
        }
        cursor.close();
        String[][] newColumnInformations = findNewColumns(oldTableDescription, newTableDescription);
        for (int i = 0; i < newColumnInformations.length; i++) {
            // findNewColumns may return empty or null placeholder slots; only entries with both a
            // name and a definition are added.
            if (newColumnInformations[i] != null && newColumnInformations[i].length > 1) {
                addColumn(database,
                        tableName,
                        newColumnInformations[i][0],
                        newColumnInformations[i][1],
                        "");
            }
        }
        // Runs after the ALTERs so that every column named in the new description exists in the
        // old table, which lets the rebuild's INSERT ... SELECT copy them.
        recreateTable(database, tableName, newTableDescription);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.i(LOG_TAG,
                    "Upgrading database from version "
                            + oldVersion
                            + " to "
                            + newVersion
                            + ", which will persist Stories and Parts but destroy all other data");
            // An SQLException from creation or upgrading skips setTransactionSuccessful, so
            // endTransaction rolls back the changes to all tables together; the error is only
            // logged.
            db.beginTransaction();
            try {
                // Runs first so that tables added in this version exist before upgradeTable; a
                // just-created table then has no missing columns and is rebuilt empty.
                createTables(db);
                upgradeTable(db, "wn_file_upload_task", FileUploadColumns.columns);
                upgradeTable(db, "wn_account", AccountAdapter.columns);
                upgradeTable(db, "wn_entity", EntityStore.columns);
                upgradeTable(db, "wn_account_follow", AccountFollowAdapter.columns);
                upgradeTable(db, "wn_chat_session", ChatSessionAdapter.columns);
                upgradeTable(db, "wn_chat_messages", ChatMessageAdapter.columns);
                upgradeTable(db, "wn_public_message", PublicMessageDao.columns);
                upgradeTable(db, "wn_entity_public_message_session", PublicMessageSessionStore.columns);
                upgradeTable(db, "wn_saved_message", SavedMessageDao.columns);
                upgradeTable(db, "wn_entity_member", EntityMemberStore.columns);
                upgradeTable(db, "wn_common_address", CommonAddressStore.columns);
                upgradeTable(db, "wn_moments_message", MomentsMessageDao.columns);
                upgradeTable(db, "wn_helper_message", HelperMessageStore.columns);


                db.setTransactionSuccessful();
            } catch (SQLException sqle) {
                Log.e(LOG_TAG, "DB Upgrade Table failed");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onUpgrade exception, DB version: ");
        } finally {
            Log.w(LOG_TAG, "Call onCreate for new columns and tables");
            // Runs whether or not the upgrade succeeded and, in a fresh transaction, creates any
            // table still missing, such as one whose creation was rolled back.
            this.onCreate(db);
        }

    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onConfigure before onCreate or onUpgrade, so write-ahead logging
        // is on for every schema change; the version check keeps the call off releases older than
        // Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.enableWriteAheadLogging();
        }
    }

    /**
     * Returns false without touching the database when the table exists, and callers use that
     * result to decide whether to add indexes. Each row contributes "name definition", so
     * {{"id","INTEGER PRIMARY KEY"},{"name","TEXT"}} gives CREATE TABLE t (id INTEGER PRIMARY
     * KEY,name TEXT);.
     */
    public boolean createTable(SQLiteDatabase database, String tableName, String tableDescription[][]) throws
            SQLException {
        boolean success = false;
        if (!tableExists(database, tableName)) {
            String createSQL = "CREATE TABLE " + tableName + " (";
            for (int i = 0; i < tableDescription.length; i++) {
                createSQL += tableDescription[i][0]
                        + " "
                        + tableDescription[i][1]
                        + ((i == tableDescription.length - 1) ? ");" : ",");
            }
            database.execSQL(createSQL);
            success = true;
        }
        return success;
    }

    /**
     * IF NOT EXISTS makes repeat calls harmless; the index is named table_column_index.
     */
    public void createIndex(SQLiteDatabase database, String tableName, String columnName, boolean unique) throws
            SQLException {
        database.execSQL("CREATE" + (unique ? " UNIQUE " : " ") + "INDEX IF NOT EXISTS "
                + tableName + "_" + columnName + "_index" + " ON " + tableName + " (" + columnName + ")");
    }

    /**
     * Columns are joined with commas in the given order, which sets the index's column order. The
     * index is named table_indexName_index, so an index with an existing name is not rebuilt even
     * if its columns change.
     */
    public void createIndex(SQLiteDatabase database,
                            String tableName,
                            String indexName,
                            String[] columnNames,
                            boolean unique) throws SQLException {
        String columnNamesJoined = TextUtils.join(",", columnNames);
        database.execSQL("CREATE" + (unique ? " UNIQUE " : " ") + "INDEX IF NOT EXISTS "
                + tableName + "_" + indexName + "_index" + " ON " + tableName + " (" + columnNamesJoined + ")");
    }

    private boolean tableExists(SQLiteDatabase database, String tableName) {
        boolean exists = false;
        // Parameter binding keeps the name out of the SQL text; any sqlite_master row with this
        // tbl_name counts as the table existing.
        Cursor cursor = database.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if (cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;

    }

    /**
     * Finds the columns of the new table description that the old table lacks
     *
     * @param oldTableDescription Columns of the existing table
     * @param newTableDescription Columns of the new table
     * @return String array, each element is a String 2-Array, index 0 is the column name, index 1 the column definition
     */
    private String[][] findNewColumns(String[][] oldTableDescription, String[][] newTableDescription) {
        ArrayList<String[]> newColumns = new ArrayList<>();
        // Starts as two empty arrays, which the caller skips because their length is 0. When there
        // are at most two new columns, toArray reuses this length-2 array and sets the slot right
        // after the last column to null, so one new column gives {col, null}. Three or more new
        // columns produce a new array of exact size.
        String[][] newColumnInformations = new String[][]{new String[]{}, new String[]{}};
        int c;
        for (c = 0; c < newTableDescription.length; c++) {
            if (!containsColumn(newTableDescription[c][0], oldTableDescription)) {
                newColumns.add(new String[]{newTableDescription[c][0], newTableDescription[c][1]});
            }
        }
        if (newColumns != null && newColumns.size() > 0) {
            newColumnInformations = newColumns.toArray(newColumnInformations);
        }
        return newColumnInformations;
    }

    /**
     * Checks whether a column name appears in a table description
     */
    private boolean containsColumn(String columnname, String[][] tableDescription) {
        boolean foundcolumn = false;
        for (int i = 0; i < tableDescription.length; i++) {
            // Names are compared with String.equals, so the case must match exactly.
            if (columnname.equals(tableDescription[i][0])) {
                foundcolumn = true;
                break;
            }
        }
        return foundcolumn;
    }

    /**
     * Adds a column to a table, with a default value when one is given
     */
    private void addColumn(
            SQLiteDatabase database,
            String tableName,
            String columnName,
            String columnDefinition,
            String defaultValue) {
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition;
        // upgradeTable passes the literal "", which is the same interned object, so its added
        // columns get no DEFAULT clause; other values are wrapped in single quotes.
        if (defaultValue != null && defaultValue != "") {
            sql += " DEFAULT '" + defaultValue + "'";
        }
        database.execSQL(sql);
    }

    /**
     * Recreate table, called after adding new columns, call onCreate() after this
     *
     * @param database            Database
     * @param tableName           Table name to recreate
     * @param tableDescription    Column description of the new table
     */
    private void recreateTable(SQLiteDatabase database, String tableName, String[][] tableDescription) {
        // The index SQL is read before the rename so that the saved statements still name the
        // original table. The sql IS NOT NULL filter leaves out SQLite's automatic indexes for
        // UNIQUE and PRIMARY KEY constraints, which the new table recreates itself.
        ArrayList<String> indexStatements = new ArrayList<>();
        Cursor indexCursor = database.rawQuery(
                "SELECT sql FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND sql IS NOT NULL",
                new String[]{tableName});
        while (indexCursor.moveToNext()) {
            indexStatements.add(indexCursor.getString(0));
        }
        indexCursor.close();
        // Renaming frees the name, so createTable below sees the table as missing and builds the
        // new layout.
        database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");

        this.createTable(database, tableName, tableDescription);

        String columnString = "";

        // Only columns of the new description are listed, so columns that exist only in the old
        // table are dropped with it. With columns a and b the statement is INSERT INTO t(a,b)
        // SELECT a,b FROM t_old;.
        for (int i = 0; i < tableDescription.length; i++) {
            if (tableDescription[i] != null && tableDescription[i].length > 0) {
                columnString += tableDescription[i][0] + ((i == tableDescription.length - 1) ? "" : ",");
            }
        }
        database.execSQL("INSERT INTO " + tableName + "(" + columnString + ") SELECT "
                + columnString + " FROM " + tableName + "_old;");

        database.execSQL("DROP TABLE " + tableName + "_old;");

        // The indexes were dropped with the old copy; build them again on the new table.
        for (String indexStatement : indexStatements) {
            // Replayed after the DROP because the old indexes kept their names on t_old and would
            // otherwise clash with these.
            database.execSQL(indexStatement);
        }
    }
}
