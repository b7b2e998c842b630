/*
 * Has the same shape as HelpAnswersAndHelpsPage: arrays of helps and answers, plus a code that
 * must equal success, ignoring case, for isSuccess to hold.
 */
package merchant.help;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class HelpAnswersAndHelpsResponse implements Serializable,ApiResponse {
		
		public String code;
		public String error_message;
		public HelpInfo[] helps;
		public AnswerInfo[] answers;
		
		@Override
		public boolean isSuccess() {
			return code != null && code.equalsIgnoreCase("success");
		}

		@Override
		public String getErrorMsg() {
			return error_message;
		}
	}
