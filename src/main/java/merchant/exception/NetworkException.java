/*
 * Separate checked exception with the same four pass-through constructors, so callers can catch it
 * apart from other failures.
 */
package merchant.exception;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 5739965394421526311L;

	public NetworkException() {
		super();
	}

	public NetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NetworkException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkException(Throwable throwable) {
		super(throwable);
	}

}
