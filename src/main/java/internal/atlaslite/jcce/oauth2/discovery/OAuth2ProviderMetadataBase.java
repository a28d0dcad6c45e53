package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.json.JSONObjectHandler;

import java.util.Collections;
import java.util.Map;

/**
 * An authorization server's metadata document, as parsed from its well-known location.
 *
 * @param <M> the concrete metadata type
 */
public abstract class OAuth2ProviderMetadataBase<M extends OAuth2ProviderMetadataBase<M>> implements JSONObjectHandler {
	private Map<String, Object> m_members = Collections.emptyMap();

	@Override
	public void handleObject(final Map<String, Object> object) {
		m_members = object;
	}

	/**
	 * Gets a string member of the document.
	 *
	 * @param name the member name
	 * @return the value; {@code null} if absent or not a string
	 */
	protected String getStringMember(final String name) {
		final Object value = m_members.get(name);
		return (value instanceof String) ? (String) value : null;
	}

	/**
	 * Gets the issuer identifier the document names ({@code issuer}).
	 *
	 * @return the issuer; {@code null} if absent
	 */
	public String getIssuer() {
		return getStringMember("issuer");
	}

	/**
	 * Gets the URL of the provider's JSON Web Key Set ({@code jwks_uri}).
	 *
	 * @return the URL; {@code null} if absent
	 */
	public String getJwksUri() {
		return getStringMember("jwks_uri");
	}

	/**
	 * Gets the URL of the token endpoint ({@code token_endpoint}).
	 *
	 * @return the URL; {@code null} if absent
	 */
	public String getTokenEndpoint() {
		return getStringMember("token_endpoint");
	}

	/**
	 * Gets the URL of the revocation endpoint ({@code revocation_endpoint}, RFC 7009).
	 *
	 * @return the URL; {@code null} if absent
	 */
	public String getRevocationEndpoint() {
		return getStringMember("revocation_endpoint");
	}

	/**
	 * Gets the URL of the introspection endpoint ({@code introspection_endpoint}, RFC 7662).
	 *
	 * @return the URL; {@code null} if absent
	 */
	public String getIntrospectionEndpoint() {
		return getStringMember("introspection_endpoint");
	}
}
