/*
 * Wraps a status code, error text and an array of SeckillComment; isSuccess is true only when the
 * code is success in any letter case.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class SeckillCommentListResponse implements Serializable, ApiResponse {

	private static final String TAG = "WNSeckillCommentList";
	public String code;
	public String error_message;
	@FieldMapping(name="comments")
	public SeckillComment seckillComments[];
	
	@Override
	public boolean isSuccess() {
		return null!=code && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
	
		
}
