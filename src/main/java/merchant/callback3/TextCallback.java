/*
 * Callback interface that receives a single text value through onText.
 */
package merchant.callback3;

public interface TextCallback {
	public void onText(String text);
}
