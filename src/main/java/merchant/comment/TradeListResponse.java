/*
 * Turns a JSON reply into a list of TradeSummary. parse reads the code, then reads either
 * error_message or the trades array, turning each element into one TradeSummary in array order.
 * Some keys are optional and fall back to null or to the current time, while the rest are
 * required. isSuccess and getErrorMsg read what parse left.
 */
package merchant.comment;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.wn.wnbase.util.DateTimeUtils;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

public class TradeListResponse implements Serializable, ParsableResponse {

	private static final String TAG = "WNTradeList";
	public String code;
	public String error_message;

	/**
	 * Null after a failure code; an empty trades array gives an empty list. After a JSONException
	 * the list keeps the summaries added before the failing element.
	 */
	public ArrayList<TradeSummary> tradeList;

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
					tradeList = new ArrayList<TradeSummary>();
					JSONArray jsonTradeSummaryArray = jsonObject
							.getJSONArray("trades");
					if (jsonTradeSummaryArray.length() > 0) {
						for (int i = 0; i < jsonTradeSummaryArray.length(); i++) {
							JSONObject jsonTradeSummary = jsonTradeSummaryArray
									.getJSONObject(i);
							TradeSummary tradeSummary = new TradeSummary();
							// trade_id, account_id and entity_id are required ints; a missing or
							// non-numeric one throws.
							tradeSummary.tradeID = jsonTradeSummary
									.getInt("trade_id");
							tradeSummary.accountID = jsonTradeSummary
									.getInt("account_id");
							// Keys checked with has stay null when absent instead of failing the
							// parse.
							if (jsonTradeSummary.has("user_name"))
								tradeSummary.accountUserName = jsonTradeSummary
										.getString("user_name");
							if (jsonTradeSummary.has("account_avatar"))
								tradeSummary.accountAvatarImageName = jsonTradeSummary
										.getString("account_avatar");
							tradeSummary.entityID = jsonTradeSummary
									.getInt("entity_id");
							if (jsonTradeSummary.has("entity_name"))
								tradeSummary.entityName = jsonTradeSummary
										.getString("entity_name");
							if (jsonTradeSummary.has("entity_image_name"))
								tradeSummary.entityImageName = jsonTradeSummary
										.getString("entity_image_name");
							// trade_amount, trade_commodity and trade_count are required and kept
							// as text; getString turns a JSON number into its text, so 12.5
							// becomes the string 12.5.
							tradeSummary.tradeAmount = jsonTradeSummary
									.getString("trade_amount");
							tradeSummary.tradeCommodity = jsonTradeSummary
									.getString("trade_commodity");
							tradeSummary.tradeCount = jsonTradeSummary
									.getString("trade_count");
							// When trade_date is present its value is multiplied by 1000 before
							// toDate, so 1600000000 becomes 1600000000000; without it the summary
							// gets the time of parsing.
							if (jsonTradeSummary.has("trade_date"))
								tradeSummary.tradeDate = DateTimeUtils
										.toDate(jsonTradeSummary
												.getLong("trade_date") * 1000);
							else
								tradeSummary.tradeDate = new Date();
							// last_comment_id is required; a summary without it fails the whole
							// response.
							tradeSummary.lastCommentID = jsonTradeSummary
									.getInt("last_comment_id");
							tradeList.add(tradeSummary);
						}
					}
				}
			}

		} catch (JSONException e) {
			// Logged, not rethrown: code is cleared and the error becomes error_message, so
			// isSuccess reports false.
			e.printStackTrace();
			Log.e(TradeListResponse.TAG, e.getLocalizedMessage());
			this.code = null;
			this.error_message = e.getLocalizedMessage();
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
