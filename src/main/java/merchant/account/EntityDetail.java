/*
 * Holds one merchant entity. parse fills the fields from a JSON detail reply, and toContentValues
 * flattens them into a row keyed by wn_ent_* columns, with the shop images packed as JSON by
 * genExtString. The commodity and shop image accessors turn parallel per-image arrays into
 * CommodityImage lists, built on the first get and cached. The commodity setters rewrite the
 * arrays from a source and drop the cached list so the next get rebuilds it. EntityList also
 * builds these objects by assigning a subset of the public fields directly, so many fields can
 * stay at their defaults.
 */
package merchant.account;

import android.content.ContentValues;

import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.catalog.Product;
import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.comment.TradeComment;
import merchant.json.JsonParser.ParsableResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityDetail implements Serializable, ParsableResponse {

	public int mEntityId; // thêm vào dbtable entity
	public int mAccountId; // thêm vào dbtable entity
	public int mEntityType; // thêm vào dbtable entity
	public String mEntityName = "";// thêm vào dbtable
									// entity
	public String mEntityPhoneNumber = "";
	public String mEntityWebsite = "";
	public String mEntityDescription = "";
	public String mEntityCountry;
	public String mCityCode;
	public int mEntityStatus; // thêm vào dbtable entity
	public String mEntityVersion; // thêm vào dbtable entity
	public String mEntityAddress = "";// thêm vào dbtable entity

	/** 认证状态 */
	public int mAccreditation;

	/** 是否特价特卖标示 */
	public int mIsSpecialSeckill;

	/** 是否两倍消费标示 */
	public int mTwicePriceFlag;

	/**
	 * The three shop image arrays are parallel: index i in each describes the same image, and all
	 * are allocated with the length of entity_images. Descriptions and thumbnails hold null where
	 * an item lacked that key, while paths hold an empty string instead.
	 */
	public String[] mImageDescriptions;
	public String[] mThumbnails;
	public String[] mImagePaths;

	/**
	 * Parallel with mCommodityPrice, mCommodityIds and mCommoditySeqs; getCommodityImages reads
	 * all six at the same index, so they must share one length.
	 */
	public String[] mCommodityImageDescriptions;
	public String[] mCommodityThumbnails;
	public String[] mCommodityImagePaths;

	public String[] mCommodityPrice; //代购部分实体增加价格字符串

	public int[] mCommodityIds;
	public int[] mCommoditySeqs;

	/**
	 * Set from entity_location and left at 0.0 when the reply has no location.
	 */
	public double mlatitude; // thêm vào dbtable entity
	public double mLongitude; // thêm vào dbtable entity
	public int mEntityCategory;
	public int mCommentCount;
	public int mTotalCommentStars;
	public int mFollowCount;
	public int mTradeCount;
	public int mPopularity;
	/**
	 * Defaults to 1 when entity_is_fixed is absent, unlike the counters above, which default to 0.
	 */
	public int mFixedEntity;
	public boolean mFollowed;
	public String mEntityBusinessHour = "";
	public String mEntityTags = "";

	/**
	 * Built only when last_comment contains account_comment_id; otherwise it stays null.
	 */
	public TradeComment lastTradeComment;
	
	/**
	 * Starts empty; parse only appends to it and never clears it, so parsing twice into one
	 * instance accumulates products.
	 */
	private ArrayList<Product> spot_products = new ArrayList<Product>();
	public ArrayList<Product> getSpot_products() {
		return spot_products;
	}

	public void setSpot_products(ArrayList<Product> spot_products) {
		this.spot_products = spot_products;
	}

	/**
	 * Falls back to CN when no country was assigned, as on instances built by EntityList, which
	 * never sets it.
	 */
	public String getEntityCountry()
	{
		return mEntityCountry == null ? "CN" : mEntityCountry;
	}
	
	
	@Override
	public void parse(String jsonString) throws AppException,
			AppCheckedException {
		// Reads code first, and a non-success code stores only error_message. On success, keys
		// read with get* are required and throw JSONException when missing; the catch prints the
		// trace, and fields already assigned before the failure keep their values.
		JSONTokener jsonParser = new JSONTokener(jsonString);
		try {
			JSONObject rootObj = (JSONObject) jsonParser.nextValue();
			this.code = rootObj.getString("code");
			if (code == null)
				return;
			if (!code.equalsIgnoreCase("success")) {
				this.error_message = rootObj.getString("error_message");

			} else {
				this.mEntityId = rootObj.getInt("entity_id");
				if(rootObj.has("entity_account_id")){
					this.mAccountId = rootObj.getInt("entity_account_id");
				}
				// A missing entity_country is stored as CN, the same value getEntityCountry falls
				// back to.
				if(rootObj.has("entity_country")){
					this.mEntityCountry = rootObj.getString("entity_country");
				}else{
					this.mEntityCountry ="CN";
				}
				this.mEntityName = rootObj.getString("entity_name");
				this.mEntityPhoneNumber = rootObj.getString("entity_phone_no");
				this.mEntityWebsite = rootObj.getString("entity_web");
				this.mEntityDescription = rootObj.getString("entity_desc");
				this.mCityCode = rootObj.getString("entity_city");
				this.mEntityStatus = rootObj.getInt("entity_status");
				this.mEntityVersion = rootObj
						.getString("entity_baseinfo_version_no");
				this.mEntityAddress = rootObj.getString("entity_address");
				// These flags go through optString, so a missing key yields an empty string that
				// NumberUtil.toInt converts. mTwicePriceFlag instead uses optInt, which gives 0
				// when the key is absent.
				this.mAccreditation = NumberUtil.toInt(rootObj
						.optString("wl_ent_accreditation"));
				this.mIsSpecialSeckill = NumberUtil.toInt(rootObj
						.optString("entity_is_special_seckill"));
				this.mTwicePriceFlag = rootObj.optInt("entity_twice_price_flag");
				this.mEntityCategory = NumberUtil
						.toInt(rootObj.optString("entity_category"));

				// Each counter is read only when present and is otherwise reset to 0, so a parse
				// always overwrites these fields.
				if (rootObj.has("entity_comment_count"))
					this.mCommentCount = rootObj.getInt("entity_comment_count");
				else
					this.mCommentCount = 0;

				if (rootObj.has("entity_comment_total_stars"))
					this.mTotalCommentStars = rootObj
							.getInt("entity_comment_total_stars");
				else
					this.mTotalCommentStars = 0;

				if (rootObj.has("entity_trade_count"))
					this.mTradeCount = rootObj.getInt("entity_trade_count");
				else
					this.mTradeCount = 0;

				if (rootObj.has("entity_follow_count"))
					this.mFollowCount = rootObj.getInt("entity_follow_count");
				else
					this.mFollowCount = 0;

				if (rootObj.has("entity_popularity"))
					this.mPopularity = rootObj.getInt("entity_popularity");
				else
					this.mPopularity = 0;

				if (rootObj.has("entity_is_fixed"))
					this.mFixedEntity = rootObj.getInt("entity_is_fixed");
				else
					this.mFixedEntity = 1;

				if (rootObj.has("followed"))
					this.mFollowed = rootObj.getBoolean("followed");
				else
					this.mFollowed = false;

				if (rootObj.has("entity_hours"))
					this.mEntityBusinessHour = rootObj.getString("entity_hours");

				if (rootObj.has("entity_location")) {
					JSONObject locObj = rootObj.getJSONObject("entity_location");
					this.mlatitude = NumberUtil.toDouble(locObj.optString("lat"));
					this.mLongitude = NumberUtil.toDouble(locObj.optString("lng"));
				}

				// Only img_normal gets an empty-string default; a missing img_thumb or img_desc
				// leaves null at that index.
				if (rootObj.has("entity_images")) {
					JSONArray entityImages = rootObj
							.getJSONArray("entity_images");
					this.mThumbnails = new String[entityImages.length()];
					this.mImageDescriptions = new String[entityImages.length()];
					this.mImagePaths = new String[entityImages.length()];
					for (int i = 0; i < entityImages.length(); i++) {
						JSONObject tmpObj = entityImages.getJSONObject(i);
						if (tmpObj.has("img_thumb"))
							this.mThumbnails[i] = tmpObj.getString("img_thumb");
						if (tmpObj.has("img_desc"))
							this.mImageDescriptions[i] = tmpObj
									.getString("img_desc");
						if (tmpObj.has("img_normal"))
							this.mImagePaths[i] = tmpObj.getString("img_normal");
						else
							this.mImagePaths[i] = "";
					}
				}
				
				// Each commodity_info item fills the same index in all six commodity arrays.
				// Absent ids and seqs stay 0, and an absent path or price becomes an empty string.
				if (rootObj.has("commodity_info")) {
					JSONArray commodityImages = rootObj
							.getJSONArray("commodity_info");
					this.mCommodityThumbnails = new String[commodityImages
							.length()];
					this.mCommodityImageDescriptions = new String[commodityImages
							.length()];
					this.mCommodityImagePaths = new String[commodityImages
							.length()];
					this.mCommodityPrice = new String[commodityImages.length()];
					this.mCommodityIds = new int[commodityImages.length()];
					this.mCommoditySeqs = new int[commodityImages.length()];
					
					for (int i = 0; i < commodityImages.length(); i++) {
						JSONObject tmpObj = commodityImages.getJSONObject(i);
						if(tmpObj.has("commodity_id"))
							this.mCommodityIds[i] = tmpObj.getInt("commodity_id");
						if(tmpObj.has("commodity_seq"))
							this.mCommoditySeqs[i] = tmpObj.getInt("commodity_seq");
						if (tmpObj.has("img_thumb"))
							this.mCommodityThumbnails[i] = tmpObj
									.getString("img_thumb");
						if (tmpObj.has("img_desc"))
							this.mCommodityImageDescriptions[i] = tmpObj
									.getString("img_desc");
						if (tmpObj.has("img_normal"))
							this.mCommodityImagePaths[i] = tmpObj
									.getString("img_normal");
						else
							this.mCommodityImagePaths[i] = "";
						if(tmpObj.has("commodity_price"))
							this.mCommodityPrice[i] = tmpObj.getString("commodity_price");
						else 
							this.mCommodityPrice[i] = "";
					}
				}

				// The comment object is built only when account_comment_id is present; once it is,
				// the remaining comment keys are required and throw if missing.
				if (rootObj.has("last_comment")) {
					JSONObject commentObj = rootObj
							.getJSONObject("last_comment");
					if (commentObj.has("account_comment_id")) {
						this.lastTradeComment = new TradeComment();
						this.lastTradeComment.accountID = commentObj
								.getInt("account_id");
						this.lastTradeComment.commentContent = commentObj
								.getString("comment_content");
						this.lastTradeComment.commentStar = commentObj
								.getInt("comment_star");
						this.lastTradeComment.commentID = commentObj
								.getInt("account_comment_id");
						// comment_create_date is treated as seconds and multiplied by 1000 to give
						// milliseconds for DateTimeUtils.toDate; for example, 1500000000 becomes
						// 1500000000000.
						this.lastTradeComment.createDate = DateTimeUtils
								.toDate(commentObj.getLong("comment_create_date") * 1000L);
						// The comment takes the entity id parsed above rather than reading one
						// from the comment object.
						this.lastTradeComment.entityID = this.mEntityId;
						this.lastTradeComment.tradeID = commentObj
								.getInt("account_trade_id");
						this.lastTradeComment.usefulCount = commentObj
								.getInt("useful_count");
						this.lastTradeComment.commentUserName = commentObj
								.getString("comment_user_name");
					}
				}
			
				// Every product key is required. A missing key throws and ends the loop, and
				// products added before that point stay in the list.
				if (rootObj.has("spot_products")) {
					JSONArray spot_productsJS = rootObj.getJSONArray("spot_products");
					int length = spot_productsJS.length();
					for (int i = 0; i < length; i++) {
						JSONObject spot_productJS = spot_productsJS.getJSONObject(i);
						Product pm = new Product();
						pm.setProduct_id(spot_productJS.getString("product_id"));
						pm.setProduct_name(spot_productJS.getString("product_name"));
						pm.setProduct_desc(spot_productJS.getString("product_desc"));
						pm.setProduct_price(spot_productJS.getString("product_price"));
						pm.setProduct_special_price(spot_productJS.getString("product_special_price"));
						pm.setProduct_gold(spot_productJS.getString("product_gold"));
						pm.setProduct_amount(spot_productJS.getString("product_amount"));
						pm.setProduct_purchased_amount(spot_productJS.getString("product_purchased_amount"));
						pm.setProduct_start_time(spot_productJS.getLong("product_start_time"));
						pm.setProduct_end_time(spot_productJS.getLong("product_end_time"));
						pm.setProduct_status(spot_productJS.getInt("product_status"));
						pm.setProduct_category_code(spot_productJS.getInt("product_category_code"));
						pm.setProduct_keywords(spot_productJS.getString("product_keywords"));
						pm.setProduct_is_shipping(spot_productJS.getInt("product_is_shipping"));
						JSONArray product_imagesJS = spot_productJS.getJSONArray("product_images");
						String[] product_images = new String[product_imagesJS.length()];
						// product_images is a plain JSON array of strings, copied one to one into
						// a new array.
						for (int j = 0,size = product_images.length; j < size; j++) {
							String image = product_imagesJS.getString(j);
							product_images[j] = image;
						}
						pm.setProduct_images(product_images);
						pm.setProduct_note(spot_productJS.getString("product_note"));
						pm.setProduct_delivery_charge_threshold(spot_productJS.getString("product_delivery_charge_threshold"));
						pm.setProduct_delivery_charge(spot_productJS.getString("product_delivery_charge"));
						pm.setProduct_delivery_range(spot_productJS.getString("product_delivery_range"));
						pm.setProduct_lon(spot_productJS.getDouble("product_lon"));
						pm.setProduct_lat(spot_productJS.getDouble("product_lat"));
				
						spot_products.add(pm);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String code;
	public String error_message;

	/**
	 * Only the shop image arrays are persisted, packed into wn_ent_ext by genExtString; commodity
	 * data, counters, flags and the description are not written to the row.
	 */
	public ContentValues toContentValues() {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("wn_ent_id", mEntityId);
		mContentValues.put("wn_ent_type", mEntityType);
		mContentValues.put("wn_ent_name", mEntityName);
		mContentValues.put("wn_ent_city", mCityCode);
		mContentValues.put("wn_ent_address", mEntityAddress);
		mContentValues.put("wn_ent_longitude", mLongitude);
		mContentValues.put("wn_ent_latitude", mlatitude);
		mContentValues.put("wn_ent_phone_no", mEntityPhoneNumber);
		mContentValues.put("wn_ent_web", mEntityWebsite);
		mContentValues.put("wn_ent_acct_id", mAccountId);
		mContentValues.put("wn_ent_status", mEntityStatus);
		mContentValues.put("wn_ent_version_no", mEntityVersion);
		mContentValues.put("wn_ent_category", mEntityCategory);
		mContentValues.put("wn_ent_ext", genExtString());
		return mContentValues;
	}

	/**
	 * Emits one object per thumbnail slot under entity_images, omitting keys whose value is null,
	 * or {} when mThumbnails is null. For example, thumbnails {"t"}, descriptions {null} and paths
	 * {""} give {"entity_images":[{"img_thumb":"t","img_normal":""}]}. The loop length follows
	 * mThumbnails, so the description and path arrays must be at least that long.
	 */
	public String genExtString() {
		String reVal = "{}";
		try {
			JSONObject extObj = new JSONObject();
			if (this.mThumbnails != null) {
				JSONArray tmpObj = new JSONArray();
				for (int i = 0; i < this.mThumbnails.length; i++) {
					JSONObject iObj = new JSONObject();
					if (this.mThumbnails[i] != null)
						iObj.put("img_thumb", this.mThumbnails[i]);
					if (this.mImageDescriptions[i] != null)
						iObj.put("img_desc", this.mImageDescriptions[i]);
					if (this.mImagePaths[i] != null)
						iObj.put("img_normal", this.mImagePaths[i]);

					tmpObj.put(iObj);
				}
				extObj.put("entity_images", tmpObj);
			}
			reVal = extObj.toString();
		} catch (JSONException e) {

		}
		return reVal;
	}

	@Override
	public boolean isSuccess() {
		if (code != null && code.equalsIgnoreCase("success"))
			return true;
		return false;
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

	/**
	 * 代购列表实体
	 */
	private ArrayList<CommodityImage> commodityImages;

	/**
	 * 直接剔除
	 * 
	 * @param position
	 */
	public void removeCommodityImage(int position) {
		// Removes the item only from the cached list, and the parallel arrays keep it. The cache
		// must already exist, so getCommodityImages has to be called first. A later setter drops
		// the cache, and the rebuilt list no longer reflects this removal.
		commodityImages.remove(position);
	}

	/**
	 * Returns the cached list when one exists. Otherwise it builds one CommodityImage per path
	 * entry from the six parallel arrays and caches it, so changes made to the arrays afterwards
	 * are not seen until a setter clears the cache.
	 */
	public ArrayList<CommodityImage> getCommodityImages() {
		if (commodityImages != null) {
			return commodityImages;
		}

		commodityImages = new ArrayList<CommodityImage>();
		if (mCommodityImagePaths == null) {
			return commodityImages;
		}

		for (int i = 0; i < mCommodityImagePaths.length; i++) {
			CommodityImage commodityImage = new CommodityImage();
			commodityImage.setImg_Id(mCommodityIds[i]);
			commodityImage.setImg_Seq(mCommoditySeqs[i]);
			commodityImage.setImg_desc(mCommodityImageDescriptions[i]);
			commodityImage.setImg_desc(mCommodityImageDescriptions[i]);
			commodityImage.setImg_thumb(mCommodityThumbnails[i]);
			commodityImage.setImg_normal(mCommodityImagePaths[i]);
			commodityImage.setPrice(mCommodityPrice[i]);
			commodityImages.add(commodityImage);
		}

		return commodityImages;
	}

	/**
	 * Copies the source's commodity images into the six parallel arrays. Nulling the cache first
	 * makes the next getCommodityImages call rebuild the list from the arrays written here.
	 */
	public void setCommodityImages(MerchantEntity2 merchantEntity) {

		// 将commodityImages强制置空，在getCommodityImages中重新构造生成
		commodityImages = null;

		ArrayList<CommodityImage> commodityImages_t = merchantEntity
				.getCommodityImages();

		mCommodityImageDescriptions = new String[commodityImages_t.size()];
		mCommodityThumbnails = new String[commodityImages_t.size()];
		mCommodityImagePaths = new String[commodityImages_t.size()];
		mCommodityPrice = new String[commodityImages_t.size()];
		mCommodityIds = new int[commodityImages_t.size()];
		mCommoditySeqs = new int[commodityImages_t.size()];
		for (int i = 0; i < commodityImages_t.size(); i++) {
			CommodityImage commodityImage = commodityImages_t.get(i);
			mCommodityImageDescriptions[i] = commodityImage.getImg_desc();
			mCommodityThumbnails[i] = commodityImage.getImg_thumb();
			mCommodityImagePaths[i] = commodityImage.getImg_normal();
			mCommodityPrice[i] = commodityImage.getPrice();
			mCommodityIds[i] = commodityImage.getImg_Id();
			mCommoditySeqs[i] = commodityImage.getImg_Seq();
		}

		if (this.commodityImages != null) {
			this.commodityImages.clear();
			this.commodityImages.addAll(merchantEntity.getCommodityImages());
		}
	}

	/**
	 * Performs the same copy as the MerchantEntity2 overload, taking the list directly. An empty
	 * list leaves six zero-length arrays, so getCommodityImages then returns an empty list.
	 */
	public void setCommodityImages(ArrayList<CommodityImage> commodityImages_t) {

		// 将commodityImages强制置空，在getCommodityImages中重新构造生成
		commodityImages = null;

		mCommodityImageDescriptions = new String[commodityImages_t.size()];
		mCommodityThumbnails = new String[commodityImages_t.size()];
		mCommodityImagePaths = new String[commodityImages_t.size()];
		mCommodityPrice = new String[commodityImages_t.size()];
		mCommodityIds = new int[commodityImages_t.size()];
		mCommoditySeqs = new int[commodityImages_t.size()];
		for (int i = 0; i < commodityImages_t.size(); i++) {
			CommodityImage commodityImage = commodityImages_t.get(i);
			mCommodityImageDescriptions[i] = commodityImage.getImg_desc();
			mCommodityThumbnails[i] = commodityImage.getImg_thumb();
			mCommodityImagePaths[i] = commodityImage.getImg_normal();
			mCommodityPrice[i] = commodityImage.getPrice();
			mCommodityIds[i] = commodityImage.getImg_Id();
			mCommoditySeqs[i] = commodityImage.getImg_Seq();
		}

		if (this.commodityImages != null) {
			this.commodityImages.clear();
			this.commodityImages.addAll(commodityImages_t);
		}
	}

	/** 商家默认图片 */
	private ArrayList<CommodityImage> shopImages;

	/**
	 * Does nothing before the cache exists and ignores positions at or past its end. Like
	 * removeCommodityImage, it leaves the arrays untouched.
	 */
	public void removeShopImage(int position) {
		if (shopImages == null)
			return;

		if (shopImages.size() > position) {
			shopImages.remove(position);
		}

	}

	/**
	 * Built and cached the same way as getCommodityImages, but from the three shop arrays; image
	 * ids and sequence numbers are left unset.
	 */
	public ArrayList<CommodityImage> getShopImages() {
		if (shopImages != null) {
			return shopImages;
		}

		shopImages = new ArrayList<CommodityImage>();
		if (mImagePaths == null) {
			return shopImages;
		}
		for (int i = 0; i < mImagePaths.length; i++) {
			CommodityImage shopImage = new CommodityImage();
			shopImage.setImg_desc(mImageDescriptions[i]);
			shopImage.setImg_thumb(mThumbnails[i]);
			shopImage.setImg_normal(mImagePaths[i]);
			shopImages.add(shopImage);
		}
		return shopImages;
	}

	/**
	 * Rewrites the three shop arrays from the source. Unlike setCommodityImages, it keeps the
	 * cached list; when one exists, it refills it with the list returned by a second getShopImages
	 * call.
	 */
	public void setShopImages(MerchantEntity2 merchantEntity) {
		ArrayList<CommodityImage> shopImage_t = merchantEntity.getShopImages();
		mImageDescriptions = new String[shopImage_t.size()];
		mThumbnails = new String[shopImage_t.size()];
		mImagePaths = new String[shopImage_t.size()];
		for (int i = 0; i < shopImage_t.size(); i++) {
			CommodityImage shopImage = shopImage_t.get(i);
			mImageDescriptions[i] = shopImage.getImg_desc();
			mThumbnails[i] = shopImage.getImg_thumb();
			mImagePaths[i] = shopImage.getImg_normal();
		}

		if (this.shopImages != null) {
			this.shopImages.clear();
			this.shopImages.addAll(merchantEntity.getShopImages());
		}
	}

	public double getLat() {
		return mlatitude;
	}

	public double getLng() {
		return mLongitude;
	}

	public String getEntity_city() {
		return mCityCode;
	}

	public String getEntity_address() {
		return mEntityAddress;
	}
}
