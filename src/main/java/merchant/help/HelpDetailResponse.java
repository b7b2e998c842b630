/*
 * Wraps the reply for a single help request's detail. isSuccess needs code to equal success,
 * ignoring case, and a null code counts as failure.
 */
package merchant.help;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class HelpDetailResponse implements Serializable,ApiResponse {
		
		public String code;
		public String error_message;
		public HelpInfo help;
		
		@Override
		public boolean isSuccess() {
			return code != null && code.equalsIgnoreCase("success");
		}

		@Override
		public String getErrorMsg() {
			return error_message;
		}
	}
