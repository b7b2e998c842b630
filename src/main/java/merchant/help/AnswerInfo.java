/*
 * Describes one answer to a help request as the server returns it: who answered, which help and
 * entity it belongs to, category, thank and accept flags, distance, last update time and the
 * nested AnswerContent. Each annotated field is filled through its FieldMapping key, and the
 * object always reports success.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class AnswerInfo implements Serializable, Cloneable,ApiResponse {

	@FieldMapping(name = "answer_id")
	public int answerID;
	@FieldMapping(name = "answer_account_id")
	public int answerAccountID;
	/**
	 * Kept as a String, although answerAccountID in this class is an int.
	 */
	@FieldMapping(name = "help_account_id")
	public String helpAccountID;
	@FieldMapping(name = "entity_id")
	public int entityID;
	@FieldMapping(name = "help_id")
	public int helpID;
	
	@FieldMapping(name = "answer_user_name")
	public String answerUserName;
	@FieldMapping(name = "answer_user_avatar")
	public String answerUserAvatar;
	@FieldMapping(name = "entity_name")
	public String entityName;
	@FieldMapping(name = "help_category_code")
	public String hepCategoryCode;
	@FieldMapping(name = "help_category_name")
	public String helpCategoryName;
	@FieldMapping(name = "answer_thank_flag")
	public int answerThankFlag;
	@FieldMapping(name = "answer_is_accept")
	public int answerIsAccept;
	@FieldMapping(name = "answer_distance")
	public String answerDistance;
	/**
	 * A numeric timestamp here, whereas AnswerUpdateResponse stores the same key as a String.
	 */
	@FieldMapping(name = "answer_last_update_time")
	public long answerLastUpdateTime;

	@FieldMapping(name = "answer_content")
	public AnswerContent answerContent;


	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
