/*
 * Response carrying a code, a comment id, its last update time and an error message; isSuccess is
 * true only for a non-null code matching "success" ignoring case.
 */
package merchant.response3;

import java.io.Serializable;
import merchant.json.JsonParser.ApiResponse;

public class CouponCommentResponse implements Serializable,ApiResponse {
    public String code;
    public int coupon_comment_id;
    public String error_message;
    public long coupon_comment_last_update_time;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
