/*
 * Holds one public message and turns it into ContentValues for a local database row under the
 * column names used below. The message fields are inherited from Message2. The local account id is
 * not part of the message: it is read from the current AppState session each time
 * toContentValues() is called.
 */
package merchant.messagelist;

import android.content.ContentValues;

import java.io.Serializable;

import merchant.message.Message2;
import merchant.json.JsonParser.ApiResponse;
import merchant.session.AppState;

public class PublicMessage extends Message2 implements Serializable,ApiResponse
{
	private static final String TAG="WNPublicMessage";
	
	public ContentValues toContentValues()
	{
		// Integer.parseInt throws NumberFormatException if the session's account id is not a
		// decimal integer, so an account must be available before converting.
		int local_acct_id=Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		ContentValues values=new ContentValues();
		values.put("wn_local_acct_id", local_acct_id);
		values.put("wn_ent_public_msg_id", message_id);
		values.put("wn_ent_public_msg_type", message_type);
		values.put("wn_ent_public_msg_cnt", message_content);
		values.put("wn_ent_public_msg_status", message_status);
		values.put("wn_ent_public_msg_create_date", message_create_date);
		values.put("wn_ent_public_msg_updatetime", message_update_time);
		values.put("wn_ent_pre_msg_id", pre_message_id);
		values.put("wn_ent_id", entity_id);
		return values;
	}
	
	
	
	
	

}
