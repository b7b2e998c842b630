/*
 * Parses a JSON reply and keeps its state in three public fields. parse reads code first, then
 * fills errorMsg when code is not success (compared case-insensitively) or accountFollowVersionNo
 * when it is. isSuccess and getErrorMsg report that state afterwards.
 */
package merchant.account;

import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.json.JsonParser.ParsableResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 用户关注商家返回LastUpdateTime
 * 
 */
public class AccountFollowResponse implements Serializable, ParsableResponse {

	public String code;
	public String accountFollowVersionNo;
	public String errorMsg;

	@Override
	public void parse(String jsonString) throws AppCheckedException {
		JSONTokener jsonParser = new JSONTokener(jsonString);
		try {
			JSONObject rootObj = (JSONObject) jsonParser.nextValue();
			code = rootObj.getString("code");
			if (null == code) {
				return;

			} else if (!code.equalsIgnoreCase("success")) {
				errorMsg = rootObj.getString("error_message");

			} else { 
				// Only a success reply carries the version number, so after a failed reply
				// accountFollowVersionNo keeps whatever value it held before.
				String string = rootObj.getString("account_follow_version_no");
				accountFollowVersionNo =  string;
			}
		} catch (JSONException e) {
			
		}
	}

	@Override
	public boolean isSuccess() {
		if (code != null && code.equalsIgnoreCase("success"))
			return true;
		return false;
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}
}
