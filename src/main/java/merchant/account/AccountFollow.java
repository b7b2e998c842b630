/*
 * Holds one follow link between an account and an entity as plain int fields, and turns it into
 * column-keyed ContentValues, the form Android database inserts and updates take.
 */
package merchant.account;

import android.content.ContentValues;

import java.io.Serializable;

public class AccountFollow implements Serializable{
    public int accountId;
    public int entityId;
    public int followStatus;
    public int createTimestamp;
    public int versionNo;

    /**
     * Each field is put under its own wn_ column name; ContentValues has no column order, so the
     * put order does not matter.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("wn_acct_id", accountId);
        values.put("wn_entity_id", entityId);
        values.put("wn_acct_follow_create_date", createTimestamp);
        values.put("wn_acct_follow_ent_version_no", versionNo);
        values.put("wn_acct_follow_ent_status", followStatus);

        return values;
    }
}
