/*
 * Contract for a choosable entry that exposes a key, detail, state, layout and display text, plus
 * a highlight setter.
 */
package merchant.cashier;

public interface SelectableItem {
	String getKey();
	void setHighlight(String highlight);
	String getDetail();
	int getState();
	int getLayout();
	String getDisplayText();
}
