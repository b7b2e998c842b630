/*
 * Parses an entity response from JSON. With a "success" code it reads the entity and moment ids,
 * the two status values and the two base-info versions; with any other code it reads only the
 * error message. isSuccess and getErrorMsg then read what parse left.
 */
package merchant.account;

import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityResponse implements Serializable, JsonParser.ParsableResponse {

    public String code; //状态
    public String mEntityID; //实体ID
    public String mMomentID; //动态ID
    public int mPublicAccountStatus;
    public int mStatus;
    public String mEntityBaseInfoVersion;
    public String mMomentBaseInfoVersion;
    public String mErrorMessage;

    public EntityResponse() {
    }

    @Override
    public void parse(String content) throws AppException, AppCheckedException {

        JSONTokener jsonParser = new JSONTokener(content);
        try {
            JSONObject jsonObject = (JSONObject) jsonParser
                    .nextValue();
            code = jsonObject.getString("code");
            // The code is matched ignoring case, the same test isSuccess uses, so the branch taken
            // here agrees with what isSuccess later reports.
            if (code != null && code.equalsIgnoreCase("success")) {
                mEntityID = jsonObject.getString("entity_id");
                mMomentID = jsonObject.getString("moments_id");
                mPublicAccountStatus = jsonObject.getInt("entity_public_account_status");
                mStatus = jsonObject.getInt("entity_status");
                mEntityBaseInfoVersion = jsonObject.getString("entity_baseinfo_version_no");
                mMomentBaseInfoVersion = jsonObject.getString("moments_baseinfo_version_no");
            } else {
                mErrorMessage = jsonObject.getString("error_message");
            }
        } catch (JSONException e) {
            // Any missing key or wrong value type lands here. code is nulled so isSuccess returns
            // false, and the exception text becomes the error message; the int status fields keep
            // their earlier values.
            e.printStackTrace();
            code = null;
            mEntityID = null;
            mMomentID = null;
            mErrorMessage = e.getMessage();
        }

    }

    @Override
    public boolean isSuccess() {
        if (code != null && code.equalsIgnoreCase("success")) {
            return true;
        }
        return false;
    }

    @Override
    public String getErrorMsg() {
        return mErrorMessage;
    }
}
