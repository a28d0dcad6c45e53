package internal.atlaslite.jcce.oauth2.client.data;

/**
 * The token response to a resource owner password credentials grant.
 */
public class ResourceOwnerCredentialsResponse extends TokenResponseBase {
	/**
	 * Creates an empty response to fill.
	 */
	public ResourceOwnerCredentialsResponse() {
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
