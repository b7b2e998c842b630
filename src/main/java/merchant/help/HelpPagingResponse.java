/*
 * Carries one page of help requests plus paging details read from the paging key. isSuccess holds
 * only for a non-null code that equals success, ignoring case.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class HelpPagingResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;
	public HelpInfo[] helps;
	@FieldMapping(name = "paging")
	public PagingInfo helpPagingInfo;
	
	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
