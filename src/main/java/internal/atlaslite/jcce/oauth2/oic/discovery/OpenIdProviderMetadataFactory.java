package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;

/**
 * Makes {@link OpenIdProviderMetadata} from {@code /.well-known/openid-configuration}.
 */
public class OpenIdProviderMetadataFactory extends OAuth2ProviderMetadataFactoryBase<OpenIdProviderMetadata, OpenIdProviderMetadataFactory> {
	private OpenIdProviderMetadataFactory(final CommonLogger logger) {
		super(logger);
	}

	/**
	 * Creates a factory.
	 *
	 * @param logger the logger of the requests; {@code null} for none
	 * @return the new factory
	 */
	public static OpenIdProviderMetadataFactory getNewInstance(final CommonLogger logger) {
		return new OpenIdProviderMetadataFactory(logger);
	}

	@Override
	protected String getWellKnownSuffix() {
		return "openid-configuration";
	}

	@Override
	protected OpenIdProviderMetadata newMetadata() {
		return new OpenIdProviderMetadata();
	}
}
