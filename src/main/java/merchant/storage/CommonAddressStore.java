/*
 * Stores the current account's saved addresses in the wn_common_address table and maps rows to
 * AddressInfo objects. Every read, update and delete is scoped by the account id from AppState,
 * parsed as an int, together with wn_common_address_id, so one address id can exist under several
 * local accounts. updateCommonAddress changes a matching row or inserts when none matches.
 * ensureDefaultAddress combines getCommonAddress and addCommonAddress to seed address id 1. All
 * methods share the one writable database taken in the constructor.
 */
package merchant.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import merchant.common.WNDatabaseHelper;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;

public class CommonAddressStore {
    private SQLiteDatabase database;

    /**
     * Each entry pairs a column name with its declared type; the queries and cursor reads below
     * use these same column names.
     */
    public static final String[][] columns =
            {
                    { "_id" ,"INTEGER PRIMARY KEY" },
                    { "wn_local_acct_id", "INTEGER" },
                    { "wn_country_name", "STRING" },
                    { "wn_city_name", "STRING" },
                    { "wn_common_address_id" , "INTEGER" },
                    { "wn_common_address_name" ,"TEXT" },
                    { "wn_common_address_lat" ,"STRING" },
                    { "wn_common_address_lng" ,"STRING" },
                    { "wn_common_address_content" ,"TEXT" }
            };

    public CommonAddressStore() {
        database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }

    private static CommonAddressStore instance = null;

    /**
     * Lazily creates one shared store; synchronized so that concurrent first calls cannot build
     * two instances.
     */
    public static synchronized CommonAddressStore getInstance() {
        if (instance == null) {
            instance = new CommonAddressStore();
        }
        return instance;
    }

    public merchant.session.AddressInfo getCommonAddress(long address_id){
        // This chain needs account info to be present, and Integer.parseInt throws
        // NumberFormatException if the account id is not a decimal integer.
        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());

        Cursor c = database.rawQuery("SELECT * FROM " +
                "wn_common_address WHERE " +
                "wn_local_acct_id = ? AND wn_common_address_id = ? ",
                new String[]{local_acct_id+"",address_id+""});

        AddressInfo item = null;
        // Only the first matching row is read; with no match the method returns null, which
        // ensureDefaultAddress relies on.
        if (c.moveToFirst()) {
            item = new AddressInfo();
            item.setCountry(c.getString(c.getColumnIndex("wn_country_name")));
            item.setAddress(c.getString(c.getColumnIndex("wn_common_address_content")));
            item.setAddressID(c.getLong(c.getColumnIndex("wn_common_address_id")));
            item.setCityName(c.getString(c.getColumnIndex("wn_city_name")));
            item.setAddressName(c.getString(c.getColumnIndex("wn_common_address_name")));
            item.setLat(c.getString(c.getColumnIndex("wn_common_address_lat")));
            item.setLng(c.getString(c.getColumnIndex("wn_common_address_lng")));
        }
        c.close();
        return item;
    }

    public ArrayList<AddressInfo>getAllCommonAddresses() {

        // Rows come back in ascending address id order; the account id is parsed to an int before
        // concatenation, so only an integer reaches the SQL text.
        String sql = "SELECT * FROM 'wn_common_address' WHERE wn_local_acct_id = "
                + Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId())
                + "  ORDER BY wn_common_address_id";
        Log.d("WNCommonAddressAdapter", "sql " + sql);

        Cursor c = database.rawQuery(sql, null);

        ArrayList<AddressInfo> ret = new ArrayList<AddressInfo>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {

            AddressInfo item = new AddressInfo();
            item.setAddress(c.getString(c.getColumnIndex("wn_common_address_content")));
            item.setAddressID(c.getLong(c.getColumnIndex("wn_common_address_id")));
            item.setCityName(c.getString(c.getColumnIndex("wn_city_name")));
            item.setAddressName(c.getString(c.getColumnIndex("wn_common_address_name")));
            item.setLat(c.getString(c.getColumnIndex("wn_common_address_lat")));
            item.setLng(c.getString(c.getColumnIndex("wn_common_address_lng")));
            item.setCountry(c.getString(c.getColumnIndex("wn_country_name")));
            ret.add(item);
        }
        c.close();
        return ret;
    }

    // Save if found, insert if not found => Update
    public void updateCommonAddress(AddressInfo item){
        ContentValues values = item.toContentValues();

        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        // Example: if account 42 has no row with the item's address id, update reports 0 rows and
        // the same values are inserted as a new row; otherwise the matching row receives the new
        // values.
        int row_affect = database.update("wn_common_address", values,
                "wn_local_acct_id = ? AND  wn_common_address_id = ? ",
                new String[]{local_acct_id + "", item.getAddressID() + ""});
        
        if(row_affect ==0){
            database.insert("wn_common_address", null, values);
            Log.d("WNCommonAddressAdapter", "save address new record " + local_acct_id+" "+item.getCityName()
            		+" "+item.getAddressID());
        } else {
            Log.d("WNCommonAddressAdapter", "save address ok " + local_acct_id + " " + item.getCityName()
                    + " " + item.getAddressID());
        }
    }
    
    public boolean deleteCommonAddress(long address_id){
        int local_acct_id = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());

        int row_affect = database.delete("wn_common_address",
                "wn_local_acct_id = ? AND wn_common_address_id = ? ",
                new String[]{local_acct_id + "", address_id + ""});

        // True when at least one row for this account and id was removed; false if none matched.
        return row_affect > 0 ;
    }
    
    public void addCommonAddress(AddressInfo item){
        ContentValues values = item.toContentValues();
        // Inserts without checking for an existing row with the same address id, unlike
        // updateCommonAddress.
        database.insert("wn_common_address", null, values);
    }

    /**
     * Adds an AddressInfo built with 1 and the home_address string only when getCommonAddress(1)
     * finds nothing for the current account.
     */
    public void ensureDefaultAddress(Context context){
        // init home address if not exist
        if(getCommonAddress(1)==null)
            addCommonAddress(new AddressInfo("", "",
                    context.getString(R.string.home_address), 1l, "", "", ""));
    }
}
