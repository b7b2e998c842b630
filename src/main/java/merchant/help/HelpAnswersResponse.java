/*
 * Carries a list of answers. A null code, or any value other than success ignoring case, marks the
 * reply as failed.
 */
package merchant.help;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class HelpAnswersResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;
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
