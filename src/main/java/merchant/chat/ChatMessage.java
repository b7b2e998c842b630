/*
 * Represents one chat message whose payload is a JSON string in mMessageContent, with a top-level
 * "message_type" and a nested "message_content" object. Reading accessors call parseMessageObject
 * first. It parses that string once into two transient JSON fields, and every typed getter reads
 * from those fields. Each getter falls back to a default when the payload is absent or a key is
 * missing. Static builders produce the same JSON shape for outgoing text, image, audio and
 * location messages. toContentValues maps the fields to database columns, and updateMessageState
 * tells Observable listeners about state changes.
 */
package merchant.chat;

import android.content.ContentValues;
import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import merchant.common.ImageUrls;
import merchant.message.SummaryToken;
import merchant.message.SummaryTokenParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage extends Observable implements Serializable {
	
	private static String TAG = "WNChatMessage";
	public static String AUDIO_MESSAGE_DURATION_KEY = "audio_duration";
	public static String AUDIO_MESSAGE_AUDIO_FILE_KEY = "audio_local_file_path";
	public static String AUDIO_MESSAGE_AUDIO_FILE_URL = "audio_local_file_url";
	
	public static final int CHAT_MESSAGE_TYPE_PRIMITIVE_TEXT = 1;
	public static final int CHAT_MESSAGE_TYPE_PRIMITIVE_IMAGE = 2;
	public static final int CHAT_MESSAGE_TYPE_AUDIO = 3;
	public static final int CHAT_MESSAGE_TYPE_PRE_IMAGE_TEXT = 5; //Preview (图文消息)
	public static final int CHAT_MESSAGE_TYPE_DISCOUNT = 8; //优惠券
	public static final int CHAT_MESSAGE_TYPE_MONEY = 7; //现金券
	public static final int CHAT_MESSAGE_TYPE_RECOMMEND = 9;//商家简介 推荐商家图文信息
	public static final int CHAT_MESSAGE_TYPE_LOCATION = 10;//位置
	
	public static final int WN_CHAT_MSG_DIRECTION_IN = 0;
	public static final int WN_CHAT_MSG_DIRECTION_OUT = 1;
	
	public long mMessageId;
	public int mMessageLocalAccountId;
	public int mMessageRemoteAccountId;
	public String mMessageRemoteUserType;
	public int mMessageRemoteEntityId;
	public Date mMessageCreateDate;
	public String mMessageType;
	/**
	 * Holds WN_CHAT_MSG_DIRECTION_IN (0) or WN_CHAT_MSG_DIRECTION_OUT (1).
	 */
	public int mMessageDirection;
	public String mMessageContent;
	
	/**
	 * These are transient, so they are null after deserialization and are rebuilt from
	 * mMessageContent on the next parseMessageObject call.
	 */
	private transient JSONObject mMessageObject;
	private transient JSONObject mMessageContentObject;
	
	/**
	 * Cached result of parsing the summary, filled on the first getSummaryTokens call.
	 */
	private ArrayList<SummaryToken> mSummaryTokens;
	
	/**
	 * New messages start READY; change it through updateMessageState so observers are told.
	 */
	public MessageState mMessageState = MessageState.READY;
	public enum MessageState {
		LOADING, READY, PLAYING, FAILED;
	}
	
    /**
     * Builds the column values for one row, storing the create date as milliseconds; mMessageId
     * and mMessageState are not written.
     */
    public ContentValues toContentValues() {
    	ContentValues values = new ContentValues();
    	values.put("wn_cm_local_acct_id", mMessageLocalAccountId);
    	values.put("wn_cm_remote_acct_id", mMessageRemoteAccountId);
    	values.put("wn_cm_remote_user_type", mMessageRemoteUserType);
    	values.put("wn_cms_remote_entity_id", mMessageRemoteEntityId);
    	values.put("wn_cm_create_date", DateTimeUtils.toMillis(mMessageCreateDate));
    	values.put("wn_cm_msg_type", mMessageType);
    	values.put("wn_cm_direction", mMessageDirection);
    	values.put("wn_cm_msg_cnt", mMessageContent);

    	return values;
	}
    
    /**
     * Parses only while the cache is null, so a null parse result makes every call parse again.
     */
    public ArrayList<SummaryToken> getSummaryTokens() {
    	if (mSummaryTokens == null) {
    		mSummaryTokens = SummaryTokenParser.parseSummaryTokens(getMessageSummary());
    	}
    	return mSummaryTokens;
    }
    
    /**
     * Scans the tokens in order and returns the value of the first PRICE token, or an empty string
     * when there are no tokens or none is a price.
     */
    public String getFirstPriceValue() {
    	ArrayList<SummaryToken> tokens = getSummaryTokens();
    	
    	if (tokens != null) {
    		for (int i=0; i<tokens.size(); i++) {
    			SummaryToken token = tokens.get(i);
    			if (token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE) {
    				return token.mValue;
    			}
    		}
    		return "";
    	}
    	else {
    		return "";
    	}	
    }

    
    /**
     * Same scan as getFirstPriceValue but for the first DISCOUNT token, with an empty string when
     * none matches.
     */
    public String getFirstDiscountValue() {
    	ArrayList<SummaryToken> tokens = getSummaryTokens();
    	if(tokens != null) {
    		for (int i = 0; i < tokens.size(); i++) {
    			SummaryToken token = tokens.get(i);
    			if (token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT) {
    				return token.mValue;
    			}
    		}
    		return "";
    	}
    	else return "";
    }
    
    public String getFormatCreateTime() {
    	if (mMessageCreateDate == null) {
    		return "";
    	}
    	
    	// Makes a new formatter on each call, using the device default time zone, and prints the
    	// date followed by 24-hour time.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    	return sdf.format(mMessageCreateDate);
    }
    
    /**
     * Parses mMessageContent again instead of using the cached objects. If parsing fails or
     * "message_type" is missing, the mMessageType field is used instead, and unmatched names stay
     * text. For example, {"message_type":"Coupon"} matches case-insensitively and yields 8, while
     * "video" yields 1.
     */
    public int getMessageType() {
    	int msgType = CHAT_MESSAGE_TYPE_PRIMITIVE_TEXT;
    	// With no content at all the result is text, and mMessageType is not consulted.
    	if (mMessageContent != null) 
    	{
    		String stMsgType = null;
    		try {
    			JSONObject cmMessageObj = new JSONObject(mMessageContent);
				stMsgType = cmMessageObj.getString("message_type");

    		} catch (Exception e) {
    			stMsgType = mMessageType;
    		}
    		
    		// Only reached when the fallback field itself is null.
    		if (stMsgType == null ) {
    			return msgType;
    		}
    		
    		// 默认为文本消息
    		if (stMsgType.equalsIgnoreCase("prim_text")) {
    			msgType = CHAT_MESSAGE_TYPE_PRIMITIVE_TEXT;
    		} 
    		// 图片消息
    		else if (stMsgType.equalsIgnoreCase("prim_pic")) {
    			msgType = CHAT_MESSAGE_TYPE_PRIMITIVE_IMAGE;
    		}
    		else if (stMsgType.equalsIgnoreCase("recom")) {
    			msgType = CHAT_MESSAGE_TYPE_RECOMMEND;
    		}
    		else if(stMsgType.equalsIgnoreCase("coupon")){
    			msgType = CHAT_MESSAGE_TYPE_DISCOUNT;
    		}
    		else if(stMsgType.equalsIgnoreCase("audio")) {
    			msgType = CHAT_MESSAGE_TYPE_AUDIO;
    		}	
    		else if (stMsgType.equalsIgnoreCase("pic_text")) {
    			msgType = CHAT_MESSAGE_TYPE_PRE_IMAGE_TEXT;
    		}
    		else if(stMsgType.equalsIgnoreCase("location")){
    			msgType = CHAT_MESSAGE_TYPE_LOCATION;
    		}
    		else if (stMsgType.equalsIgnoreCase("cash")) {
    			msgType = CHAT_MESSAGE_TYPE_MONEY;
    		}
    	}
    	
    	return msgType;
    }
    
    /**
     * Parses at most once after success: mMessageObject becomes non-null and the guard then skips,
     * even when "message_content" was absent. A malformed string leaves both fields null, so every
     * later accessor retries the parse and logs the failure again.
     */
    public void parseMessageObject() {
    	if (mMessageContentObject == null && mMessageObject == null && mMessageContent != null) {
    		try {
    			mMessageObject = new JSONObject(mMessageContent);
    			if (mMessageObject.has("message_content")) {
    				mMessageContentObject = mMessageObject.getJSONObject("message_content");
    			}
    		} catch (Exception e) {
    			Log.e(TAG, "Parse message failure! msg = " + e.toString());
    		}
    	}
    }
    
    /**
     * Returns null only when there is no content object. A missing key logs and returns an empty
     * string, which getMessageContent and getTemplateType compare against without a null check.
     */
    public String getJSONStringValue(String keyStr) {
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
		try {
			return mMessageContentObject.getString(keyStr);
		} catch (Exception e) {
			Log.e(TAG, "Get JSON String value failure! msg = " + e.toString());
		}
		return "";
	}

	/**
	 * A missing key or unreadable value gives 0, the same as having no content object, so callers
	 * cannot tell 0 from absent.
	 */
	public double getJSONDoubleValue(String keyStr) {
    	if (mMessageContentObject == null) {
    		return 0;
    	}
    	
		try {
			return mMessageContentObject.getDouble(keyStr);
		} catch (Exception e) {
			Log.e(TAG, "Get JSON Double value failure! msg = " + e.toString());
		}
		return 0;
	}
    
    /**
     * Returns the raw stored JSON without parsing it.
     */
    public String getJsonContentString() {
    	return mMessageContent;
    }
    
    /**
     * Returns the whole raw string when it is not JSON or has no "message_content". Otherwise it
     * prefers "content", then "summary", and ends with an empty string when both are missing.
     */
    public String getMessageContent() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return mMessageContent;
    	}
    	
    	String retString = getJSONStringValue("content");
    	if (retString.equalsIgnoreCase("")) {
    		retString = getJSONStringValue("summary");
    	}
    	if (retString.equalsIgnoreCase("")) {
    		retString = "";
    	}
    	return retString;
    }
    
    public String getMessageSummary() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return "";
    	}
    	
    	// Gives an empty string when the key is missing; this string feeds getSummaryTokens.
    	return getJSONStringValue("summary");
    }
    
    public String getMessageLink() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return "";
    	}

    	return getJSONStringValue("link");
    }
    
    public String getMessageTitle() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return "";
    	}
    	
    	return getJSONStringValue("title");
    }
    
    /**
     * Mirrors getJSONDoubleValue but lets the caller choose the default.
     */
    private long getJSONLongValue(String keyStr, long defaultValue) {
    	if (mMessageContentObject == null) {
    		return defaultValue;
    	}
    	
		try {
			return mMessageContentObject.getLong(keyStr);
		} catch (Exception e) {
			Log.e(TAG, "Get JSON Long value failure! msg = " + e.toString());
		}
		
		return defaultValue;
	}
    
    private boolean getJSONBooleanValue(String keyStr, boolean defaultValue) {
    	if (mMessageContentObject == null) {
    		return defaultValue;
    	}
    	
		try {
		    // Assigning over the parameter means a failed read returns the caller's default.
		    defaultValue = mMessageContentObject.getBoolean(keyStr);
		} catch (Exception e) {
			Log.e(TAG, "Get JSON Boolean value failure! msg = " + e.toString());
		}
		
		return defaultValue;
	}
    
    public Date getMessageStartDate() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	// start_date is held in seconds, so it is multiplied by 1000 to get milliseconds (90
    	// becomes 90000). Zero, negative or missing values give null.
    	long lVal = getJSONLongValue("start_date", 0);
    	if (lVal > 0) {
			return DateTimeUtils.toDate(1000L* lVal);
    	}
    	return null;
    }
    
    public Date getMessageEndDate() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	// Uses the same seconds-to-milliseconds rule as getMessageStartDate; values of 0 or less
    	// give null.
    	long lVal = getJSONLongValue("end_date", 0);
    	if (lVal > 0) {
			return DateTimeUtils.toDate(1000L* lVal);
    	}
    	return null;
    }

    public boolean hasExpireDate() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return false;
    	}
    	
    	// Gives false when the flag is missing or is not a boolean.
    	return getJSONBooleanValue("expire_date", false);
    }
    
    public String getRefereeRightAmount() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	// Null without a content object, and an empty string when the key is missing.
    	return getJSONStringValue("referee_right_amount"); 
    }
    
    public String getReferantRightAmount() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	return getJSONStringValue("referant_right_amount");
    }
    
    public double getLat() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return 0;
    	}
    	
    	// Returns 0 both when the key is missing and when the coordinate really is 0.
    	return getJSONDoubleValue("lat"); 
    }
    
    public double getLng() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return 0;
    	}
    	
    	return getJSONDoubleValue("lng");
    }
    
    public String getCountry() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		// Defaults to "CN" only when there is no content object; a missing key gives an empty
    		// string.
    		return "CN";
    	}
    	
    	return getJSONStringValue("country");
    }
    
    public String getAddress() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	return getJSONStringValue("address");
    }
    
    public String getCity() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	return getJSONStringValue("city");
    }
    
    /**
     * Keeps only images that carry "img_normal", turned into absolute URLs, so the list can be
     * shorter than the array or even empty. Returns null when there is no content object, when
     * "images" is missing or empty, or when any entry fails to read.
     */
    public ArrayList<String> getImagesUrlList() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	JSONArray imageObjectArray;
    	try {
    		imageObjectArray = mMessageContentObject.getJSONArray("images");
    		if (imageObjectArray.length() > 0) {
    			ArrayList<String> imageUrlList = new ArrayList<String>();
    			for (int index=0; index<imageObjectArray.length(); index++) {
    				JSONObject imageObject = imageObjectArray.getJSONObject(index);
    				if (imageObject.has("img_normal")) {
    					imageUrlList.add(ImageUrls.toAbsoluteUrl(imageObject.getString("img_normal")));
    				}
    			}
    			return imageUrlList;
    		}
    	} 
    	catch (Exception e) {
    	}
    	
    	return null;
    }
    
    /**
     * The array has one slot per image. Slots whose entry lacks "img_thumb" stay null, and
     * thumbnails are returned as stored, without ImageUrls.toAbsoluteUrl.
     */
    public String[] getImagesUrlArray() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return null;
    	}
    	
    	JSONArray imageObjectArray;
    	try {
    		imageObjectArray = mMessageContentObject.getJSONArray("images");
    		if (imageObjectArray.length() > 0) {
    			String[] imageUrlArray = new String[imageObjectArray.length()];
    			for (int index=0; index<imageObjectArray.length(); index++) {
    				JSONObject imageObject = imageObjectArray.getJSONObject(index);
    				if (imageObject.has("img_thumb")) {
    					imageUrlArray[index] = imageObject.getString("img_thumb");
    				}
    			}
    			return imageUrlArray;
    		}
    	} 
    	catch (Exception e) {
    	}
    	
    	return null;
    }
    
    /**
     * Returns an empty string when there is no content object, but null when the images array is
     * missing or empty or the first entry has no "img_normal". The first image's normal URL is
     * passed to ImageUrls.scaleImageUrl with 300 and 150.
     */
    public String getDefaultImagePath() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return "";
    	}
    	
    	JSONArray imageObjectArray;
    	try {
    		imageObjectArray = mMessageContentObject.getJSONArray("images");
    		if (imageObjectArray.length() > 0) {
    			JSONObject imageObject = imageObjectArray.getJSONObject(0);
				return ImageUrls.scaleImageUrl(imageObject.getString("img_normal"), 300, 150);
    		}
    	} catch (Exception e) {
    	}
    	
    	return null;
    }
    
    /**
     * Returns the raw start_date seconds, unlike getMessageStartDate. The guard tests
     * mMessageObject but the value is read from the content object, so a message without
     * "message_content" still gets the 0 default.
     */
    public long getMessageStartDateTimeStamp() {
    	parseMessageObject();
    	if (mMessageObject == null) {
    		return 0;
    	}
    	
    	return getJSONLongValue("start_date", 0);
    }
    
    public long getMessageEndDateTimeStamp() {
    	parseMessageObject();
    	if (mMessageObject == null) {
    		return 0;
    	}
    	
    	return getJSONLongValue("end_date", 0);
    }
    
    public boolean getExpireDateFlag() {
    	parseMessageObject();
    	if (mMessageObject == null) {
    		return false;
    	}
    	
    	return getJSONBooleanValue("expire_date", false);
    }


    /**
     * The guard tests mMessageObject only, so a parsed message without "message_content" gets null
     * here rather than an empty string.
     */
    public String getPrimImageMessageImageName() {
    	parseMessageObject();
    	if (mMessageObject == null) {
    		return "";
    	}

    	return getJSONStringValue("image_name");
    }
    
    
    /**
     * Defaults to "red" when there is no content object or the key is missing.
     */
    public String getTemplateType() {
    	parseMessageObject();
    	if (mMessageContentObject == null) {
    		return "red";
    	}
    	
    	String retString = getJSONStringValue("template_type");
    	if (retString.equalsIgnoreCase("")) {
    		// 默认为  'red' 模板
    		retString = "red";
    	}
    	return retString;
    	
    }
	
    /**
     * Builds an outgoing audio payload with an empty "content" plus the duration, local path and
     * remote URL under the AUDIO_MESSAGE_* keys. Returns null when remoteAudioUrl is null or JSON
     * building fails.
     */
    public static String getAudioMessageJSONString(String localAudioFilePath, String remoteAudioUrl, String duration) {
		if (remoteAudioUrl != null ) {
			JSONObject msgObject = null;
			JSONObject msgContentObject = null;
			try {
				msgObject = new JSONObject();
				msgObject.put("message_type", "audio");
				
				msgContentObject = new JSONObject();
				msgContentObject.put("content", "");
				msgContentObject.put(AUDIO_MESSAGE_DURATION_KEY, duration);
				msgContentObject.put(AUDIO_MESSAGE_AUDIO_FILE_KEY, localAudioFilePath);
				msgContentObject.put(AUDIO_MESSAGE_AUDIO_FILE_URL, remoteAudioUrl);
				
				msgObject.put("message_content", msgContentObject);
				
				return msgObject.toString();
				
			} catch (Exception e) {
			}
		}
		
		return null;
    }
    
    /**
     * Builds a text payload with the text under "content"; null input gives null.
     */
    public static String genPrimTextMessageJSONString(String txtMsg) {
		if (txtMsg != null ) {
			JSONObject msgObject = null;
			JSONObject msgContentObject = null;
			try {
				msgObject = new JSONObject();
				msgObject.put("message_type", "prim_text");
				
				msgContentObject = new JSONObject();
				msgContentObject.put("content", txtMsg);
				msgObject.put("message_content", msgContentObject);
				return msgObject.toString();
			} catch (Exception e) {
			}
		}
		
		return null;
    }
    
    /**
     * Builds an image payload that stores only the image name, which getPrimImageMessageImageName
     * reads back.
     */
    public static String genPrimImageMessageJSONString(String imageName) { 
		if (imageName != null ) {
			JSONObject msgObject = null;
			JSONObject msgContentObject = null;
			try {
				msgObject = new JSONObject();
				msgObject.put("message_type", "prim_pic");
				
				msgContentObject = new JSONObject();
				msgContentObject.put("image_name", imageName);
				msgObject.put("message_content", msgContentObject);
				return msgObject.toString();
			} catch (Exception e) {
			}
		}
		
		return null;
    }    
    
    /**
     * Has no null checks; a JSON failure, such as a non-finite coordinate, returns null.
     */
    public static String genLocationMessageJSONString( double lat, double lng, String country, String city, String address) { 
		JSONObject msgObject = null;
		JSONObject msgContentObject = null;
		try {
				msgObject = new JSONObject();
				msgObject.put("message_type", "location");
				
				msgContentObject = new JSONObject();
				msgContentObject.put("lat", lat);
				msgContentObject.put("lng", lng);
				msgContentObject.put("address", address);
				msgContentObject.put("city", city);
				msgContentObject.put("country", country);
				
				msgObject.put("message_content", msgContentObject);
				return msgObject.toString();
			} catch (Exception e) {
			}
		return null;
    }     
    
    /**
     * Does nothing when the state is unchanged, so observers see each real transition once.
     * setChanged must come before notifyObservers or Observable sends nothing; the message itself
     * is passed as the argument.
     */
    public void updateMessageState(ChatMessage.MessageState state) {
		if (mMessageState != state) {
			mMessageState = state;
			setChanged();
			notifyObservers(this);
			clearChanged();
		}
	}

}
