/*
 * Two-outcome listener: implementers react to success or to failure.
 */
package merchant.callback2;

public interface Callback {
	void onSuccess();
	void onFailure();
}
