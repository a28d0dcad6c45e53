package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadata;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactory;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;

/**
 * OAuth 2.0 client using plain OAuth 2.0 provider metadata.  It has no attribute reading endpoint; use {@link OpenIdConnectClient}
 * to read claims from a UserInfo endpoint.
 */
public class OAuth2Client extends OAuth2ClientJwtBase<OAuth2ProviderMetadata> {
    /**
     * Constructors without a client id or secrets pass null for them, and those without a logger
     * pass a null logger.
     */
    public OAuth2Client(String providerUrl) {
        this(providerUrl, null, null, null);
    }

    public OAuth2Client(String providerUrl, CommonLogger logger) {
        this(providerUrl, null, null, logger);
    }

    public OAuth2Client(String providerUrl, String clientId, HasClientSecrets clientSecrets) {
        this(providerUrl, clientId, clientSecrets, null);
    }

    public OAuth2Client(String providerUrl, String clientId, HasClientSecrets clientSecrets, CommonLogger logger) {
        super(providerUrl, clientId, clientSecrets, logger);
    }

    @Override
    protected OAuth2ProviderMetadataFactoryBase<OAuth2ProviderMetadata, ?> getProviderMdFactory() {
        return OAuth2ProviderMetadataFactory.getNewInstance(getLogger());
    }

    /**
     * OAuth 2.0 does not define an endpoint for retrieving attributes, so this always fails.
     *
     * @param accessToken       The access token to use.
     * @param attrNames         The names of attributes to read.
     * @param logBuilder        Builder for the log messages to issue.
     * @param logBuilderPadding The indent level to use when building log messages.
     * @return Never returns.
     * @throws UnsupportedOperationException Always.
     * @throws MalformedURLException
     * @throws ProviderMetadataValidationException
     * @throws IOException
     * @throws HttpException
     */
    @Override
    public Map<? extends String, ? extends Collection<? extends String>> readAttrs(String accessToken, Collection<? extends String> attrNames, LogMessageBuilder logBuilder, int logBuilderPadding) throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
        // Always throws, whatever the arguments. Claims cannot be read through this client;
        // callers that need them must use OpenIdConnectClient.
        throw new UnsupportedOperationException("Default OAuth 2.0 client does not support a read attributes endpoint");
    }
}
