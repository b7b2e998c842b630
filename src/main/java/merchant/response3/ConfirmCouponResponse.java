/*
 * Response object carrying a code, a CouponConfirmation and an error message.
 */
package merchant.response3;

import java.io.Serializable;
import merchant.coupon2.CouponConfirmation;
import merchant.json.JsonParser.ApiResponse;

public class ConfirmCouponResponse implements Serializable,ApiResponse {
    public String code;
    public CouponConfirmation confirm_coupon;
    public String error_message;

    @Override
    public boolean isSuccess() {
        // True only for a non-null code equal to "success" in any letter case, such as "SUCCESS";
        // a null code counts as failure.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
