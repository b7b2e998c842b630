/*
 * Carries the body of a help request, mirroring AnswerContent with text, images, audio clips and
 * an address. The one difference is that the address comes from the help_addr key.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

/**
 * The type Help content.
 */
public class HelpContent implements Serializable, Cloneable, ApiResponse {
    @FieldMapping(name = "content_text")
    public String contentText;
    public String[] images;
    @FieldMapping(name = "content_audio")
    public AudioContent[] contentAudios;
    @FieldMapping(name = "help_addr")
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
