package internal.atlaslite.jcce.oauth2.client.data;

/**
 * The token response to an authorization code or refresh token grant.
 */
public class AccessTokenResponse extends TokenResponseBase {
	/**
	 * Creates an empty response to fill.
	 */
	public AccessTokenResponse() {
	}

	/**
	 * Gets the OpenID Connect ID token ({@code id_token}).
	 *
	 * @return the token; {@code null} if absent
	 */
	public String getIdToken() {
		return getString("id_token");
	}
}
