/*
 * Persists HTTP client cookies in a single SQLite table that is reached through one lazily created
 * instance. getInstance opens the file, deleting it and opening it again once if the first open
 * fails. When the stored schema version differs, it builds the table. The insert, query and delete
 * methods then run prebuilt SQL under one static lock. Inserts skip expired cookies and ask a
 * CookieFilter whether to skip a cookie or store it as persistent or session. Reads rebuild
 * BasicClientCookie objects from rows chosen by host and path.
 */
package merchant.cookie;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.wn.wnbase.util.ConvertUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CookieDatabase {
    private static final String DATABASE_NAME = "wn_library_cookie.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_COOKIE_CACHE = "CookieCache";
    private static final String COOKIE_NAME = "name";
    private static final String COOKIE_DOMAIN = "domain";
    private static final String COOKIE_COMMENT = "comment";
    private static final String COOKIE_VALUE = "value";
    private static final String COOKIE_PATH = "path";
    private static final String COOKIE_SECURE = "secure";
    private static final String COOKIE_PERSISTENT = "persistent";
    private static final String COOKIE_EXPIRATION = "expiration";
    private static final String COOKIE_VERSION = "version";
    private static final String TAG = "SQLiteCookieDatabase";
    /**
     * Holds nine placeholders, and bindValues must fill them in this order: name, domain, path,
     * value, comment, secure, persistent, version, expiration.
     */
    private static final String insertSql;
    private static final String nonPersistentWhere;
    private static final String selectPrefix;
    private static final String expiredWhere;
    private static final String selectByDomain;
    /**
     * Static lock that serializes every statement run on the shared database; it is separate from
     * the class monitor taken by getInstance.
     */
    private static final Object lock = new Object();
    private static CookieDatabase instance;

    /**
     * Stays null if opening fails; every method checks it and then does nothing or returns null,
     * false or zero.
     */
    private SQLiteDatabase database;

    static {
        // The capacity is only an initial size; the builder grows as needed and is reset with
        // setLength(0) between statements.
        StringBuilder sb = new StringBuilder(122);

        sb.append("SELECT ").append(COOKIE_NAME).append(',').append(COOKIE_DOMAIN).append(',').append(COOKIE_PATH)
                .append(',').append(COOKIE_VALUE).append(',').append(COOKIE_COMMENT).append(',').append(COOKIE_SECURE)
                .append(',').append(COOKIE_VERSION).append(',').append(COOKIE_EXPIRATION).append(" FROM ")
                .append(TABLE_COOKIE_CACHE);

        selectPrefix = sb.toString();

        sb.setLength(0);
        sb.append(" WHERE ").append(COOKIE_DOMAIN).append("=?;");

        selectByDomain = selectPrefix + sb.toString();

        sb.setLength(0);
        sb.append("REPLACE INTO ").append(TABLE_COOKIE_CACHE).append(" (").append(COOKIE_NAME).append(',')
                .append(COOKIE_DOMAIN).append(',').append(COOKIE_PATH).append(',').append(COOKIE_VALUE).append(',')
                .append(COOKIE_COMMENT).append(',').append(COOKIE_SECURE).append(',').append(COOKIE_PERSISTENT)
                .append(',').append(COOKIE_VERSION).append(',').append(COOKIE_EXPIRATION).append(") VALUES (?,?,?,?,?,?,?,?,?);");

        insertSql = sb.toString();

        sb.setLength(0);
        // Rows with a negative expiration, which is the column default, are never counted as
        // expired, so only rows with a real expiry at or before the given second are deleted.
        sb.append(COOKIE_EXPIRATION).append(" >= 0 AND ").append(COOKIE_EXPIRATION).append(" <= ?;");

        expiredWhere = sb.toString();

        sb.setLength(0);
        // Built with the same conversion that bindValues uses for the persistent flag, so it
        // matches exactly the rows stored as session cookies.
        sb.append(COOKIE_PERSISTENT).append(" == ").append(ConvertUtil.boolToInt(false)).append(';');

        nonPersistentWhere = sb.toString();
    }

    private CookieDatabase() {}

    public static synchronized CookieDatabase getInstance(Context ctx) {
        // If opening fails, the error is logged and the instance is still kept with a null
        // database, so later calls return it without trying to open the file again.
        if (instance == null) {
            instance = new CookieDatabase();
            try {
                instance.database = openDatabase(ctx);
            } catch (SQLiteException e) {
                Log.e(TAG, "Failed to open cookie database.", e);
            }
            if (instance.database != null) {
                // A fresh file reports version 0, so this builds the table the first time, and any
                // other mismatch drops and recreates it. The transaction makes the drop and the
                // create take effect together or not at all.
                if (instance.database.getVersion() != DATABASE_VERSION) {
                    instance.database.beginTransaction();
                    try {
                        upgradeSchema(instance.database);

                        instance.database.setTransactionSuccessful();
                    } finally {
                        endTransactionQuietly(instance.database);
                    }
                }
                instance.database.setLockingEnabled(false);
            }
        }
        return instance;
    }

    public ArrayList<Cookie> getCookies() {
        return getCookies(null);
    }

    public ArrayList<Cookie> getCookies(String host) {
        return getCookies(host, null);
    }

    /**
     * Builds an optional WHERE clause from the normalized host and path; with neither, all rows
     * are returned. The result is null, not empty, when no row matches, the database is missing or
     * the query fails.
     */
    public ArrayList<Cookie> getCookies(String host, String path) {
        String sql = selectPrefix;
        String[] selectionArgs = null;
        host = normalizeDomain(host);

        boolean hasHost = host != null;
        path = normalizePath(path);

        boolean hasPath = path != null;

        if (hasHost || hasPath) {
            ArrayList<String> args = new ArrayList<String>();
            StringBuilder sb = new StringBuilder(100);
            sb.append(" WHERE ");
            if (hasHost) {
                // Matches the host itself and each of its parent domains.
                sb.append('(');
                if (host.charAt(0) == '.') {
                    sb.append(COOKIE_DOMAIN).append(" GLOB ? OR ");
                    args.add('*' + host);
                }
                sb.append(COOKIE_DOMAIN).append(" IN (");
                for (int i = host.length() - 1; i > 0; i--) {
                    if (host.charAt(i) == '.') {
                        sb.append("?, ");
                        args.add(host.substring(i));
                    }
                }
                sb.append("?))");
                args.add(host);
            }

            if (hasHost && hasPath) {
                sb.append(" AND ");
            }
            if (hasPath) {
                // The requested path is the GLOB subject and each stored path plus '*' is the
                // pattern, so a stored path matches when it is a prefix; e.g. /a/b/ matches a row
                // with path /a/. Rows with a null path never match, since the concatenation yields
                // NULL.
                sb.append('?').append(" GLOB ").append(COOKIE_PATH).append(" || '*'");
                args.add(path);
            }
            selectionArgs = args.toArray(new String[args.size()]);

            sql += sb.toString();
        }
        sql += ';';

        ArrayList<Cookie> cookies = queryCookies(sql, selectionArgs);

        return cookies;
    }

    /**
     * Stores one cookie unless it is null, already expired, or evaluated 0 by the policy, and
     * returns true only when the REPLACE ran. A row with the same name and normalized domain is
     * overwritten.
     */
    public boolean insertCookie(Cookie cookie, CookieFilter policy) {
        boolean succeeded = false;
        if (cookie == null) {
            return false;
        }
        Date now = new Date();

        if (!cookie.isExpired(now)) {
            int evaluated = checkPolicy(cookie, policy);
            if (evaluated != 0 && database != null) {
                Object[] bindArgs = new Object[9];

                // Binding happens outside the lock because the array is local to this call.
                bindValues(bindArgs, cookie, evaluated);
                synchronized (lock) {
                    try {
                        database.execSQL(insertSql, bindArgs);

                        succeeded = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to insert cookie.", e);
                    }
                }
            }
        }
        return succeeded;
    }

    /**
     * Writes all accepted cookies in one transaction, which opens only when the first cookie
     * passes; if none pass, the database is untouched and false is returned. Any exception,
     * including one from a null element, leaves the transaction unmarked, so endTransaction rolls
     * back every row written so far.
     */
    public boolean insertCookies(Collection<Cookie> cookies, CookieFilter policy) {
        boolean succeeded = false;
        if (cookies == null || cookies.isEmpty()) {
            return false;
        }
        if (database == null) {
            return false;
        }
        // One array is reused for every row; bindValues overwrites all nine slots each time.
        Object[] bindArgs = new Object[9];
        synchronized (lock) {
            boolean inTransaction = false;
            Date now = new Date();

            try {
                for (Cookie cookie : cookies) {
                    if (!cookie.isExpired(now)) {
                        int evaluated = checkPolicy(cookie, policy);
                        if (evaluated != 0) {
                            if (!inTransaction) {
                                database.beginTransaction();
                                inTransaction = true;
                            }

                            bindValues(bindArgs, cookie, evaluated);

                            database.execSQL(insertSql, bindArgs);
                        }
                    }
                }

                if (inTransaction) {
                    database.setTransactionSuccessful();
                    succeeded = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to insert cookies.", e);
            } finally {
                if (inTransaction) {
                    endTransactionQuietly(database);
                }
            }

        }

        return succeeded;
    }

    /**
     * Deletes rows whose expiration lies between 0 and the given date in seconds, and returns how
     * many were removed. A negative second count returns 0 without touching the table.
     */
    public int deleteExpired(Date date) {
        int count = 0;
        int seconds = ConvertUtil.dateToSeconds(date);

        if (seconds < 0) {
            return 0;
        }
        if (database != null) {
            synchronized (lock) {
                try {
                    count = database.delete(TABLE_COOKIE_CACHE, expiredWhere, new String[] { String.valueOf(seconds) });
                } catch (Exception e) {
                    Log.e(TAG, "Failed to delete expired cookies.", e);
                }
            }
        }
        return count;
    }

    /**
     * With true, the null WHERE removes every row; with false, only session rows are removed.
     */
    public void deleteCookies(boolean persistent) {
        String wheres = null;

        if (database != null) {
            if (persistent) {
                wheres = null;
            } else {
                wheres = nonPersistentWhere;
            }

            synchronized (lock) {
                try {
                    database.delete(TABLE_COOKIE_CACHE, wheres, null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to delete cookies.", e);
                }
            }
        }
    }

    /**
     * Column indexes are resolved once per query rather than once per row. The cursor is closed
     * even when reading fails, and a failure after some rows still returns the partial list.
     */
    private ArrayList<Cookie> queryCookies(String sql, String[] selectionArgs) {
        ArrayList<Cookie> cookies = null;
        if (database == null) {
            return null;
        }
        synchronized (lock) {
            Cursor cur = null;

            try {
                cur = database.rawQuery(sql, selectionArgs);
                if (cur.moveToFirst()) {
                    cookies = new ArrayList<Cookie>();
                    ColumnIndexes ci = new ColumnIndexes(cur);
                    do {
                        Cookie cookie = readCookie(cur, ci);
                        cookies.add(cookie);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to query cookie.", e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return cookies;
    }

    /**
     * If the first open throws, the file is deleted and opened once more, which discards all
     * stored cookies. If the delete fails, the original exception is rethrown, and a failure of
     * the second open propagates.
     */
    private static SQLiteDatabase openDatabase(Context ctx) throws SQLiteException {
        SQLiteDatabase db = null;
        try {
            db = ctx.openOrCreateDatabase(DATABASE_NAME, 0, null);
        } catch (SQLiteException e) {
            if (ctx.deleteDatabase(DATABASE_NAME)) {
                db = ctx.openOrCreateDatabase(DATABASE_NAME, 0, null);
            } else {
                throw e;
            }
        }
        if (db == null) {
            throw new SQLiteException("Instance of database is null.");
        }
        return db;
    }

    /**
     * Version 0 is treated as a new file, so the table is only created; other versions drop it
     * first. The UNIQUE clause on name and domain with ON CONFLICT REPLACE lets a newer cookie
     * replace an older one.
     */
    private static void upgradeSchema(SQLiteDatabase db) throws SQLiteException {
        int oldVersion = db.getVersion();
        StringBuilder sb = new StringBuilder(251);

        if (oldVersion != 0) {
            sb.append("Upgrading database from version ").append(oldVersion).append(" to ").append(DATABASE_VERSION)
                    .append(", which will destroy all old data.");
            Log.w(TAG, sb.toString());
            sb.setLength(0);
            sb.append("DROP TABLE IF EXISTS ").append(TABLE_COOKIE_CACHE).append(";");
            db.execSQL(sb.toString());
            sb.setLength(0);
        }

        sb.append("CREATE TABLE ").append(TABLE_COOKIE_CACHE).append("(").append(COOKIE_NAME)
                .append(" TEXT NOT NULL,").append(COOKIE_DOMAIN).append(" TEXT,").append(COOKIE_PATH)
                .append(" TEXT,").append(COOKIE_VALUE).append(" TEXT,").append(COOKIE_COMMENT).append(" TEXT,")
                .append(COOKIE_SECURE).append(" TINYINT DEFAULT '").append(ConvertUtil.boolToInt(false)).append("',")
                .append(COOKIE_PERSISTENT).append(" TINYINT DEFAULT '").append(ConvertUtil.boolToInt(false)).append("',")
                .append(COOKIE_VERSION).append(" INTEGER DEFAULT '0',").append(COOKIE_EXPIRATION)
                .append(" INTEGER DEFAULT '-1', UNIQUE (").append(COOKIE_NAME).append(",").append(COOKIE_DOMAIN)
                .append(") ON CONFLICT REPLACE);");

        db.execSQL(sb.toString());

        db.setVersion(DATABASE_VERSION);
    }

    /**
     * Rebuilds a cookie from one row; the persistent flag is not selected, so the returned cookie
     * does not carry it.
     */
    private static Cookie readCookie(Cursor cur, ColumnIndexes ci) {
        BasicClientCookie cookie = new BasicClientCookie(cur.getString(ci.nameIndex), cur.getString(ci.valueIndex));

        cookie.setDomain(cur.getString(ci.domainIndex));
        cookie.setPath(cur.getString(ci.pathIndex));
        cookie.setComment(cur.getString(ci.commentIndex));
        cookie.setVersion(cur.getInt(ci.versionIndex));
        cookie.setSecure(ConvertUtil.intToBool(cur.getInt(ci.secureIndex)));
        cookie.setExpiryDate(ConvertUtil.secondsToDate(cur.getInt(ci.expirationIndex)));
        return cookie;
    }

    /**
     * Fills the slots in the column order of insertSql. The domain is normalized here, so stored
     * domains are trimmed and lower-case, matching how getCookies normalizes the host.
     */
    private static void bindValues(Object[] bindArgs, Cookie cookie, int policy) {
        bindArgs[0] = cookie.getName();
        bindArgs[1] = normalizeDomain(cookie.getDomain());
        bindArgs[2] = cookie.getPath();
        bindArgs[3] = cookie.getValue();
        bindArgs[4] = cookie.getComment();
        bindArgs[5] = ConvertUtil.boolToInt(cookie.isSecure());
        bindArgs[6] = ConvertUtil.boolToInt(isPersistent(policy));
        bindArgs[7] = cookie.getVersion();
        bindArgs[8] = ConvertUtil.dateToSeconds(cookie.getExpiryDate());
    }

    /**
     * 2 is the filter result meaning persistent; 1 from a null filter and any other non-zero value
     * store a session cookie.
     */
    private static boolean isPersistent(int policy) {
        return policy == 2;
    }

    /**
     * endTransaction commits only if setTransactionSuccessful was called earlier, and otherwise
     * rolls back; errors here are logged rather than thrown.
     */
    private static void endTransactionQuietly(SQLiteDatabase db) {
        if (db != null && db.inTransaction()) {
            try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "Failed to end transaction during inserting.", e);
            }
        }
    }

    /**
     * A null filter yields 1, so every unexpired cookie is kept as a session cookie.
     */
    private static int checkPolicy(Cookie cookie, CookieFilter policy) {
        if (policy == null) {
            return 1;
        }
        return policy.evaluate(cookie);
    }

    /**
     * Trims and appends a missing trailing slash, e.g. ' /a ' becomes '/a/'; blank or null input
     * gives null, meaning no path filter.
     */
    private static String normalizePath(String path) {
        String t = null;
        if (path != null) {
            t = path.trim();
            int len = t.length();
            if (len == 0) {
                t = null;
            } else if (t.charAt(len - 1) != '/') {
                t += '/';
            }
        }

        return t;
    }

    /**
     * Trims and lower-cases with Locale.US, so the result does not depend on the device locale;
     * blank or null input gives null, meaning no host filter.
     */
    private static String normalizeDomain(String domain) {
        String t = null;
        if (domain != null) {
            t = domain.trim();
            if (t.length() == 0) {
                t = null;
            } else {
                t = t.toLowerCase(Locale.US);
            }
        }

        return t;
    }

    /**
     * Holds the cursor position of each selected column; getColumnIndex gives -1 for any column
     * missing from the query.
     */
    private static final class ColumnIndexes {
        private final int nameIndex;
        private final int domainIndex;
        private final int pathIndex;
        private final int valueIndex;
        private final int commentIndex;
        private final int secureIndex;
        private final int versionIndex;
        private final int expirationIndex;

        ColumnIndexes(Cursor cursor) {
            nameIndex = cursor.getColumnIndex(COOKIE_NAME);
            domainIndex = cursor.getColumnIndex(COOKIE_DOMAIN);
            pathIndex = cursor.getColumnIndex(COOKIE_PATH);
            valueIndex = cursor.getColumnIndex(COOKIE_VALUE);
            commentIndex = cursor.getColumnIndex(COOKIE_COMMENT);
            secureIndex = cursor.getColumnIndex(COOKIE_SECURE);
            versionIndex = cursor.getColumnIndex(COOKIE_VERSION);
            expirationIndex = cursor.getColumnIndex(COOKIE_EXPIRATION);
        }
    }
}
