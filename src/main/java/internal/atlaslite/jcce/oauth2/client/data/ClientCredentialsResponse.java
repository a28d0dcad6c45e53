package internal.atlaslite.jcce.oauth2.client.data;

/**
 * The token response to a client credentials grant.
 */
public class ClientCredentialsResponse extends TokenResponseBase {
	/**
	 * Creates an empty response to fill.
	 */
	public ClientCredentialsResponse() {
	}
}
