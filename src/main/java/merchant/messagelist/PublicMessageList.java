/*
 * Parses a JSON API reply into a list of PublicMessage objects and records the outcome. A caller
 * runs parse() and then checks isSuccess(). On success getMessageList() holds the messages.
 * Otherwise getErrorMsg() holds either the server's error_message or the text of the exception
 * that stopped parsing. Any Exception raised inside parse()'s try block is caught and logged
 * rather than thrown.
 */
package merchant.messagelist;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PublicMessageList implements Serializable,ParsableResponse {
	private static final String TAG="WNPublicMessageList";
	public ArrayList<PublicMessage> mMessageArrayList;
	public String mCode;
	public String mErrorMsg;
	public String getCode(){
		return mCode;
	}
	public ArrayList<PublicMessage> getMessageList(){
		return mMessageArrayList;
	}
	
	
	@Override
	public void parse(String result) throws AppException,
			AppCheckedException {
		JSONTokener jts=new JSONTokener(result);
		try {
			// The cast assumes the reply is a JSON object; a top-level array or plain value throws
			// ClassCastException, which the generic catch turns into an error message.
			JSONObject resp_content_json=(JSONObject)jts.nextValue();
			// getString throws JSONException when "code" is absent, so a reply without a code ends
			// in the first catch with mCode unset.
			mCode = resp_content_json.getString("code");
			if(mCode==null){
				return;
			}
			if(mCode.equalsIgnoreCase("success")){
				JSONArray msgArrayJson=resp_content_json.getJSONArray("messages");
				// The list is created only for a success reply; after an error reply it keeps its
				// earlier value, which is null on a fresh object.
				mMessageArrayList=new ArrayList<PublicMessage>();
				// A failure mid-loop clears mCode, so isSuccess() returns false.
				for(int i=0;i<msgArrayJson.length();i++){
					JSONObject msgJson=msgArrayJson.getJSONObject(i);
					PublicMessage message=new PublicMessage();
					
					// Every key read below is required: a missing key, or a value that cannot be
					// read as a number, throws JSONException. The list then keeps the messages
					// read before it.
					message.message_id=msgJson.getInt("message_id");
					message.message_content=msgJson.getString("message_content");
					message.message_create_date=msgJson.getInt("message_create_date");
					message.message_status=msgJson.getInt("message_status");
					message.message_type=msgJson.getString("message_type");
					message.message_update_time=msgJson.getLong("message_update_time");
					message.pre_message_id=msgJson.getInt("pre_message_id");
					message.entity_id=msgJson.getInt("entity_id");
					mMessageArrayList.add(message);					
				}
			}else{
				// A non-success reply that lacks error_message throws here; mCode keeps the
				// server's code and mErrorMsg gets the exception text instead.
				mErrorMsg=resp_content_json.getString("error_message");
				Log.e(TAG, "Get data error "+mErrorMsg);
			}
		} catch (JSONException e) {
			// Only a "success" code is cleared, so a failure after that code was read makes
			// isSuccess() false, while a non-success code stays readable through getCode().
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
