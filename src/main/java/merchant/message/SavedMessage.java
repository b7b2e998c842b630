/*
 * Extends Message2 with local-storage fields (a local row id, an account id and a public or
 * private origin) and turns a message into a ContentValues row keyed by database column names.
 * Building that row requires AppState to hold the current account.
 */
package merchant.message;

import android.content.ContentValues;

import merchant.session.AppState;

public class SavedMessage extends Message2 {
    private static final String TAG = "WNSavedMessage";
    public int saved_message_id;
    public int account_id;
    public int message_from;
    /**
     * Values stored in message_from and written to the wn_msg_from column.
     */
    public static final int MESSAGE_FROM_PUBLIC = 0;
    public static final int MESSAGE_FROM_PRIVATE = 1;

    public void setMessage_from(int message_from) {
        this.message_from = message_from;
    }
    public int getMessage_from() {
        return this.message_from;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }
    public int getAccount_id() {
        return this.account_id;
    }

    public void setSaved_message_id(int saved_message_id) {
        this.saved_message_id = saved_message_id;
    }
    public int getSaved_message_id() {
        return this.saved_message_id;
    }

    //到数据库中的消息值可以直接存储到数据库中
    public ContentValues toContentValues() {
        // Reads the logged-in account from AppState and parses it as an int; a non-numeric
        // ID throws NumberFormatException. That value fills "wn_local_acct_id", while "wn_acct_id"
        // takes this object's account_id.
        int accountId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
        ContentValues messageContentValues = new ContentValues();
        // _id is written only for a positive saved_message_id, so a message still at 0 carries no
        // _id key.
        if (saved_message_id > 0) messageContentValues.put("_id", saved_message_id);
        messageContentValues.put("wn_local_acct_id", accountId);
        messageContentValues.put("wn_ent_msg_id", message_id);
        messageContentValues.put("wn_ent_id", entity_id);
        messageContentValues.put("wn_msg_cnt", message_content);
        // This field also holds the version number set through setMessage_version_no.
        messageContentValues.put("wn_msg_updatetime", message_update_time);
        messageContentValues.put("wn_msg_type", message_type);
        messageContentValues.put("wn_msg_create_date", message_create_date);
        messageContentValues.put("wn_acct_id", account_id);
        messageContentValues.put("wn_msg_from", message_from);

        return messageContentValues;
    }
}
