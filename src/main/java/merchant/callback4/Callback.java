/*
 * Single no-argument hook that a caller invokes to signal an action.
 */
package merchant.callback4;

public interface Callback {
	void onAction();
}
