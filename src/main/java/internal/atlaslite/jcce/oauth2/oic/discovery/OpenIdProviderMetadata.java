package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;

/**
 * OpenID Provider metadata (OpenID Connect Discovery 1.0).
 */
public class OpenIdProviderMetadata extends OAuth2ProviderMetadataBase<OpenIdProviderMetadata> {
	/**
	 * Gets the URL of the UserInfo endpoint ({@code userinfo_endpoint}).
	 *
	 * @return the URL; {@code null} if absent
	 */
	public String getUserInfoEndpoint() {
		return getStringMember("userinfo_endpoint");
	}
}
