package internal.atlaslite.jcce.jw;

/**
 * Thrown when a JOSE object or JSON Web Token fails validation.
 */
public class JWValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 */
	public JWValidationException(final String message) {
		super(message);
	}

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public JWValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
