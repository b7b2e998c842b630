/*
 * Holds a user-profile reply, with public fields for the account, names and trade totals plus the
 * status code and error message that isSuccess and getErrorMsg read.
 */
package merchant.account;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser;

public class UserProfileResponse implements Serializable, JsonParser.ApiResponse{

    /**
     * Each annotation pairs a field with the JSON key named in it, such as account_id for
     * accountId.
     */
    @FieldMapping(name = "account_id")
    public int accountId;
    @FieldMapping(name = "avatar_name")
    public String avatarName;
    @FieldMapping(name = "user_name")
    public String userName;
    @FieldMapping(name = "total_trade_amount")
    public String totalTradeAmount;
    @FieldMapping(name = "total_trade_count")
    public String totalTradeCount;
    public String code;
    public String error_message;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }

}
