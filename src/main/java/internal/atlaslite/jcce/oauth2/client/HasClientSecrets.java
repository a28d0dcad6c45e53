package internal.atlaslite.jcce.oauth2.client;

/**
 * The caller's store of client secrets.
 */
public interface HasClientSecrets {
	/**
	 * Gets the secret of a client.
	 *
	 * @param clientId the client identifier
	 * @return the secret; {@code null} if none. The client wipes the array when done with it.
	 */
	char[] getClientSecret(String clientId);
}
