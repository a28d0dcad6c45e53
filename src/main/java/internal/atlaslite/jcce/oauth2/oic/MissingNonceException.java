package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Thrown when an ID token lacks the {@code nonce} claim that the client expects.
 */
public class MissingNonceException extends JWValidationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 */
	public MissingNonceException() {
		super("ID token has no nonce claim");
	}
}
