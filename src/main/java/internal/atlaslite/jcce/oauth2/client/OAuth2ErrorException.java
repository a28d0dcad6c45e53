package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.Map;

/**
 * An OAuth 2.0 error response of the provider (RFC 6749 section 5.2).
 */
public class OAuth2ErrorException extends HttpException {
	private static final long serialVersionUID = 1L;

	private static final JsonRequest.ErrorFactory<OAuth2ErrorException> FACTORY = (statusCode, message, content) -> {
		try {
			final Map<String, Object> body = JSONObjectUtils.parse(content);
			final String error = JSONObjectUtils.getString(body, "error");
			return (error != null) ? new OAuth2ErrorException(statusCode, error,
					JSONObjectUtils.getString(body, "error_description"), JSONObjectUtils.getString(body, "error_uri")) : null;
		} catch (final ParseException | RuntimeException x) {
			return null;
		}
	};

	private final String m_error;
	private final String m_errorDescription;
	private final String m_errorUri;

	/**
	 * Creates the exception.
	 *
	 * @param statusCode the HTTP status code
	 * @param error the {@code error} code
	 * @param errorDescription the {@code error_description}; {@code null} if none
	 * @param errorUri the {@code error_uri}; {@code null} if none
	 */
	public OAuth2ErrorException(final int statusCode, final String error, final String errorDescription, final String errorUri) {
		super(statusCode, (errorDescription != null) ? error + ": " + errorDescription : error);
		m_error = error;
		m_errorDescription = errorDescription;
		m_errorUri = errorUri;
	}

	/**
	 * Gets the factory that makes the exception from a JSON error body.
	 *
	 * @return the factory; it gives {@code null} for a body without {@code error}
	 */
	public static JsonRequest.ErrorFactory<OAuth2ErrorException> getFactory() {
		return FACTORY;
	}

	/**
	 * Gets the {@code error} code.
	 *
	 * @return the error code
	 */
	public String getError() {
		return m_error;
	}

	/**
	 * Gets the {@code error_description}.
	 *
	 * @return the description; {@code null} if none
	 */
	public String getErrorDescription() {
		return m_errorDescription;
	}

	/**
	 * Gets the {@code error_uri}.
	 *
	 * @return the URI; {@code null} if none
	 */
	public String getErrorUri() {
		return m_errorUri;
	}
}
