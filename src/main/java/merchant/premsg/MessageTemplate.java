/*
 * Pairs a message template's type with its description.
 */
package merchant.premsg;

import java.io.Serializable;

public class MessageTemplate implements Serializable {
	public String mTemplateType;
	public String mTemplateDesc;
}
