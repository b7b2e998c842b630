/*
 * Reply carrying an array of coupons; isSuccess needs a non-null code matching "success" in any
 * case, so a null code counts as failure.
 */
package merchant.response4;

import java.io.Serializable;

import merchant.json.JsonParser;
import merchant.model2.Coupon;

/**
 * 获取优惠券列表的响应
 */
public class CouponListResponse implements Serializable,
		JsonParser.ApiResponse {
	public String code;
	public Coupon[] coupons;

	public String error_message; //error message

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
