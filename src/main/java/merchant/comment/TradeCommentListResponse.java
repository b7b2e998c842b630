/*
 * Turns a JSON reply into a list of TradeComment. parse reads the code, then reads either
 * error_message or the comments array, building one TradeComment per element in array order.
 * isSuccess and getErrorMsg read the state parse leaves, and they give false and null before the
 * first call.
 */
package merchant.comment;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.wn.wnbase.util.DateTimeUtils;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

public class TradeCommentListResponse implements Serializable, ParsableResponse {

	private static final String TAG = "WNTradeCommentList";
	public String code;
	public String error_message;

	/**
	 * Null after a failure code or a failed parse; an empty comments array gives an empty list,
	 * not null.
	 */
	public ArrayList<TradeComment> tradeCommentsList;

	@Override
	public void parse(String content) throws AppException, AppCheckedException {
		JSONTokener jsonParser = new JSONTokener(content);
		try {
			JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
			this.code = jsonObject.getString("code");
			if (null != this.code) {
				if (!this.code.equalsIgnoreCase("success")) {
					error_message = jsonObject.getString("error_message");
				} else {
					tradeCommentsList = new ArrayList<TradeComment>();
					// A missing comments key throws, as does any element that is not a JSON
					// object.
					JSONArray jsonTradeCommentsArray = jsonObject
							.getJSONArray("comments");
					if (jsonTradeCommentsArray.length() > 0) {
						for (int i = 0; i < jsonTradeCommentsArray.length(); i++) {
							JSONObject jsonTradeComment = jsonTradeCommentsArray
									.getJSONObject(i);
							TradeComment tradeComment = new TradeComment();
							// Each key read with getInt or getString is required; getInt throws
							// when the value cannot be read as a number.
							tradeComment.accountID = jsonTradeComment
									.getInt("account_id");
							tradeComment.commentContent = jsonTradeComment
									.getString("comment_content");
							tradeComment.commentStar = jsonTradeComment
									.getInt("comment_star");
							tradeComment.commentID = jsonTradeComment
									.getInt("account_comment_id");
							// comment_create_date is multiplied by 1000 before toDate; for example
							// 1600000000 becomes 1600000000000.
							tradeComment.createDate = DateTimeUtils
									.toDate(jsonTradeComment
											.getLong("comment_create_date") * 1000);
							tradeComment.entityID = jsonTradeComment
									.getInt("entity_id");
							tradeComment.tradeID = jsonTradeComment
									.getInt("account_trade_id");
							tradeComment.usefulCount = jsonTradeComment
									.getInt("useful_count");
							tradeComment.commentUserName = jsonTradeComment
									.getString("comment_user_name");
							// comment_type is required here: without it the whole response fails.
							tradeComment.commentType=jsonTradeComment.getString("comment_type");
							// Unlike LastTradeCommentResponse, totalCommentStars and commentCount
							// are never read here and stay 0.
							tradeCommentsList.add(tradeComment);
						}
					}
				}
			}

		} catch (JSONException e) {
			// Logged, not rethrown: the partial list is discarded, code is cleared and the error
			// becomes error_message, so isSuccess reports false.
			e.printStackTrace();
			Log.e(TradeCommentListResponse.TAG, e.getLocalizedMessage());
			this.code = null;
			this.error_message = e.getLocalizedMessage();
			this.tradeCommentsList = null;
		}
	}

	@Override
	public boolean isSuccess() {
		return null != this.code && this.code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return this.error_message;
	}

}
