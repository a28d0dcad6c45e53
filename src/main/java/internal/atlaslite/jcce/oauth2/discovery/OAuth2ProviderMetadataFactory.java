package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.logging.CommonLogger;

/**
 * Makes {@link OAuth2ProviderMetadata} from {@code /.well-known/oauth-authorization-server} (RFC 8414).
 */
public class OAuth2ProviderMetadataFactory extends OAuth2ProviderMetadataFactoryBase<OAuth2ProviderMetadata, OAuth2ProviderMetadataFactory> {
	private OAuth2ProviderMetadataFactory(final CommonLogger logger) {
		super(logger);
	}

	/**
	 * Creates a factory.
	 *
	 * @param logger the logger of the requests; {@code null} for none
	 * @return the new factory
	 */
	public static OAuth2ProviderMetadataFactory getNewInstance(final CommonLogger logger) {
		return new OAuth2ProviderMetadataFactory(logger);
	}

	@Override
	protected String getWellKnownSuffix() {
		return "oauth-authorization-server";
	}

	@Override
	protected OAuth2ProviderMetadata newMetadata() {
		return new OAuth2ProviderMetadata();
	}
}
