/*
 * Parses a reply that carries only a status code and, when that code is not "success", an error
 * message.
 */
package merchant.moments;

import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SimpleResponse implements Serializable,
		JsonParser.ParsableResponse
{
	public String code;

	public String errorMessage;

	public void parse(String responseContent) throws AppException,
			AppCheckedException
	{
		JSONTokener t = new JSONTokener(responseContent);
		try
		{
			JSONObject json = (JSONObject) t.nextValue();
			code = json.getString("code");
			if (code == null || !code.equalsIgnoreCase("success"))
			{
				errorMessage = json.getString("error_message");
			}

		} catch (JSONException e)
		{
			// Unlike the other parsers, code is not reset here, so it keeps whatever value was
			// read; a missing error_message leaves errorMessage null.
			e.printStackTrace();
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
