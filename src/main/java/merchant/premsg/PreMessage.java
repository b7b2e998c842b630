/*
 * Holds one pre-set message and turns it into ContentValues for a local database row. Unlike the
 * public message row, no pre-message link column is written. The local account id comes from the
 * current AppState session at call time. Each conversion logs the account and entity ids at debug
 * level.
 */
package merchant.premsg;

import android.content.ContentValues;
import android.util.Log;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;
import merchant.message.Message2;
import merchant.session.AppState;

public class PreMessage extends Message2 implements Serializable,ApiResponse
{
	
	private static final String TAG="WNPreMessage";

	public ContentValues toContentValues()
	{
		// Integer.parseInt throws NumberFormatException if the session's account id is not a
		// decimal integer.
		int local_acct_id=Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		ContentValues values=new ContentValues();
		values.put("wn_local_acct_id", local_acct_id);
		values.put("wn_ent_pre_msg_id", message_id);
		values.put("wn_ent_pre_msg_type", message_type);
		values.put("wn_ent_pre_msg_cnt", message_content);
		values.put("wn_ent_pre_msg_status", message_status);
		values.put("wn_ent_pre_msg_create_date", message_create_date);
		values.put("wn_ent_pre_msg_updatetime", message_update_time);
		values.put("wn_ent_id", entity_id);
		Log.d(TAG,"account = "+local_acct_id+" entity = "+entity_id);
		return values;
	}
	
	
	

}
