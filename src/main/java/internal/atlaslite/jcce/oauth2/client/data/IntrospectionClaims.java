package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.jwt.JWTClaims;

/**
 * A token introspection response (RFC 7662) as claims.
 */
public class IntrospectionClaims extends JWTClaims {
	/**
	 * Indicates if the token is active ({@code active} is {@code true}).
	 *
	 * @return {@code true} if active
	 */
	public boolean isActive() {
		return "true".equals(getStringValue("active"));
	}
}
