/*
 * Wraps a plain list of help requests. Success needs code to equal success, ignoring case, and
 * getErrorMsg returns error_message as it is.
 */
package merchant.help;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class HelpsResponse implements Serializable,ApiResponse {
		
		public String code;
		public String error_message;
		public HelpInfo[] helps;

		
		@Override
		public boolean isSuccess() {
			return code != null && code.equalsIgnoreCase("success");
		}

		@Override
		public String getErrorMsg() {
			return error_message;
		}
	}
