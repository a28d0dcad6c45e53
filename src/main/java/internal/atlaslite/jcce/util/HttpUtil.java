package internal.atlaslite.jcce.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * HTTP helpers.
 */
public final class HttpUtil {
	/**
	 * HTTP request methods.
	 */
	public static enum HttpMethod {
		GET,
		POST
	}

	/**
	 * The value of an HTTP {@code Authorization} header.
	 */
	public static final class Authorization {
		private final String m_scheme;
		private final String m_value;

		private Authorization(final String scheme, final String value) {
			m_scheme = scheme;
			m_value = value;
		}

		/**
		 * Gets the authentication scheme.
		 *
		 * @return the scheme
		 */
		public String getScheme() {
			return m_scheme;
		}

		/**
		 * Gets the header value.
		 *
		 * @return the scheme and its credentials
		 */
		public String getHeaderValue() {
			return m_scheme + " " + m_value;
		}
	}

	private HttpUtil() {
	}

	/**
	 * Makes an authorization of the scheme.
	 *
	 * @param scheme the scheme, e.g. {@code Bearer}
	 * @param value the credentials
	 * @return the authorization
	 */
	public static Authorization newAuthorization(final String scheme, final String value) {
		return new Authorization(scheme, value);
	}

	/**
	 * Makes an HTTP Basic authorization: base64 of {@code user:password}.
	 *
	 * @param user the user
	 * @param password the password
	 * @return the authorization
	 */
	public static Authorization newBasicAuthorization(final String user, final char[] password) {
		final CharBuffer chars = CharBuffer.allocate((user != null ? user.length() : 0) + 1 + password.length);
		if (user != null)
			chars.put(user);
		chars.put(':').put(password).flip();
		final ByteBuffer bytes = StandardCharsets.UTF_8.encode(chars);
		final byte[] raw = new byte[bytes.remaining()];
		bytes.get(raw);
		Arrays.fill(chars.array(), '\0');
		final String value = Base64.getEncoder().encodeToString(raw);
		Arrays.fill(raw, (byte) 0);
		return new Authorization("Basic", value);
	}
}
