/*
 * Parses the latest-messages JSON into a list of LatestCategory items and reports the outcome
 * through isSuccess and getErrorMsg. parse reads code first. On success it walks the latest array
 * and, for each entry, copies either the seckill_commodity object or the decoded public_message
 * content into a new item. Every Exception thrown during parsing is caught and logged, and its
 * text goes into mErrorMsg.
 */
package merchant.latest;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import merchant.annotation.FieldMapping;
import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

public class LatestMessagesResponse implements Serializable, JsonParser.ParsableResponse {

	private static final String TAG = "WNPLatestList";

	public String mCode;
	public String mErrorMsg;

	@FieldMapping(name = "latest")
	public ArrayList<LatestCategory> wnLatestCategory;

	public String getCode() {
		return mCode;
	}

	@Override
	public void parse(String content) throws AppException,
			AppCheckedException {
		JSONTokener tokener = new JSONTokener(content);
		JSONObject jsonObject;
		try {
			// A top-level value other than an object makes this cast throw ClassCastException,
			// which the second catch handles.
			jsonObject = (JSONObject) tokener.nextValue();
			// getString throws JSONException when code is missing, which ends parse with mCode
			// still null.
			mCode = jsonObject.getString("code");
			if (null != mCode) {
				if (mCode.equalsIgnoreCase("success")) {

					JSONArray array;
					array = jsonObject.getJSONArray("latest");
					// The list is created fresh on each successful parse and replaces any earlier
					// result.
					wnLatestCategory = new ArrayList<LatestCategory>();

					// Each required key read below throws when it is absent, which ends the whole
					// loop; entries already added stay in the list.
					for (int i = 0; i < array.length(); i++) {
						JSONObject j = array.getJSONObject(i);
						LatestCategory latestCategory = new LatestCategory();
						latestCategory.setType(j.getString("type"));
						// Any type other than seckill, including an unknown one, is read as a
						// public message.
						if ("seckill".equals(j.getString("type"))) {
							JSONObject sObject = j.getJSONObject("seckill_commodity");
							latestCategory.setId(sObject.getString("id"));
							latestCategory.setName(sObject.getString("name"));
							latestCategory.setPresent_price(sObject.getString("present_price"));
							latestCategory.setIs_delivery(sObject.getString("is_delivery"));
							latestCategory.setCost_price(sObject.getString("cost_price"));
							JSONArray imageArr = sObject.getJSONArray("images");
							// The array is sized from the JSON array, so three image strings give
							// a String[3] filled in index order.
							String[] imagess = new String[imageArr.length()];
							for (int j2 = 0; j2 < imagess.length; j2++) {
								imagess[j2] = imageArr.getString(j2);
							}
							latestCategory.setImages(imagess);
							latestCategory.setDeadline(sObject.getString("deadline"));
							latestCategory.setTotal_count(sObject.getString("total_count"));
							latestCategory.setPurchase_count(sObject.getString("purchase_count"));
							latestCategory.setStart_time(sObject.getString("start_time"));
							latestCategory.setEnd_time(sObject.getString("end_time"));
							latestCategory.setPurchase_start_time(sObject.getString("purchase_start_time"));
							latestCategory.setPurchase_end_time(sObject.getString("purchase_end_time"));

							latestCategory.setSeckill_comm_is_special_seckill(sObject.getString("seckill_comm_is_special_seckill"));
							latestCategory.setSeckill_comm_special_seckill_price(sObject.getString("seckill_comm_special_seckill_price"));
							latestCategory.setAccount_has_special_seckill(sObject.getString("account_has_special_seckill"));

						} else {
							JSONObject aObject = j.getJSONObject("public_message");
							latestCategory.setId(aObject.getString("id"));
							latestCategory.setMessage_type(aObject.getString("message_type"));
							PublicMessage publicMessage = new PublicMessage();
							List<String> imagessList = new ArrayList<>();
							// message_content holds a JSON document encoded as a string
							JSONObject aMeg = new JSONObject(aObject.getString("message_content"));
							JSONArray aimages = aMeg.getJSONArray("images");

							publicMessage.setLink(aMeg.getString("link"));
							publicMessage.setSummary(aMeg.getString("summary"));
							publicMessage.setTitle(aMeg.getString("title"));
							publicMessage.setContent(aMeg.getString("content"));

							// Each images element is an object, and only its img_normal value is
							// kept, in array order.
							for (int k = 0; k < aimages.length(); k++) {
								JSONObject aimg = aimages.getJSONObject(k);
								imagessList.add(aimg.getString("img_normal"));
							}
							publicMessage.setPublicImages(imagessList);
							latestCategory.setPublicMessage(publicMessage);
						}
						wnLatestCategory.add(latestCategory);
						System.out.println(wnLatestCategory);
					}
				} else {
					// If error_message itself is absent, getString throws and the catch below puts
					// the exception text in mErrorMsg instead.
					mErrorMsg = jsonObject.getString("error_message");
					Log.e(TAG, "Get data error " + mErrorMsg);
				}
			}
		} catch (JSONException e) {
			// mCode keeps whatever was already read, so it may still be success while
			// wnLatestCategory holds only the entries parsed before the failure.
			e.printStackTrace();
			mErrorMsg = e.toString();
			Log.e(TAG, "Get data error " + mErrorMsg);
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMsg = e.toString();
			Log.e(TAG, "Get data error " + mErrorMsg);
		}
	}

	@Override
	public boolean isSuccess() {
		return mCode != null && mCode.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return mErrorMsg;
	}

}
