/*
 * Turns a JSON reply into one TradeComment. parse reads the code, then reads either the error text
 * or the comment's fields, and isSuccess and getErrorMsg report the outcome afterwards. On a new
 * object, isSuccess gives false and getErrorMsg gives null until parse has run.
 */
package merchant.comment;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.wn.wnbase.util.DateTimeUtils;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

public class LastTradeCommentResponse implements Serializable, ParsableResponse {

	private static final String TAG = "WNLastTradeComment";
	public String code;
	public String error_message;

	/**
	 * Stays null on a failure code; after a JSONException it keeps whatever fields were set before
	 * the failing key.
	 */
	public TradeComment lastTradeComment;	//entity incorporating redundant trade parameters
	
	@Override
	public void parse(String content) throws AppException, AppCheckedException {
		JSONTokener jsonParser = new JSONTokener(content); 	
		try {
			// Every get below throws JSONException on a missing key or a wrongly typed value, so
			// one absent field ends the parse.
			JSONObject jsonObject = (JSONObject)jsonParser.nextValue();
			this.code = jsonObject.getString("code");
			if( null!=this.code){
				if(!this.code.equalsIgnoreCase("success")){
					// On a failure code only error_message is read; if that key is missing,
					// parsing ends there.
					error_message = jsonObject.getString("error_message");
				}else{
					lastTradeComment = new TradeComment();
					lastTradeComment.accountID = jsonObject.getInt("account_id");
					lastTradeComment.commentContent = jsonObject.getString("comment_content");
					lastTradeComment.commentStar = jsonObject.getInt("comment_star");
					lastTradeComment.commentID =   jsonObject.getInt("account_comment_id");
					// The value is multiplied by 1000 before DateTimeUtils.toDate, so 1500000000
					// becomes 1500000000000.
					lastTradeComment.createDate = DateTimeUtils.toDate(jsonObject.getLong("comment_create_date")*1000);
					lastTradeComment.tradeID =    jsonObject.getInt("account_trade_id");
					lastTradeComment.usefulCount =    jsonObject.getInt("useful_count");
					lastTradeComment.commentUserName =    jsonObject.getString("comment_user_name");
					lastTradeComment.entityID =    jsonObject.getInt("entity_id");

					// commentType is never read here and stays null.
					lastTradeComment.commentCount =    jsonObject.getInt("entity_comment_count");
					lastTradeComment.totalCommentStars =  jsonObject.getInt("entity_comment_total_stars");
				}
			}
		} catch (JSONException e) {
			// Logged, not rethrown: code is cleared, so isSuccess reports false.
			e.printStackTrace();
			Log.e(LastTradeCommentResponse.TAG, e.getLocalizedMessage());
			// error_message is not filled from the exception, so getErrorMsg can return null after
			// a failed parse.
			this.code = null;
		}
	}
	@Override
	public boolean isSuccess() {
		return null!=this.code && this.code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return this.error_message;
	}	
}
