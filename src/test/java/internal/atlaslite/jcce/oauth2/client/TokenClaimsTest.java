/*
 * These tests check how OpenIdConnectClient turns access and ID tokens signed by the mock provider
 * into attribute maps, and which tokens it refuses. Tokens come from the two token helpers. A
 * canned userinfo or JWKS reply is queued with enqueueJson just before the client call that
 * fetches it, and afterwards takeRequest checks the bearer header the client sent. The cases cover
 * merging claims from token and userinfo, opaque tokens, nonce and at_hash checks, JWKS reload,
 * signature and algorithm rejection, RFC 9068 rules, and clock skew set by a setter or a system
 * property.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.oauth2.oic.BadNonceException;
import internal.atlaslite.jcce.oauth2.oic.BadTokenHashException;
import internal.atlaslite.jcce.oauth2.oic.MissingNonceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;

import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class TokenClaimsTest extends ProviderTestBase {
	/**
	 * Issues a token from the default issuer for subject user1 and audience client1; type becomes
	 * the typ header, and a negative expiry such as -5 gives a token that has already expired.
	 */
	private String token(final String type, final Map<String, ?> claims, final long expiry) {
		return m_server.issueToken("default", CLIENT_ID,
				new DefaultOAuth2TokenCallback("default", "user1", type, List.of(CLIENT_ID), claims, expiry)).serialize();
	}

	private String token(final Map<String, ?> claims) {
		return token("JWT", claims, 60);
	}

	private void enqueueJson(final String json) {
		enqueueResponse(new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
	}

	/**
	 * Builds at_hash for an RS256 token: the left 16 of the 32 SHA-256 bytes of the ASCII token,
	 * base64url without padding.
	 */
	private static String atHash(final String accessToken) throws Exception {
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 16));
	}

	@Test
	void getAttrsReadsExcludedClaimsFromUserInfo() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// The token holds name but lists email as excluded, so email must come from userinfo.
		final String at = token(Map.of("name", "Ann", "excluded", List.of("email")));
		// Only name is asked for and the token has it, so no userinfo reply is queued.
		assertEquals(Map.of("name", List.of("Ann")), client.getAttrs(at, List.of("name")));
		enqueueJson("{\"email\":\"ann@example.com\",\"name\":\"Other\"}");
		// email comes from the userinfo reply, while name keeps the token's Ann rather than the
		// reply's Other.
		assertEquals(Map.of("name", List.of("Ann"), "email", List.of("ann@example.com")), client.getAttrs(at, List.of("name", "email")));
		assertEquals("Bearer " + at, takeRequest("/userinfo").getHeader("Authorization"));
	}

	@Test
	void opaqueTokensAreReadFromTheEndpointAlone() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// Metadata is loaded first, so the queued reply answers the userinfo call and not the
		// discovery fetch.
		client.getProviderMd();
		enqueueJson("{\"name\":\"Bob\"}");
		assertEquals(Map.of("name", List.of("Bob")), client.getAttrs("opaque-1", List.of("name")));
		assertEquals("Bearer opaque-1", takeRequest("/userinfo").getHeader("Authorization"));
		// With the opaque flag even a readable JWT goes to userinfo, so Bob wins over the token's
		// Ann.
		client.setTreatAccessTokenAsOpaque(true);
		enqueueJson("{\"name\":\"Bob\"}");
		assertEquals(Map.of("name", List.of("Bob")), client.getAttrs(token(Map.of("name", "Ann")), List.of("name")));
		// The plain OAuth2 client has no userinfo route and refuses an opaque token.
		assertThrows(UnsupportedOperationException.class,
				() -> new OAuth2Client(m_issuer, CLIENT_ID, SECRETS).getAttrs("opaque-1", List.of("name")));
	}

	@Test
	void readAttrsReturnsUserInfoClaims() throws Exception {
		final Map<String, String> address = Map.of("locality", "London", "country", "GB");
		final String at = token(Map.of("email", "ann@example.com", "address", address, "places", List.of(address)));
		// Null names asks for every claim; no reply is queued, so the provider's own userinfo
		// answers, and nested objects come back as JSON strings.
		final Map<? extends String, ? extends Collection<? extends String>> claims = newOidcClient().readAttrs(at, null);
		assertEquals(List.of("user1"), claims.get("sub"));
		assertEquals(List.of("ann@example.com"), claims.get("email"));
		for (final String name : List.of("address", "places"))
			assertEquals(address, JSONObjectUtils.parse(claims.get(name).iterator().next()));
		assertEquals("Bearer " + at, takeRequest("/userinfo").getHeader("Authorization"));
	}

	@Test
	void getClaimsChecksIdTokenAndFillsFromAccessTokenOrUserInfo() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final String at = token(Map.of("email", "ann@example.com"));
		// The ID token carries nonce n1, which the call expects, and binds the access token
		// through at_hash.
		final String idToken = token(Map.of("nonce", "n1", "at_hash", atHash(at)));
		final Map<String, List<String>> expected = Map.of("sub", List.of("user1"), "email", List.of("ann@example.com"));
		assertEquals(expected, client.getClaims(idToken, at, List.of("sub", "email"), "n1"));
		// An access token for user2 with audience api, paired with a user1 ID token through a
		// matching at_hash.
		final String otherAt = m_server.issueToken("default", CLIENT_ID,
				new DefaultOAuth2TokenCallback("default", "user2", "JWT", List.of("api"), Map.of(), 60)).serialize();
		final Map<? extends String, ? extends Collection<? extends String>> all = client.getClaims(token(Map.of("nonce", "n1", "at_hash", atHash(otherAt))), otherAt, null, "n1");
		// sub and aud come from the ID token, not from otherAt.
		assertEquals(List.of("user1"), all.get("sub"));
		assertEquals(List.of(CLIENT_ID), all.get("aud"));
		client.setTreatAccessTokenAsOpaque(true);
		// In opaque mode email is fetched from userinfo for the first access token.
		assertEquals(expected.get("email"), client.getClaims(idToken, at, List.of("sub", "email"), "n1").get("email"));
		assertEquals("Bearer " + at, takeRequest("/userinfo").getHeader("Authorization"));
		final String otherIdToken = token(Map.of("nonce", "n1", "at_hash", atHash(otherAt)));
		// The pairing with otherAt that passed before now fails validation in opaque mode.
		assertThrows(JWValidationException.class, () -> client.getClaims(otherIdToken, otherAt, List.of("sub", "email"), "n1"));
	}

	@Test
	void idTokenWithMissingOrWrongNonceOrWrongAtHashIsRejected() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final String at = token(Map.of());
		assertThrows(MissingNonceException.class, () -> client.getClaims(token(Map.of()), List.of("sub"), "n1"));
		assertThrows(BadNonceException.class, () -> client.getClaims(token(Map.of("nonce", "n2")), List.of("sub"), "n1"));
		// The hash of a different token string cannot match at.
		assertThrows(BadTokenHashException.class, () -> client.getClaims(token(Map.of("at_hash", atHash(at + "x"))), at, List.of("sub")));
	}

	@Test
	void jwksIsReloadedOnceForAnUnknownKeyWhenAutoUpdating() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final String at = token(Map.of());
		client.getProviderMd();
		// The queued JWKS has a single key, kid old, which cannot verify the provider's tokens.
		enqueueJson(new JWKSet(new RSAKeyGenerator(2048).keyID("old").generate().toPublicJWK()).toString());
		// Without auto-update the stale set is kept and verification fails.
		assertThrows(JWSignatureValidationException.class, () -> client.getAttrs(at, List.of("sub")));
		client.setAutoUpdateJwks(true);
		// Auto-update fetches the JWKS again, this time from the provider, and the token verifies.
		assertEquals(Map.of("sub", List.of("user1")), client.getAttrs(at, List.of("sub")));
	}

	@Test
	void badSignatureAndNoneAlgorithmAreRejected() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		final String[] good = token(Map.of()).split("\\.");
		final String[] other = token(Map.of("name", "Eve")).split("\\.");
		// The header and signature of one token with the payload of another break the signature.
		assertThrows(JWSignatureValidationException.class, () -> client.getAttrs(good[0] + "." + other[1] + "." + good[2], null));
		for (final String alg : List.of("none", "RS1")) {
			final String header = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"alg\":\"" + alg + "\"}").getBytes(StandardCharsets.UTF_8));
			// Comparing classes demands exactly JWValidationException, not any subclass of it.
			assertEquals(JWValidationException.class, assertThrows(JWValidationException.class,
					() -> client.getClaims(header + "." + good[1] + "." + good[2], List.of("sub"))).getClass());
		}
	}

	@Test
	void rfc9068AccessTokensAreRequired() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		client.setRequireRFC9068AccessTokens(true);
		final Map<String, String> claims = Map.of("client_id", CLIENT_ID);
		// typ at+jwt with a client_id claim passes the RFC 9068 check.
		assertEquals(Map.of("client_id", List.of(CLIENT_ID)), client.getAttrs(token("at+jwt", claims, 60), List.of("client_id")));
		// A plain JWT typ is refused once RFC 9068 tokens are required.
		assertThrows(JWValidationException.class, () -> client.getAttrs(token("JWT", claims, 60), null));
	}

	@Test
	void rfc9068AccessTokenMissingARequiredClaimIsRejected() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		client.setRequireRFC9068AccessTokens(true);
		assertThrows(JWValidationException.class, () -> client.getAttrs(token("at+jwt", Map.of(), 60), null));
	}

	@Test
	void tokenExpiredWithinTheSkewIsAccepted() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// This skew absorbs the token's small negative lifetime.
		client.setMaxClockSkew(30_000);
		assertEquals(Map.of("sub", List.of("user1")), client.getAttrs(token("JWT", Map.of(), -5), List.of("sub")));
		client.setRequireRFC9068AccessTokens(true);
		assertEquals(Map.of("sub", List.of("user1")), client.getAttrs(token("at+jwt", Map.of("client_id", CLIENT_ID), -5), List.of("sub")));
	}

	@Test
	void tokenExpiredBeyondTheSkewIsRejected() throws Exception {
		final String expired = token("JWT", Map.of(), -5);
		assertThrows(JWValidationException.class, () -> newOidcClient().getAttrs(expired, null));
		// The property sets the default skew for clients created afterwards; finally clears it so
		// later tests get the default again.
		System.setProperty(OAuth2ClientBase.PROP_MAX_CLOCK_SKEW, "30000");
		try {
			final OpenIdConnectClient client = newOidcClient();
			assertEquals(Map.of("sub", List.of("user1")), client.getAttrs(expired, List.of("sub")));
			// A setter value overrides the default taken from the property.
			client.setMaxClockSkew(1000);
			assertThrows(JWValidationException.class, () -> client.getAttrs(expired, null));
		} finally {
			System.clearProperty(OAuth2ClientBase.PROP_MAX_CLOCK_SKEW);
		}
	}
}
