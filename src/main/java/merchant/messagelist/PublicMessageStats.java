/*
 * Holds per-entity summary data for public messages: the last message's id, time and text, plus a
 * new-message flag. toContentValues() maps these fields to database columns; rowId is not included
 * in the values.
 */
package merchant.messagelist;

import android.content.ContentValues;

public class PublicMessageStats {
	
	public int rowId;
	public int entityId;
	public int accountId;
	public long epmsCreateDate;
	public int lastMsgId;
	public long lastMsgTime;
	public String lastMsgContent;
	public int newMsgFlag;
	
	public ContentValues toContentValues(){
		ContentValues values =new ContentValues();
		values.put("wn_entity_id", entityId);
		values.put("wn_account_id", accountId);
		values.put("wn_epms_create_date", epmsCreateDate);
		values.put("wn_epms_last_msg_id", lastMsgId);
		values.put("wn_epms_last_msg_time", lastMsgTime);
		values.put("wn_epms_last_msg_cnt", lastMsgContent);
		values.put("wn_epms_new_msg_flag", newMsgFlag);
		return values;
	}

}
