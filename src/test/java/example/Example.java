package example;

import internal.atlaslite.jcce.oauth2.client.HasClientSecrets;
import internal.atlaslite.jcce.oauth2.client.OpenIdConnectClient;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaims;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import no.nav.security.mock.oauth2.MockOAuth2Server;

/**
 * Runs the library against mock-oauth2-server on a free loopback port: a password grant, the
 * ID token's claims, introspection, an authorization code grant, a refresh and a revocation.
 */
public class Example {
	public static void main(final String[] args) throws Exception {
		final MockOAuth2Server provider = new MockOAuth2Server();
		provider.start(InetAddress.getLoopbackAddress(), 0);
		try {
			final HasClientSecrets secrets = clientId -> "example-secret".toCharArray();
			final OpenIdConnectClient client = new OpenIdConnectClient(provider.issuerUrl("default").toString(), "example-client", secrets);

			final ResourceOwnerCredentialsResponse grant = client.resourceOwnerCredentialsGrant("alice", "alice-password");
			System.out.println("Password grant: token type " + grant.getTokenType() + ", expires in " + grant.getExpiresIn() + " s");
			System.out.println("Claims: " + client.getClaims(grant.getIdToken(), grant.getAccessToken(), null));

			final IntrospectionClaims introspection = client.introspectToken(grant.getAccessToken());
			System.out.println("Introspection: active " + introspection.isActive() + ", sub " + introspection.getStringValue("sub"));

			// The provider gives refresh tokens with the authorization code grant: get a code from its
			// authorize endpoint (it has no login page) and exchange it.
			final String redirectUri = "http://localhost/callback";
			final HttpURLConnection authorize = (HttpURLConnection) new URL(provider.authorizationEndpointUrl("default")
					+ "?client_id=example-client&response_type=code&scope=openid&state=1&redirect_uri=" + redirectUri).openConnection();
			authorize.setInstanceFollowRedirects(false);
			final String code = authorize.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
			final AccessTokenResponse codeGrant = client.requestAccessToken(code, redirectUri);
			System.out.println("Authorization code grant: refresh token " + (codeGrant.getRefreshToken() != null ? "received" : "missing"));

			final AccessTokenResponse refreshed = client.refreshAccessToken(codeGrant.getRefreshToken());
			System.out.println("Refreshed access token: " + refreshed.getAccessToken());

			client.revokeToken(refreshed.getRefreshToken(), "refresh_token");
			System.out.println("Refresh token revoked");
		} finally {
			provider.shutdown();
		}
	}
}
