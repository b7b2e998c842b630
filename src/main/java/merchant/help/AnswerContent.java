/*
 * Carries the body of an answer: text, image list, audio clips and an attached address, each
 * filled from its mapped JSON key, and always reports success.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class AnswerContent implements Serializable, Cloneable,ApiResponse {
	@FieldMapping(name = "content_text")
	public String contentText;
	public String[] images;
	@FieldMapping(name = "content_audio")
	public AudioContent[] contentAudios;
	@FieldMapping(name = "answer_addr")
	public AddressInfo helpAddress;

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
