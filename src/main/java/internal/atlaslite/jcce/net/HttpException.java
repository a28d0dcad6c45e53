package internal.atlaslite.jcce.net;

/**
 * Thrown when an HTTP request ends with a non-success status.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int m_statusCode;

	/**
	 * Creates the exception.
	 *
	 * @param statusCode the HTTP status code
	 * @param message the message
	 */
	public HttpException(final int statusCode, final String message) {
		super(message);
		m_statusCode = statusCode;
	}

	/**
	 * Gets the HTTP status code.
	 *
	 * @return the status code
	 */
	public int getStatusCode() {
		return m_statusCode;
	}
}
