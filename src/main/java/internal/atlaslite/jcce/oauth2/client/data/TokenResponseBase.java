package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONObjectHandler;

import java.util.Collections;
import java.util.Map;

/**
 * A successful token endpoint response (RFC 6749 section 5.1).
 */
public abstract class TokenResponseBase implements JSONObjectHandler {
	private Map<String, Object> m_members = Collections.emptyMap();

	@Override
	public void handleObject(final Map<String, Object> object) {
		m_members = object;
	}

	/**
	 * Gets a member of the response as text.
	 *
	 * @param name the member name
	 * @return the text; {@code null} if absent
	 */
	protected String getString(final String name) {
		final Object value = m_members.get(name);
		return (value != null) ? String.valueOf(value) : null;
	}

	/**
	 * Gets the access token ({@code access_token}).
	 *
	 * @return the token; {@code null} if absent
	 */
	public String getAccessToken() {
		return getString("access_token");
	}

	/**
	 * Gets the token type ({@code token_type}), e.g. {@code Bearer}.
	 *
	 * @return the type; {@code null} if absent
	 */
	public String getTokenType() {
		return getString("token_type");
	}

	/**
	 * Gets the lifetime of the access token in seconds ({@code expires_in}), sent as a number or a string.
	 *
	 * @return the lifetime; {@code null} if absent or not a number
	 */
	public Long getExpiresIn() {
		final Object value = m_members.get("expires_in");
		if (value instanceof Number)
			return ((Number) value).longValue();
		try {
			return (value != null) ? Long.valueOf(value.toString().trim()) : null;
		} catch (final NumberFormatException x) {
			return null;
		}
	}

	/**
	 * Gets the refresh token ({@code refresh_token}).
	 *
	 * @return the token; {@code null} if absent
	 */
	public String getRefreshToken() {
		return getString("refresh_token");
	}

	/**
	 * Gets the granted scope ({@code scope}), space-separated.
	 *
	 * @return the scope; {@code null} if absent
	 */
	public String getScope() {
		return getString("scope");
	}
}
