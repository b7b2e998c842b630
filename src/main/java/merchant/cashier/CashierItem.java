/*
 * Holds one list entry: a key, a label, a detail, an integer state and a layout. The display text
 * switches from the plain label to a red HTML highlight once the state is nonzero.
 */
package merchant.cashier;

public final class CashierItem implements SelectableItem {
	private String highlight;
	private int layout = 2;
	private int state = 0;
	private String key = null;
	private String label = null;
	private String detail = null;

	public CashierItem() {
		key = null;
		label = null;
		detail = null;
	}

	public CashierItem(int state, String key, String label, String detail, int layout) {
		this.state = state;
		this.layout = layout;
		this.key = key;
		this.label = label;
		this.detail = detail;
	}

	private CashierItem(String key, String label, String detail) {
		// Fills in the same defaults as the field initializers, state 0 and layout 2.
		this(0, key, label, detail, 2);
	}

	// The byte parameter only tells this constructor apart from the private one.
	public CashierItem(String key, String label, String detail, byte unused) {
		this(key, label, detail);
	}

	@Override
	public final String getKey() {
		return key;
	}

	@Override
	public final void setHighlight(String highlight) {
		this.highlight = highlight;
	}

	@Override
	public final String getDetail() {
		return detail;
	}

	@Override
	public final int getState() {
		return state;
	}

	@Override
	public final int getLayout() {
		return layout;
	}

	@Override
	public final String getDisplayText() {
		// State 0 shows the label. Any other state wraps the highlight in a red font tag. If
		// setHighlight was never called, String.format prints null inside the tag.
		return (state == 0)
				? label
				: String.format("<font color=\"#FF0000\">%s</font>", highlight);
	}

	@Override
	public final String toString() {
		return key + "," + label + "," + detail;
	}
}
