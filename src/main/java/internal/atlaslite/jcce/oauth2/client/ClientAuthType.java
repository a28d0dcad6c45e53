package internal.atlaslite.jcce.oauth2.client;

/**
 * The ways in which a client authenticates itself with the provider's endpoints.
 */
public enum ClientAuthType {
	/** No client authentication. */
	NONE,
	/** HTTP Basic authentication with the client identifier and secret. */
	BASIC,
	/** The {@code client_id} and {@code client_secret} parameters in the request body. */
	PARAMETERS,
	/** A JWT signed with the client secret ({@code client_secret_jwt}); not supported. */
	JWT,
	/** A JWT signed with the client's private key ({@code private_key_jwt}); not supported. */
	PRIVATE_KEY,
	/** The strongest supported type. */
	STRONGEST
}
