/*
 * Parses the server's reply to an answer update, which carries the answer id and its new update
 * time as strings.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class AnswerUpdateResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;

	@FieldMapping(name = "answer_id")
	public String answerID;
	@FieldMapping(name = "answer_last_update_time")
	public String lastUpdateTime;
	
	@Override
	public boolean isSuccess() {
		// The match ignores case, so SUCCESS also passes, and a missing code counts as failure.
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
