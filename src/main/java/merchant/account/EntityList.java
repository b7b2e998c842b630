/*
 * Parses a JSON reply listing entities. On a success code, each element of entities becomes an
 * EntityDetail whose public fields are assigned here directly rather than through
 * EntityDetail.parse. Any other code stores only error_message. isSuccess and getErrorMsg report
 * the outcome afterwards.
 */
package merchant.account;

import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityList implements Serializable, ParsableResponse {
	/**
	 * Stays null until a success reply is parsed, then has one slot per element of the entities
	 * array.
	 */
	public EntityDetail[] entities;
	public String code;
	public String errorMessage;

	@Override
	public void parse(String jsonString) throws AppException,
			AppCheckedException {
		JSONTokener jsonParser = new JSONTokener(jsonString);
		try {
			JSONObject rootObj = (JSONObject) jsonParser.nextValue();
			this.code = rootObj.getString("code");
			if (this.code != null && this.code.equalsIgnoreCase("success")) {
				JSONArray entitiesArr = rootObj.getJSONArray("entities");
				this.entities = new EntityDetail[entitiesArr.length()];
				// Only identity, contact, status, location and image fields are filled here.
				// Counters, country, category, flags and products keep their defaults.
				for (int j = 0; j < entitiesArr.length(); ++j) {
					JSONObject jOBJ = entitiesArr.getJSONObject(j);
					EntityDetail tmpObj = new EntityDetail();
					tmpObj.mEntityId = jOBJ.getInt("entity_id");
					// The account id comes from account_id here, whereas the detail reply uses
					// entity_account_id.
					tmpObj.mAccountId = jOBJ.getInt("account_id");
					tmpObj.mEntityName = jOBJ.getString("entity_name");
					tmpObj.mEntityPhoneNumber = jOBJ
							.getString("entity_phone_no");
					tmpObj.mEntityWebsite = jOBJ.getString("entity_web");
					tmpObj.mEntityDescription = jOBJ
							.getString("entity_desc");
					tmpObj.mCityCode = jOBJ.getString("entity_city");
					tmpObj.mEntityStatus = jOBJ.getInt("entity_status");
					tmpObj.mEntityVersion = jOBJ
							.getString("entity_baseinfo_version_no");
					tmpObj.mEntityAddress = jOBJ.getString("entity_address");
					
					if (jOBJ.has("entity_location")) {
						JSONObject locObj = jOBJ
								.getJSONObject("entity_location");
						// Both coordinates are required once entity_location is present, and
						// getDouble must be able to read each as a number.
						tmpObj.mlatitude = locObj.getDouble("lat");
						tmpObj.mLongitude = locObj.getDouble("lng");
					}

					if (jOBJ.has("entity_images")) {
						JSONArray entityImages = jOBJ
								.getJSONArray("entity_images");
						tmpObj.mThumbnails = new String[entityImages
								.length()];
						tmpObj.mImageDescriptions = new String[entityImages
								.length()];
						tmpObj.mImagePaths = new String[entityImages
								.length()];
						for (int i = 0; i < entityImages.length(); i++) {
							JSONObject tmpImgObj = entityImages
									.getJSONObject(i);
							if (tmpImgObj.has("img_thumb"))
								tmpObj.mThumbnails[i] = tmpImgObj
										.getString("img_thumb");
							if (tmpImgObj.has("img_desc"))
								tmpObj.mImageDescriptions[i] = tmpImgObj
										.getString("img_desc");
							if (tmpImgObj.has("img_normal"))
								tmpObj.mImagePaths[i] = tmpImgObj
										.getString("img_normal");
							else
								tmpObj.mImagePaths[i] = "";
						}
					}
					
					// Only thumbnails, descriptions and paths are filled for commodities; the
					// price, id and sequence arrays stay null.
					if (jOBJ.has("commodity_info")) {
						JSONArray commodityImages = jOBJ
								.getJSONArray("commodity_info");
						tmpObj.mCommodityThumbnails = new String[commodityImages
								.length()];
						tmpObj.mCommodityImageDescriptions = new String[commodityImages
								.length()];
						tmpObj.mCommodityImagePaths = new String[commodityImages
								.length()];
						for (int i = 0; i < commodityImages.length(); i++) {
							JSONObject tmpImgObj = commodityImages
									.getJSONObject(i);
							if (tmpImgObj.has("img_thumb"))
								tmpObj.mCommodityThumbnails[i] = tmpImgObj
										.getString("img_thumb");
							if (tmpImgObj.has("img_desc"))
								tmpObj.mCommodityImageDescriptions[i] = tmpImgObj
										.getString("img_desc");
							if (tmpImgObj.has("img_normal"))
								tmpObj.mCommodityImagePaths[i] = tmpImgObj
										.getString("img_normal");
							else
								tmpObj.mCommodityImagePaths[i] = "";
						}
					}
					this.entities[j] = tmpObj;
				}
			} else
				this.errorMessage = rootObj.getString("error_message");
		} catch (JSONException e) {
			// A JSONException ends parsing: entities completed before it remain, and later slots
			// of the array stay null.
			e.printStackTrace();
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
		return errorMessage;
	}
}
