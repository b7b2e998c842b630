/*
 * Reply to a coupon update, with an int coupon id unlike the string one in CouponIdResponse, the
 * update time as a long, and the same case-insensitive "success" check.
 */
package merchant.response4;

import java.io.Serializable;

import merchant.json.JsonParser;

/**
 * 更新优惠券的响应
 */
public class CouponUpdateResponse implements Serializable,
		JsonParser.ApiResponse {
	public String code;
	public int coupon_id;
	public long coupon_last_update_time;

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
