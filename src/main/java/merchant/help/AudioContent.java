/*
 * Describes one audio clip inside answer or help content: a file reference and a duration. It
 * always reports success.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class AudioContent implements Serializable, Cloneable,ApiResponse {

	@FieldMapping(name = "file")
	public String file;
	@FieldMapping(name = "duration")
	public int duration;

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
