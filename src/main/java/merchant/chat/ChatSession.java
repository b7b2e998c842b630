/*
 * Holds one chat conversation with a remote account: its ids, its unread count and a copy of the
 * last message's JSON. toContentValues maps these to session columns, with dates as milliseconds.
 * getMessageContent turns the last message's JSON into preview text.
 */
package merchant.chat;

import android.content.ContentValues;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class ChatSession implements Serializable {
	
	public boolean mSessionIsActive; 
	public boolean mAutoConnect;
	public int mSessionId;
	public int mSessionNewMsgCount;
    public int mSessionLocalAccountId;
	public int mSessionRemoteAccountId;
	public String mSessionRemoteUserType;
	public int mSessionRemoteEntityId;
	public Date mSessionCreateDate;
	public long mSessionLastMsgId;
	public Date mSessionLastMsgTime;
	public String mSessionType;
	public String mSessionLastMsgCnt;
	
    private boolean isVisible;    
	
	/**
	 * mSessionId, mSessionIsActive and mAutoConnect are not written.
	 */
	public ContentValues toContentValues() {
    	ContentValues values = new ContentValues();
    	values.put("wn_cs_type", mSessionType);
    	values.put("wn_cs_local_acct_id", mSessionLocalAccountId);
    	values.put("wn_cs_remote_acct_id", mSessionRemoteAccountId);
    	values.put("wn_cs_remote_user_type", mSessionRemoteUserType);
    	values.put("wn_cs_remote_entity_id", mSessionRemoteEntityId);
    	values.put("wn_cs_create_date", DateTimeUtils.toMillis(mSessionCreateDate));
    	values.put("wn_cs_last_msg_id", mSessionLastMsgId);
    	values.put("wn_cs_last_msg_time", DateTimeUtils.toMillis(mSessionLastMsgTime));
    	values.put("wn_cs_last_msg_cnt", mSessionLastMsgCnt);
    	values.put("wn_cs_new_msg_count", mSessionNewMsgCount);
		return values;
	}
	
	
	/**
	 * Reads top-level keys of the stored JSON in the order "content", "summary", then "title", so
	 * {"title":"A"} gives "A". Null, malformed JSON or none of these keys gives an empty string.
	 */
	public String getMessageContent() {
		if (mSessionLastMsgCnt == null ) {
			return "";
		}
		
		try {
			JSONObject contentObject = new JSONObject(mSessionLastMsgCnt);
			if ( contentObject.has("content")) {
				return contentObject.getString("content");
			}else if ( contentObject.has("summary") ) {
				return contentObject.getString("summary");
			}else if ( contentObject.has("title") ) {
				return contentObject.getString("title");
			}
			
			return "";
		} catch (Exception e) {
		}
		
		return "";
	}
	
}
