/*
 * Checked application exception whose four constructors pass message and cause straight to
 * Exception; it adds no state.
 */
package merchant.api.error;

public class AppCheckedException extends Exception {
	private static final long serialVersionUID = -3451891568732139439L;

	public AppCheckedException() {
		super();
	}

	public AppCheckedException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppCheckedException(String message) {
		super(message);
	}

	public AppCheckedException(Throwable cause) {
		super(cause);
	}
}
