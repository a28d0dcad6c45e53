package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Thrown when no key verifies a JWS signature: no key was found, or the signature is bad.
 */
public class JWSignatureValidationException extends JWValidationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 */
	public JWSignatureValidationException(final String message) {
		super(message);
	}

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public JWSignatureValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
