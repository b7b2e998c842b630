/*
 * Reply holding a coupon id as a string; isSuccess is true only for a non-null code equal to
 * "success" ignoring case, so "SUCCESS" also passes.
 */
package merchant.response4;

import java.io.Serializable;

import merchant.json.JsonParser;

/**
 * 优惠券新添信息
 */
public class CouponIdResponse implements Serializable,
		JsonParser.ApiResponse {
	public String code;
	public String coupon_id;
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
