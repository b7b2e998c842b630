/*
 * Parses a threads listing reply into an array of Thread posts, each with its replies, likers and
 * image URLs. parse reads code first. Only on a case-insensitive "success" does it walk the
 * threads array, building each post through newPost and filling the nested Reply and LikeUser
 * lists; otherwise it keeps error_message. A JSONException anywhere clears code, so isSuccess
 * reports failure. Thread, Reply and LikeUser are plain serializable holders, and
 * ThreadRepliesResponse reuses Reply.
 */
package merchant.moments;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.common.ImageUrls;
import merchant.json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MomentThreadsResponse implements Serializable,
		JsonParser.ParsableResponse
{
	public String code;

	public String errorMessage;
	
	public Thread[] posts;

	public static class Thread implements Serializable
	{
		public Thread(String momentID)
		{
			this.momentID = momentID;
		}

		public String momentID;

		public String threadID;

		public String threadContent;

		public long baseInfoVersion;

		public Date time;

		public String topic;

		public int authorAccountID;

		public int threadStatus;

		public String authorName;

		/**
		 * Both lists start empty, so a parsed post with no replies or likes exposes empty lists
		 * rather than null.
		 */
		public ArrayList<Reply> replies = new ArrayList<Reply>();

		public ArrayList<LikeUser> likes = new ArrayList<LikeUser>();

		public String authorImage;

		public String[] threadImages;

		/**
		 * parse fills neither this nor threadImageThumbnailsDestFileNames, so both stay null after
		 * parsing.
		 */
		public String[] threadImagesDestFileNames;

		public String[] threadImageThumbnails;

		public String[] threadImageThumbnailsDestFileNames;

		public int replyCount;

		public int likeCount;

		public boolean liked;

		public String entityName;
	}

	public static class Reply implements Serializable
	{

		public String replyID;

		public String accountID;

		public String replyContent;

		public String authorName;

		public long baseInfoVersion;

		public Date time;

		public String threadID;

		public String parentID;

		public String accountParentID;

		public String parentAuthorName;

		public String replyThreadID;

	}

	public static class LikeUser implements Serializable
	{

		public String userID;

		public String userName;

	}

	public static Thread newPost(String momentID)
	{
		return new Thread(momentID);
	}

	public void parse(String responseContent) throws AppException,
			AppCheckedException
	{
		JSONTokener t = new JSONTokener(responseContent);
		try
		{
			JSONObject json = (JSONObject) t.nextValue();
			// getString throws JSONException for a missing code key, which lands in the catch
			// below.
			code = json.getString("code");
			if (code != null && code.equalsIgnoreCase("success"))
			{

				JSONArray arr = json.getJSONArray("threads");
				// Sized to the threads array; a failure part-way leaves later slots null while
				// earlier ones are already set.
				posts = new Thread[arr.length()];

				for (int i = 0; i < arr.length(); i++)
				{
					json = arr.getJSONObject(i);
				
					String momentID = json.getString("thread_moments_id");

					Thread temp = newPost(momentID);

					temp.threadID = json.getString("thread_id");
					temp.threadContent = json.getString("thread_content");
					temp.topic = json.getString("thread_topic");
					temp.threadStatus = json.getInt("thread_status");
					temp.replyCount = json.getInt("thread_reply_count");
					temp.authorName = json.getString("thread_user_name");
					temp.authorAccountID = json.getInt("thread_account_id");
					// The entity name is the only optional thread key; every other key read here
					// is required, and a missing one aborts the whole parse.
					if (json.has("thread_entity_name"))
						temp.entityName = json.getString("thread_entity_name");
					temp.likeCount = json.getInt("thread_like_count");
					temp.authorImage = ImageUrls.toAbsoluteUrl(json
							.getString("thread_avatar_path"));

					temp.baseInfoVersion = json
							.getLong("thread_baseinfo_version_no");
					// The version number is multiplied by 1000 before conversion, so a value of
					// 1500 is passed on as 1500000.
					temp.time = DateTimeUtils
							.toDate(temp.baseInfoVersion * 1000);

					// Any value other than Y or y, such as N, gives false.
					temp.liked = (json.getString("thread_has_like")
							.equalsIgnoreCase("Y") ? true : false);

					JSONArray images = json.getJSONArray("thread_images");

					temp.threadImageThumbnails = new String[images.length()];
					temp.threadImages = new String[images.length()];

					// The thumbnail and full image for one entry share index j, so the two arrays
					// stay aligned and equal in length.
					for (int j = 0; j < images.length(); j++)
					{
						JSONObject imageJson = images.getJSONObject(j);
						temp.threadImageThumbnails[j] = ImageUrls
								.toAbsoluteUrl(imageJson.getString("thumbnail"));
						temp.threadImages[j] = ImageUrls.toAbsoluteUrl(imageJson
								.getString("img_name"));
					}

					JSONArray replies = json.getJSONArray("replies");

					for (int j = 0; j < replies.length(); j++)
					{
						Reply reply = new Reply();
						JSONObject replyJson = replies.getJSONObject(j);

						reply.replyContent = replyJson.getString("reply_content");
						// replyID takes reply_thread_id while replyThreadID takes reply_id; code
						// that matches replies must use the same pairing.
						reply.replyID = replyJson.getString("reply_thread_id");
						reply.parentID = replyJson.getString("reply_parent_id");
						reply.accountID = replyJson.getString("reply_account_id");
						reply.baseInfoVersion = replyJson
								.getLong("reply_baseinfo_version_no");
						reply.time = DateTimeUtils
								.toDate(reply.baseInfoVersion * 1000);
						reply.authorName = replyJson.getString("reply_user_name");
						reply.accountParentID = replyJson
								.getString("reply_account_parent_id");
						reply.parentAuthorName = replyJson
								.getString("reply_account_parent_user_name");
						reply.replyThreadID = replyJson.getString("reply_id");

						temp.replies.add(reply);
					}

					JSONArray likers = json.getJSONArray("thread_like_name");

					for (int j = 0; j < likers.length(); j++)
					{
						LikeUser liker = new LikeUser();
						JSONObject likerJson = likers.getJSONObject(j);

						liker.userID = likerJson.getString("thread_like_account_id");
						liker.userName = likerJson.getString("thread_like_user_name");

						temp.likes.add(liker);
					}
					
					posts[i]=temp;
				}
			} else
			{
				errorMessage = json.getString("error_message");
			}

		} catch (JSONException e)
		{
			// Clearing code makes isSuccess false even when "success" was already read and posts
			// is partly filled.
			code = null;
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
