package internal.atlaslite.jcce.oauth2.discovery;

/**
 * OAuth 2.0 authorization server metadata (RFC 8414).
 */
public class OAuth2ProviderMetadata extends OAuth2ProviderMetadataBase<OAuth2ProviderMetadata> {
}
