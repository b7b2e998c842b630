/*
 * Parses the result of posting a reply, keeping the new reply's ID and version string on success
 * or the error message otherwise.
 */
package merchant.moments;

import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReplyResponse implements Serializable,
		JsonParser.ParsableResponse
{
	public String code;

	public String errorMessage;

	public String replyID;

	public String timeStamp;

	public void parse(String responseContent) throws AppException,
			AppCheckedException
	{
		JSONTokener jTok = new JSONTokener(responseContent);

		try
		{
			JSONObject json = (JSONObject) jTok.nextValue();
			code = json.getString("code");
			if (code != null && code.equalsIgnoreCase("success"))
			{
				replyID = json.getString("reply_id");
				// Kept as the raw string, unlike the list parsers, which read the same key as a
				// long.
				timeStamp = json.getString("reply_baseinfo_version_no");
			} else
			{
				errorMessage = json.getString("error_message");
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			// When code was read as success but a later key was missing, code is cleared so
			// isSuccess reports failure.
			if (isSuccess())
			{
				code = null;
			}
		}
	}

	public boolean isSuccess()
	{
		return code != null && code.equalsIgnoreCase("success");
	}

	public String getErrorMsg()
	{
		return errorMessage;
	}
}
