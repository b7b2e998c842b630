/*
 * Carries a coupon comment reply: status code, error message, comment id and last-update time.
 */
package merchant.response2;

import java.io.Serializable;

import merchant.json.JsonParser;

public class CouponCommentResponse implements Serializable, JsonParser.ApiResponse {
    public String code;
    public String error_message;
    public int coupon_comment_id;
    public long coupon_comment_last_update_time;

    @Override
    public boolean isSuccess() {
        // Example: "SUCCESS" or "success" gives true; "fail" or a null code gives false, the null
        // check preventing an exception.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
