package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Thrown when the {@code nonce} claim of an ID token is not the one the client sent.
 */
public class BadNonceException extends JWValidationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param expected the nonce the client sent
	 * @param actual the nonce in the ID token
	 */
	public BadNonceException(final String expected, final String actual) {
		super("ID token nonce " + actual + " is not the expected " + expected);
	}
}
