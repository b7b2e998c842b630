/*
 * Holds one message record plus an API result code, and reads the message's details out of
 * message_content, a JSON text parsed into a cached object the first time a getter needs it. Each
 * content getter calls parseMessageObject first and then a typed helper. The helper falls back to
 * a default ("" or null, 0, false, 0.0) when parsing failed or the key is absent. Summary text is
 * split into typed tokens by SummaryTokenParser and cached, feeding the first-price and
 * first-discount lookups. Static tables map type strings to list positions, and isSuccess and
 * getErrorMsg answer the ApiResponse contract from code and error_message.
 */
package merchant.message;

import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.json.JsonParser.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message2 implements Serializable, ApiResponse {
    private static final String TAG = "WNMessage";
    public static final String IMAGE_TEXT_MESSAGE_TYPE = "pic_text";
    public static final String MONEY_MESSAGE_TYPE = "cash";
    public static final String DISCOUNT_MESSAGE_TYPE = "coupon";
    public static final String RECOMMEND_MESSAGE_TYPE = "recom";
    public static final String LOCATION_MESSAGE_TYPE = "location";
    public static final String AUDIO_MESSAGE_TYPE = "audio";

    public static final String PRIMITIVE_IMAGE_MESSAGE_TYPE = "prim_pic";
    public static final String PRIMITIVE_TEXT_MESSAGE_TYPE = "prim_text";


    public static final int IMAGE_TEXT_MESSAGE_TYPE_NUMBER = 1;     //图文
    public static final int MONEY_MESSAGE_TYPE_NUMBER = 2;          //金额
    public static final int DISCOUNT_MESSAGE_TYPE_NUMBER = 3;       //折扣
    public static final int RECOMMEND_MESSAGE_TYPE_NUMBER = 4;      //推荐
    public static final int SIMPLE_TEXT_MESSAGE_TYPE_NUMBER = 5;    //简单文本
    public static final int LOCATION_MESSAGE_TYPE_NUMBER = 10;    //地理位置

    /**
     * Equals the length of mMessageTypeList.
     */
    public static final int TYPE_COUNT = 5;     //消息类型总数

    /**
     * Zero-based positions in this array are what getIndexWithMessageType returns and
     * getMessageTypeNameWithIndex accepts; the audio and primitive types are not listed here, so
     * they map to -1.
     */
    private static String[] mMessageTypeList = new String[]{
            IMAGE_TEXT_MESSAGE_TYPE,
            MONEY_MESSAGE_TYPE,
            DISCOUNT_MESSAGE_TYPE,
            RECOMMEND_MESSAGE_TYPE,
            LOCATION_MESSAGE_TYPE
    };

    /**
     * Holds seven string resource IDs in its own order, starting with a plain-text entry, so its
     * positions differ from those of mMessageTypeList; getMessageTypeNameResourceIDList hands this
     * same array out.
     */
    private static int[] mMessageTypeNameResourceIDList = new int[]{
            R.string.text_message_type,
            R.string.image_text_message_type,
            R.string.image_message_type,
            R.string.money_message_type,
            R.string.discount_message_type,
            R.string.recommend_message_type,
            R.string.location_message_type
    };

    public int entity_id;
    String code;
    public int post_id;
    /**
     * Together with code, read back by getErrorMsg and isSuccess rather than through public
     * fields.
     */
    String error_message;
    public int message_id;
    public String message_type;
    public String message_content;
    public int message_status;
    /**
     * Multiplied by 1000 in getMessageCreateDate, so it is held in seconds; the same holds for
     * message_update_date.
     */
    public long message_create_date;
    public long message_update_date;
    /**
     * Also serves as the version number: setMessage_version_no and getMessage_version_no read and
     * write this same field.
     */
    public long message_update_time;
    public int pre_message_id;

    public int helper_id;
    public int helper_msg_count;

    public int moments_id;
    public int moments_msg_count;   //朋友圈消息的个数

    //Summary Tokens
    public ArrayList<SummaryToken> mSummaryTokens;

    /**
     * Linear, case-insensitive search, so "CASH" returns 1; a null argument or any string not in
     * mMessageTypeList returns -1.
     */
    public static int getIndexWithMessageType(String messageType) {
        int index = -1;
        for (int i=0; i<mMessageTypeList.length; i++) {
            if (mMessageTypeList[i].equalsIgnoreCase(messageType)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Inverse of getIndexWithMessageType: index 2 gives "coupon", and anything outside 0..4 gives
     * null.
     */
    public static String getMessageTypeNameWithIndex(int index) {
        if (index >= 0 && index < mMessageTypeList.length) {
            return mMessageTypeList[index];
        } else {
            return null;
        }
    }

    /**
     * Transient, so it is null again after Java deserialization and is rebuilt from
     * message_content on the next getter call.
     */
    private transient JSONObject mMessageObject;
    public boolean selectedFlag;

    public void setCode(String code) {
        this.code = code;
    }
    public String getCode() {
        return this.code;
    }

    public void setEntity_id(int entity_id) {
        this.entity_id = entity_id;
    }
    public int getEntity_id() {
        return this.entity_id;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }
    public String getError_message() {
        return this.error_message;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }
    public int getMessage_id() {
        return this.message_id;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public void setMessage_content(String message_content) {
        this.message_content = message_content;
    }
    public String getMessage_content() {
        return this.message_content;
    }

    public void setMessage_status(int message_status) {
        this.message_status = message_status;
    }
    public int getMessage_status() {
        return this.message_status;
    }

    public void setMessage_create_date(long message_create_date) {
        this.message_create_date = message_create_date;
    }
    public long getMessage_create_date() {
        return this.message_create_date;
    }

    public void setMessage_update_date(long message_update_date) {
        this.message_update_date = message_update_date;
    }
    public long getMessage_update_date() {
        return this.message_update_date;
    }

    public void setMessage_version_no(long message_version_no) {
        this.message_update_time = message_version_no;
    }
    public long getMessage_version_no() {
        return this.message_update_time;
    }

    public long getMessage_update_time() {
        return message_update_time;
    }

    public void setMoments_id(int moments_id) {
        this.moments_id = moments_id;
    }
    public int getMoments_id() {
        return this.moments_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }
    public int getPost_id() {
        return this.post_id;
    }

    public void setMoments_msg_count(int moments_msg_count) {
        this.moments_msg_count = moments_msg_count;
    }
    public int getMoments_msg_count() {
        return this.moments_msg_count;
    }

    public void setHelper_id(int helper_id) {
        this.helper_id = helper_id;
    }
    public int getHelper_id() {
        return this.helper_id;
    }

    public void setHelper_msg_count(int helper_msg_count) {
        this.helper_msg_count = helper_msg_count;
    }
    public int getHelper_msg_count() {
        return this.helper_msg_count;
    }

    //将消息的文本解析成JSON
    public void parseMessageObject() {
        // Parses only while nothing is cached. A successful result is kept even if
        // setMessage_content later changes the text. A failed parse leaves null, so every later
        // getter retries it.
        if ((mMessageObject == null) && (message_content != null)) {
            try {
                mMessageObject = new JSONObject(message_content);
            } catch (Exception e) {
                Log.e(TAG, "Parse message failure! msg = " + e.toString());
                mMessageObject = null;
            }
        }
    }

    /**
     * Returns null only when nothing is parsed; when the key is missing or the read throws, it
     * logs and returns the empty string instead.
     */
    private String getJSONStringValue(String key) {
        if (mMessageObject == null) {
            return null;
        }

        String value = "";
        try {
            value = mMessageObject.getString(key);
        } catch (Exception e) {
            Log.e(TAG, "Get JSON String value failure! msg = " + e.toString());
        }

        return value;
    }


    /**
     * Like the other string getters that check the parsed object first, this gives "" both when
     * the content cannot be parsed and when the key is absent.
     */
    public String getMessageContent() {
        parseMessageObject();
        if (mMessageObject == null) {
            return "";
        }

        return getJSONStringValue("content");
    }

    public String getMessageSummary() {
        parseMessageObject();
        if (mMessageObject == null) {
            return "";
        }

        return getJSONStringValue("summary");
    }

    public String getMessageLink() {
        parseMessageObject();
        if (mMessageObject == null) {
            return "";
        }

        return getJSONStringValue("link");
    }

    /**
     * Prefers the content field and falls back to summary when content is empty, so
     * {"summary":"8折"} yields "8折".
     */
    public String getMessageContentForSession() {
        String messageContent = getMessageContent();
        if (messageContent == null || messageContent.length() == 0) {
            return getMessageSummary();
        }

        return messageContent;

    }

    public String getMessageTitle() {
        parseMessageObject();
        if (mMessageObject == null) {
            return "";
        }

        return getJSONStringValue("title");
    }

    /**
     * Returns the default when nothing is parsed or the value is missing or cannot be read as a
     * long; failures are only logged.
     */
    private long getJSONLongValue(String key, long defulatValue) {
        if (mMessageObject != null) {
            try {
                return mMessageObject.getLong(key);
            } catch (Exception e) {
                Log.e(TAG, "Get JSON Long value failure! msg = " + e.toString());
            }
        }

        return defulatValue;
    }

    /**
     * Same fallback rule as getJSONLongValue, applied to int values.
     */
    private int getJSONIntValue(String key, int defulatValue) {
        if (mMessageObject != null) {
            try {
                return mMessageObject.getInt(key);
            } catch (Exception e) {
                Log.e(TAG, "Get JSON Long value failure! msg = " + e.toString());
            }
        }

        return defulatValue;
    }

    private boolean getJSONBooleanValue(String key, boolean defulatValue) {
        if (mMessageObject != null) {
            try {
                return mMessageObject.getBoolean(key);
            } catch (Exception e) {
                Log.e(TAG, "Get JSON Boolean value failure! msg = " + e.toString());
            }
        }

        return defulatValue;
    }

    /**
     * start_date is in seconds: 1700000000 becomes 1700000000000 ms before DateTimeUtils.toDate,
     * and a missing, zero or negative value gives null.
     */
    public Date getMessageStartDate() {
        parseMessageObject();
        if (mMessageObject != null) {
            long timeStamp = getJSONLongValue("start_date", 0);
            if (timeStamp > 0) {
                return DateTimeUtils.toDate(timeStamp * 1000);
            }
        }

        return null;
    }

    /**
     * Returns the raw seconds value, 0 when absent, without the positive-value check done by
     * getMessageStartDate.
     */
    public long getMessageStartDateTimeStamp() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONLongValue("start_date", 0);
        }

        return 0;
    }

    /**
     * Reads the same expire_date key with the same default as hasExpireDate, so both methods
     * always agree.
     */
    public boolean getExpireDateFlag() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONBooleanValue("expire_date", false);
        }

        return false;
    }

    /**
     * There is no zero check here, unlike getMessageStartDate, so an unset field of 0 is still
     * converted.
     */
    public Date getMessageCreateDate() {
        return DateTimeUtils.toDate(getMessage_create_date() * 1000);
    }

    public Date getMessageUpdateDate() {
        return DateTimeUtils.toDate(getMessage_update_date() * 1000);
    }

    /**
     * Tokenizes the summary once and keeps the list, which the parser never returns as null. An
     * empty summary caches an empty list. Later content changes are not re-tokenized.
     */
    public ArrayList<SummaryToken> getSummaryTokens() {
        if (mSummaryTokens == null) {
            mSummaryTokens = SummaryTokenParser.parseSummaryTokens(getMessageSummary());
        }

        return mSummaryTokens;
    }

    /**
     * Returns the first token classed as price, skipping old-price and off-price tokens: for
     * summary "原价100 80元" the first token is old price, so the result is "80元"; "" when none
     * matches.
     */
    public String getFirstPriceValue() {
        ArrayList<SummaryToken> allTokens = getSummaryTokens();
        if (allTokens != null) {
            for (int i=0; i<allTokens.size(); i++) {
                SummaryToken token = allTokens.get(i);
                if (token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE) {
                    return token.mValue;
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * Returns the first discount token, so "新品 8.5折" gives "8.5折"; a bare number such as "20" is
     * classed as price by the parser and is never returned here.
     */
    public String getFirstDiscountValue() {
        ArrayList<SummaryToken> allTokens = getSummaryTokens();
        if (allTokens != null) {
            for (int i=0; i<allTokens.size(); i++) {
                SummaryToken token = allTokens.get(i);
                if (token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT) {
                    return token.mValue;
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * Mirrors getMessageStartDate for end_date, including the seconds-to-milliseconds scaling and
     * null for non-positive values.
     */
    public Date getMessageEndDate() {
        parseMessageObject();
        if (mMessageObject != null) {
            long timeStamp = getJSONLongValue("end_date", 0);
            if (timeStamp > 0) {
                return DateTimeUtils.toDate(timeStamp * 1000);
            }
        }

        return null;
    }

    public long getMessageEndDateTimeStamp() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONLongValue("end_date", 0);
        }

        return 0;
    }

    /**
     * Gives null when the content cannot be parsed, but "red" when it parses and template_type is
     * missing or empty.
     */
    public String getTemplateType() {
        parseMessageObject();
        if (mMessageObject == null) {
            return null;
        }

        String t = getJSONStringValue("template_type");
        if (t != null && t.length() > 0) {
            return t;
        } else {
            return "red";   //default style is red
        }
    }

    public boolean hasExpireDate() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONBooleanValue("expire_date", false);
        }

        return false;
    }

    /**
     * Referral ids default to 0 when absent; the amount getters below return null when the content
     * is unparseable and "" when the key is missing.
     */
    public int getRefereeRightMessageId() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONIntValue("referee_right_message_id", 0);
        }

        return 0;
    }

    public int getReferantRightMessageId() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONIntValue("referant_right_message_id", 0);
        }

        return 0;
    }

    public String getRefereeRightAmount() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONStringValue("referee_right_amount");
        } else {
            return null;
        }
    }

    public String getReferantRightAmount() {
        parseMessageObject();
        if (mMessageObject != null) {
            return getJSONStringValue("referant_right_amount");
        }

        return null;
    }


    /**
     * Collects img_normal from each images entry, made absolute by ImageUrls.toAbsoluteUrl, and
     * skips entries without it. Returns null when images is missing or empty. Any exception
     * mid-loop discards the partial list, because urlList is assigned only after the loop.
     */
    public ArrayList<String> getImagesUrlList() {
        ArrayList<String> urlList = null;
        parseMessageObject();
        if (mMessageObject != null) {
            try {
                JSONArray jsonArray = mMessageObject.getJSONArray("images");
                if (jsonArray.length() > 0) {
                    ArrayList<String> parsedList = new ArrayList<String>();
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("img_normal")) {
                            parsedList.add(ImageUrls.toAbsoluteUrl(jsonObject.getString("img_normal")));
                        }
                    }
                    urlList = parsedList;
                }
            } catch (Exception e) {

            }
        }

        return urlList;
    }

    /**
     * Unlike getImagesUrlList, this keeps raw img_thumb values and one slot per images entry. An
     * entry without img_thumb leaves a null at its index: three entries with thumbs only at 0 and
     * 2 give {t0, null, t2}.
     */
    public String[] getImagesUrlArray() {
        String[] pictureList = null;
        parseMessageObject();
        if (mMessageObject != null) {
            try {
                JSONArray jsonArray = mMessageObject.getJSONArray("images");
                if (jsonArray.length() > 0) {
                    String[] parsedArray = new String[jsonArray.length()];
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("img_thumb")) {
                            parsedArray[i] = jsonObject.getString("img_thumb");
                        }
                    }
                    pictureList = parsedArray;
                }
            } catch (Exception e) {

            }
        }

        return pictureList;
    }

    /**
     * Returns "" for unparseable content, but null when images is missing, empty or its first
     * entry lacks img_normal; the path is not made absolute.
     */
    public String getDefaultImagePath() {
        parseMessageObject();
        if (mMessageObject == null) {
            return "";
        }

        String defaultImagePath = null;

        try {
            JSONArray jsonArray = mMessageObject.getJSONArray("images");
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String pictureUrl = jsonObject.getString("img_normal");
                defaultImagePath = pictureUrl;
            }
        } catch (Exception e) {

        }

        return defaultImagePath;
    }

    public static int[] getMessageTypeNameResourceIDList() {
        return mMessageTypeNameResourceIDList;
    }

    /**
     * Re-parses message_content so it is embedded as a nested object rather than a string; if it
     * is null or not a JSON object, the whole method returns null. Only these five fields are
     * written.
     */
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pre_message_id", pre_message_id);
            jsonObject.put("message_type", message_type);
            jsonObject.put("message_content", new JSONObject(message_content));
            jsonObject.put("message_create_date", message_create_date);
            jsonObject.put("entity_id", entity_id);

            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Public and does not call parseMessageObject itself, so it returns 0.0 until some other
     * getter has parsed the content.
     */
    public double getJSONDoubleValue(String key) {
        if (mMessageObject != null) {
            try {
                return mMessageObject.getDouble(key);
            } catch (Exception e) {
                Log.e(TAG, "Get JSON Double value failure! msg = " + e.toString());
            }
        }

        return 0.0;
    }

    /**
     * Returns 0.0 both for an unparseable message and for a missing coordinate, so a real zero
     * cannot be told apart; getLng behaves the same.
     */
    public double getLat() {
        parseMessageObject();
        if (mMessageObject == null) {
            return 0.0;
        }

        return getJSONDoubleValue("lat");
    }

    public double getLng() {
        parseMessageObject();
        if (mMessageObject == null) {
            return 0.0;
        }

        return getJSONDoubleValue("lng");
    }

    /**
     * Returns null when the content cannot be parsed and "" when address is absent; getCity
     * follows the same rule.
     */
    public String getAddress() {
        parseMessageObject();
        if (mMessageObject == null) {
            return null;
        }

        return getJSONStringValue("address");
    }

    public String getCity() {
        parseMessageObject();
        if (mMessageObject == null) {
            return null;
        }

        return getJSONStringValue("city");
    }


    @Override
    public boolean isSuccess() {
        // Case-insensitive match on the result code; a null code counts as failure.
        if ((code != null) && (code.equalsIgnoreCase("success"))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
