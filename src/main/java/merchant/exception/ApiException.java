/*
 * Checked exception that adds no state of its own; its four constructors pass the message and
 * cause straight to Exception.
 */
package merchant.exception;

public class ApiException extends Exception {

	private static final long serialVersionUID = 2636291435389998013L;

	public ApiException() {
		super();
	}

	public ApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ApiException(String detailMessage) {
		super(detailMessage);
	}

	public ApiException(Throwable throwable) {
		super(throwable);
	}

}
