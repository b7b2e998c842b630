/*
 * Collects one "name|number" string for every phone number of every contact in the contacts
 * provider. The provider is queried once for all contacts and then once per contact for its phone
 * rows. A contact with no numbers adds nothing, and a contact with two numbers adds two entries.
 */
package com.wn.wnbase.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactReader {

    //获取联系人姓名、电话
    public static List<String> getContactNames(Activity activity) {
        List<String> names = new ArrayList<String>();

        ContentResolver cr = activity.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        int idColumnIndex = 0, nameColumnIndex = 0;
        // Column indices are looked up only when rows exist; on an empty cursor the loop below
        // never runs.
        if (cur.getCount() > 0) {
            idColumnIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
            nameColumnIndex = cur.getColumnIndex("display_name");
        }
        while (cur.moveToNext()) {
            String id = cur.getString(idColumnIndex);
            String name = cur.getString(nameColumnIndex);

            // A separate phone query runs for each contact, filtered by that contact's id placed
            // in the selection string.
            Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);

            int phoneColumnIndex = 0;
            if (phones.getCount() > 0) {
                phoneColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            }
            while (phones.moveToNext()) {
                names.add(name + "|" + phones.getString(phoneColumnIndex));
            }
            phones.close();
        }
        cur.close();
        return names;
    }

}
