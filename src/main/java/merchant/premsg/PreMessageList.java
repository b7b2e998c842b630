package merchant.premsg;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;
import merchant.session.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a JSON API reply into a list of PreMessage objects and records the outcome. A caller runs
 * parse() and then checks isSuccess(). On success getMessageList() holds the messages. Otherwise
 * getErrorMsg() holds the server's error_message or an exception's text. Every message is tagged
 * with the session's current entity rather than a value from the reply. Any Exception inside the
 * try block is caught and logged, not thrown.
 */
public class PreMessageList implements Serializable,ParsableResponse {
	private static final String TAG="WNPreMessageList";
	public ArrayList<PreMessage> mMessageArrayList;
	public String mCode;
	public String mErrorMsg;
	public String getCode(){
		return mCode;
	}
	public ArrayList<PreMessage> getMessageList(){
		return mMessageArrayList;
	}
	
	
	@Override
	public void parse(String result) throws AppException,
			AppCheckedException {
		JSONTokener jts=new JSONTokener(result);
		try {
			// A reply that is not a JSON object throws ClassCastException here and is reported
			// through the generic catch.
			JSONObject resp_content_json=(JSONObject)jts.nextValue();
			// A missing "code" throws JSONException, leaving mCode unset so isSuccess() is false.
			mCode = resp_content_json.getString("code");
			if(mCode==null){
				return;
			}
			if(mCode.equalsIgnoreCase("success")){
				JSONArray msgArrayJson=resp_content_json.getJSONArray("messages");
				// Created only for a success reply; after an error reply the list keeps its
				// earlier value, null on a fresh object.
				mMessageArrayList=new ArrayList<PreMessage>();
				// Read once before the loop. If the session has no entity, the exception leaves an
				// empty list and a cleared mCode.
				int entity_id=AppState.getInstance().getEntity().getEntity_id();
				// If an item fails mid-loop, the catch clears mCode so isSuccess() is false. The
				// list then keeps only the items parsed before the failure.
				for(int i=0;i<msgArrayJson.length();i++){
					JSONObject msgJson=msgArrayJson.getJSONObject(i);
					PreMessage message=new PreMessage();
					
					message.message_id=msgJson.getInt("message_id");
					message.message_content=msgJson.getString("message_content");
					message.message_create_date=msgJson.getInt("message_create_date");
					message.message_status=msgJson.getInt("message_status");
					message.message_type=msgJson.getString("message_type");
					// The update time is filled from the reply's "message_version_no" key, read as
					// a long.
					message.message_update_time=msgJson.getLong("message_version_no");
					message.entity_id=entity_id;
					mMessageArrayList.add(message);					
				}
			}else{
				// A non-success reply without error_message throws here; mCode keeps the server's
				// code and mErrorMsg gets the exception text.
				mErrorMsg=resp_content_json.getString("error_message");
				Log.e(TAG, "Get data error "+mErrorMsg);
			}
		} catch (JSONException e) {
			// Only a "success" code is cleared, so a failure after the code was read turns
			// isSuccess() false while other codes stay available via getCode().
			if(isSuccess()){
				mCode=null;
			}
			e.printStackTrace();
			mErrorMsg=e.toString();
			Log.e(TAG, "Get data error "+mErrorMsg);
		} catch (Exception e) {
			if(isSuccess()){
				mCode=null;
			}
			e.printStackTrace();
			mErrorMsg=e.toString();
			Log.e(TAG, "Get data error "+mErrorMsg);
		}
	}
	@Override
	public boolean isSuccess() {
		return (mCode != null && mCode.equalsIgnoreCase("success"));
	}
	@Override
	public String getErrorMsg() {
		return mErrorMsg;
	}




	




}
