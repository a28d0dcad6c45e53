package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Thrown when a JWE cannot be decrypted: no key was found, or decryption failed.
 */
public class JWEKeyManagementException extends JWValidationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 */
	public JWEKeyManagementException(final String message) {
		super(message);
	}

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public JWEKeyManagementException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
