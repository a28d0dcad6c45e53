package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;

/**
 * Parent type of the clients that read JWT tokens issued by their provider.
 *
 * @param <M> the type of provider metadata that the client works with
 */
public abstract class OAuth2ClientJwtBase<M extends OAuth2ProviderMetadataBase<M>> extends OAuth2ClientBase<M> {
	/**
	 * Creates a client for the issuer.
	 *
	 * @param issuerUri the issuer URI string
	 * @param clientId the default client identifier; {@code null} for none
	 * @param credentials the client secrets; {@code null} for a public client
	 * @param logger the logger to use; {@code null} for none
	 */
	protected OAuth2ClientJwtBase(final String issuerUri, final String clientId, final HasClientSecrets credentials, final CommonLogger logger) {
		super(issuerUri, clientId, credentials, logger);
	}
}
