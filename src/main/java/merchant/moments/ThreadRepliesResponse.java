/*
 * Parses the replies of one thread into a list of the Reply holders from MomentThreadsResponse. On
 * a case-insensitive success code it builds a fresh list; otherwise it keeps error_message. A
 * JSONException clears both code and replies.
 */
package merchant.moments;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.moments.MomentThreadsResponse.Reply;
import merchant.json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ThreadRepliesResponse implements Serializable,
		JsonParser.ParsableResponse
{

	public String code;

	public String error_message;
	
	public ArrayList<Reply> replies;
	
	public boolean isSuccess()
	{
		return code != null && code.equalsIgnoreCase("success");
	}

	public String getErrorMsg()
	{
		return error_message;
	}

	public void parse(String responseContent) throws AppException,
			AppCheckedException
	{
		JSONTokener t = new JSONTokener(responseContent);
		try
		{
			JSONObject json = (JSONObject) t.nextValue();
			code = json.getString("code");
			if (code != null && code.equalsIgnoreCase("success"))
			{

				JSONArray replies = json.getJSONArray("replies");

				// A new list per parse, so repeated parse calls do not accumulate replies.
				this.replies = new ArrayList<Reply>();

				for (int j = 0; j < replies.length(); j++)
				{
					Reply reply = new Reply();
					// Reuses json for each reply object, since the outer object is not needed once
					// the array is read.
					json = replies.getJSONObject(j);

					// Only six reply keys are read here, so the parent account fields and
					// replyThreadID stay null, unlike in MomentThreadsResponse.
					reply.replyContent = json.getString("reply_content");
					reply.replyID = json.getString("reply_thread_id");
					reply.parentID = json.getString("reply_parent_id");
					reply.accountID = json.getString("reply_account_id");
					reply.baseInfoVersion = json
							.getLong("reply_baseinfo_version_no");
					reply.time = DateTimeUtils
							.toDate(reply.baseInfoVersion * 1000);
					reply.authorName = json.getString("reply_user_name");

					this.replies.add(reply);
				}

			} else
			{
				error_message = json.getString("error_message");
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			// Resetting replies as well means a half-built list is not left visible after a
			// failure.
			code = null;
			this.replies = null;
		}
	}
}
