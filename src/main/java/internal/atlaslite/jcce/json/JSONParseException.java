package internal.atlaslite.jcce.json;

/**
 * Thrown when JSON content cannot be parsed.
 */
public class JSONParseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 * @param cause the cause; {@code null} if none
	 */
	public JSONParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
