/*
 * Parses a members JSON reply into EntityMember objects and reports the outcome through isSuccess
 * and getErrorMsg. parse reads code first. A non-success code only records error_message, while
 * success builds membersList from the members array. On a JSON error code is cleared, so isSuccess
 * then reports failure.
 */
package merchant.member;

import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

public class MemberListResponse implements Serializable, JsonParser.ParsableResponse {

	private static final String TAG = "WNTradeList";
	
	public String code;
	public String error_message;
	public ArrayList<EntityMember> membersList;

	/**
	 * Only JSONException is caught. It is logged, clears code and sets error_message, and it may
	 * leave membersList partly filled.
	 */
	@Override
	public void parse(String content) throws AppException,
			AppCheckedException 
	{
		JSONTokener tokener = new JSONTokener(content);
        JSONObject jsonObject;
        try {
            // A top-level value that is not an object throws ClassCastException here, and that
            // exception escapes parse uncaught.
            jsonObject = (JSONObject) tokener.nextValue();            
            code = jsonObject.getString("code");
            if ( null != code ){
                // With a non-success code, membersList keeps its previous value and only
                // error_message changes.
                if(!code.equalsIgnoreCase("success")) {
                    error_message =  jsonObject.getString("error_message");
                    return;
                }
                   
                // The list is created before members is read, so a reply with success but no
                // members key reaches the catch with an empty list.
                membersList = new ArrayList<EntityMember>();
                JSONArray members = jsonObject.getJSONArray("members");
                if(members.length() > 0) {
                    for(int i=0; i<members.length(); i++) {
                        JSONObject item = members.getJSONObject(i);
                        EntityMember m = new EntityMember();
                        m.entityMemberID = item.getInt("entity_member_id");
                        m.entityMemberAccountID = item.getInt("account_id");
                        m.entityMemberAvatar = item.getString("account_avatar");
                        // join_date arrives in seconds
                        m.entityMemberJoinDate = DateTimeUtils.toDate(item.getLong("join_date") * 1000);
                        m.entityMemberUserName = item.getString("user_name");

                        membersList.add(m);
                    }
                }
            }
                    
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
            code = null;
            error_message = e.getLocalizedMessage();
        }
		
		return;
	}

	@Override
	public boolean isSuccess() {
		// The match ignores case; a null code, including one cleared after a caught JSONException,
		// gives false.
		return code!=null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
