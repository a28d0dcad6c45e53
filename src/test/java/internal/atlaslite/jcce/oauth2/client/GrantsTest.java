/*
 * Runs each grant against the mock provider and checks both the response and the recorded request:
 * authorization code with PKCE, refresh, password, client credentials, revocation and
 * introspection, plus how provider errors surface. codeGrant performs one PKCE code exchange as
 * setup and leaves its token request in the recorded queue, so a caller must take or skip it
 * before reading the next one.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.data.ClientCredentialsResponse;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaims;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class GrantsTest extends ProviderTestBase {
	private AccessTokenResponse codeGrant(final OAuth2ClientBase<?> client) throws Exception {
		final CodeVerifier verifier = new CodeVerifier();
		// The code from authorize is bound to the verifier's value, and the same value is sent
		// with the exchange.
		return client.requestAccessToken(authorize(verifier.getValue()), REDIRECT, new CodeVerifierParameter(verifier.getValue()));
	}

	@Test
	void authorizationCodeGrant() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final CodeVerifier verifier = new CodeVerifier();
		final AccessTokenResponse response = client.requestAccessToken(authorize(verifier.getValue()), REDIRECT, new CodeVerifierParameter(verifier.getValue()));
		assertNotNull(response.getAccessToken());
		assertNotNull(response.getRefreshToken());
		// The ID token's audience is exactly this client.
		assertEquals(List.of(CLIENT_ID), SignedJWT.parse(response.getIdToken()).getJWTClaimsSet().getAudience());
		final Map<String, String> form = form(takeRequest("/token"));
		assertEquals("authorization_code", form.get("grant_type"));
		assertEquals(REDIRECT, form.get("redirect_uri"));
		assertEquals(verifier.getValue(), form.get("code_verifier"));
		final String code = authorize(verifier.getValue());
		// A fresh code redeemed with a different verifier is answered with invalid_grant,
		// surfacing as OAuth2ErrorException.
		assertEquals("invalid_grant", assertThrows(OAuth2ErrorException.class,
				() -> client.requestAccessToken(code, REDIRECT, new CodeVerifierParameter(new CodeVerifier().getValue()))).getError());
	}

	@Test
	void refreshGrant() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final String refreshToken = codeGrant(client).getRefreshToken();
		assertNotNull(client.refreshAccessToken(refreshToken, List.of("openid", "profile")).getAccessToken());
		// Skips the code exchange made by codeGrant, so that the next request taken is the
		// refresh.
		takeRequest("/token");
		final RecordedRequest request = takeRequest("/token");
		assertEquals(BASIC, request.getHeader("Authorization"));
		// The requested scopes are joined with a single space.
		assertEquals(Map.of("grant_type", "refresh_token", "refresh_token", refreshToken, "scope", "openid profile"), form(request));
	}

	@Test
	void resourceOwnerCredentialsGrant() throws Exception {
		final String accessToken = newOidcClient().resourceOwnerCredentialsGrant("alice", "pw1").getAccessToken();
		assertEquals("alice", SignedJWT.parse(accessToken).getJWTClaimsSet().getSubject());
		assertEquals(Map.of("grant_type", "password", "username", "alice", "password", "pw1"), form(takeRequest("/token")));
	}

	@Test
	void clientCredentialsGrant() throws Exception {
		final ClientCredentialsResponse response = newOidcClient().clientCredentialsGrant();
		assertNotNull(response.getAccessToken());
		assertEquals("Bearer", response.getTokenType());
		final RecordedRequest request = takeRequest("/token");
		assertEquals(BASIC, request.getHeader("Authorization"));
		assertEquals("grant_type=client_credentials", request.getBody().readUtf8());
	}

	@Test
	void providerErrors() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// The provider's JSON error body becomes an OAuth2ErrorException carrying the status, the
		// error code and the description.
		final OAuth2ErrorException error = assertThrows(OAuth2ErrorException.class, () -> client.refreshAccessToken("unknown"));
		assertEquals(400, error.getStatusCode());
		assertEquals("invalid_grant", error.getError());
		assertTrue(error.getErrorDescription().contains("refresh_token"), error.getErrorDescription());
		enqueueResponse(new MockResponse().setResponseCode(503).setBody("<html>down</html>"));
		final HttpException other = assertThrows(HttpException.class, client::clientCredentialsGrant);
		assertFalse(other instanceof OAuth2ErrorException);
		// A 503 with an HTML body is a plain HttpException, not OAuth2ErrorException, but it still
		// carries the status.
		assertEquals(503, other.getStatusCode());
	}

	@Test
	void revokeToken() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final String refreshToken = codeGrant(client).getRefreshToken();
		client.revokeToken(refreshToken, "refresh_token");
		final RecordedRequest request = takeRequest("/revoke");
		assertEquals(BASIC, request.getHeader("Authorization"));
		// Revocation sends the token and its hint with Basic auth and no grant_type.
		assertEquals(Map.of("token", refreshToken, "token_type_hint", "refresh_token"), form(request));
		// Once revoked, the refresh token can no longer be used.
		assertThrows(OAuth2ErrorException.class, () -> client.refreshAccessToken(refreshToken));
	}

	@Test
	void introspectToken() throws Exception {
		// Issued directly by the mock provider, never through the client.
		final String token = m_server.issueToken("default", "alice", "api").serialize();
		final IntrospectionClaims claims = newOidcClient().introspectToken(token);
		assertTrue(claims.isActive());
		assertEquals("alice", claims.getStringValue("sub"));
		// The token is sent in the introspection form under the name "token".
		assertEquals(token, form(takeRequest("/introspect")).get("token"));
	}
}
