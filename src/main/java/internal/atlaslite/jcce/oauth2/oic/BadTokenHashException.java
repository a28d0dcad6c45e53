package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Thrown when a token hash claim of an ID token ({@code at_hash}, {@code c_hash}) does not
 * match the token.
 */
public class BadTokenHashException extends JWValidationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param claim the claim name
	 * @param computed the hash computed from the token
	 * @param actual the hash in the claim
	 */
	public BadTokenHashException(final String claim, final String computed, final String actual) {
		this(claim, computed, actual, null);
	}

	/**
	 * Creates the exception.
	 *
	 * @param claim the claim name
	 * @param computed the hash computed from the token
	 * @param actual the hash in the claim
	 * @param cause the cause
	 */
	public BadTokenHashException(final String claim, final String computed, final String actual, final Throwable cause) {
		super("ID token " + claim + " " + actual + " does not match the computed " + computed, cause);
	}
}
