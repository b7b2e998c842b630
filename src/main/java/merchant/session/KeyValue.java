/*
 * Public key-value pair with a checked flag that starts as false.
 */
package merchant.session;

public class KeyValue {
	public String key;
	public String value;
	public boolean checked = false;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
