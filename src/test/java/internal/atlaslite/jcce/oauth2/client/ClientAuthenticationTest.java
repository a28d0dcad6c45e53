/*
 * Checks how the clients authenticate to the token endpoint and which extra form parameters they
 * send. Each test makes a grant against the mock provider, then reads the recorded request back
 * and compares its Authorization header and form body. Secrets come from a HasClientSecrets lambda
 * keyed by client id. ClientAuthType and the Basic form-encoding switch are set on the client
 * before the grant they affect. Additional parameters are kept per GrantType, and a grant type's
 * own entries override those under ALL.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.json.JSONParseException;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class ClientAuthenticationTest extends ProviderTestBase {
	/**
	 * Copies the entries into a HashMap so that iterables from the client can be compared with
	 * Map.of literals, where order does not count; a later entry with the same key replaces an
	 * earlier one.
	 */
	private static Map<String, String> toMap(final Iterable<? extends Entry<? extends String, ? extends String>> entries) {
		final Map<String, String> map = new HashMap<>();
		entries.forEach(e -> map.put(e.getKey(), e.getValue()));
		return map;
	}

	@Test
	void parametersAuthentication() throws Exception {
		final OAuth2Client client = new OAuth2Client(m_issuer, CLIENT_ID, SECRETS);
		// With PARAMETERS the id and secret go into the form body, so no Authorization header is
		// expected.
		client.setClientAuthType(ClientAuthType.PARAMETERS);
		assertNotNull(client.clientCredentialsGrant().getAccessToken());
		final RecordedRequest request = takeRequest("/token");
		assertNull(request.getHeader("Authorization"));
		assertEquals(Map.of("grant_type", "client_credentials", "client_id", CLIENT_ID, "client_secret", SECRET), form(request));
	}

	@Test
	void basicAuthentication() throws Exception {
		final String id = "app 1";
		// The id holds a space and the secret holds '&' and ':', which only change when
		// form-encoded; the lambda returns null for any other id.
		final OAuth2Client client = new OAuth2Client(m_issuer, id, clientId -> id.equals(clientId) ? "s&e:c".toCharArray() : null);
		client.setClientAuthType(ClientAuthType.BASIC);
		// Two grants are made, the second after form encoding is switched on, and their requests
		// are taken back below in the same order.
		client.clientCredentialsGrant();
		client.setUseBasicFormEncoding(true);
		client.clientCredentialsGrant();
		final Base64.Encoder base64 = Base64.getEncoder();
		// Plain Basic joins id and secret with ':' as they stand, so the secret's own ':' is not
		// escaped.
		assertEquals("Basic " + base64.encodeToString("app 1:s&e:c".getBytes()), takeRequest("/token").getHeader("Authorization"));
		// Form encoding is applied before Base64: the space becomes '+', '&' becomes %26 and ':'
		// becomes %3A, so "app 1" turns into "app+1".
		assertEquals("Basic " + base64.encodeToString("app+1:s%26e%3Ac".getBytes()), takeRequest("/token").getHeader("Authorization"));
	}

	@Test
	void publicClient() throws Exception {
		// Built from the issuer alone, so the client id is passed per grant and no secret is
		// known.
		final OAuth2Client client = new OAuth2Client(m_issuer);
		assertNotNull(client.resourceOwnerCredentialsGrant("alice", "pw1", "pub").getAccessToken());
		// The default auth type sends Basic with the id and an empty secret, which encodes as
		// "pub:".
		assertEquals("Basic " + Base64.getEncoder().encodeToString("pub:".getBytes()), takeRequest("/token").getHeader("Authorization"));
		client.setClientAuthType(ClientAuthType.PARAMETERS);
		client.resourceOwnerCredentialsGrant("alice", "pw1", "pub");
		final Map<String, String> form = form(takeRequest("/token"));
		assertEquals("pub", form.get("client_id"));
		// With PARAMETERS a public client sends client_id but leaves out client_secret entirely.
		assertFalse(form.containsKey("client_secret"));
	}

	@Test
	void jwtAuthenticationRefused() {
		// Both a client without secrets and one with them must refuse JWT and PRIVATE_KEY auth
		// with an IllegalStateException whose message names the type.
		for (final OAuth2Client client : new OAuth2Client[] {new OAuth2Client(m_issuer), new OAuth2Client(m_issuer, CLIENT_ID, SECRETS)}) {
			for (final ClientAuthType type : new ClientAuthType[] {ClientAuthType.JWT, ClientAuthType.PRIVATE_KEY}) {
				client.setClientAuthType(type);
				assertTrue(assertThrows(IllegalStateException.class, () -> client.clientCredentialsGrant(CLIENT_ID)).getMessage().contains(type.name()));
			}
		}
	}

	@Test
	void additionalAuthParams() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// ALL supplies audience and resource, and the CLIENT entry for resource replaces the ALL
		// value for client-credentials grants, as the expected form shows.
		client.addAdditionalAuthParam(GrantType.ALL, "audience", "api");
		client.addAdditionalAuthParam(GrantType.ALL, "resource", "urn:all");
		client.addAdditionalAuthParam(GrantType.CLIENT, "resource", "urn:client");
		client.clientCredentialsGrant();
		assertEquals(Map.of("grant_type", "client_credentials", "audience", "api", "resource", "urn:client"), form(takeRequest("/token")));
	}

	@Test
	void combinedParamsAndJson() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// Replaces the ALL map; CODE then overrides b and adds c, which is removed again on the
		// next line.
		client.setAdditionalAuthParams(GrantType.ALL, Map.of("a", "1", "b", "all"));
		client.addAdditionalAuthParam(GrantType.CODE, "b", "code");
		client.addAdditionalAuthParam(GrantType.CODE, "c", "3");
		assertTrue(client.removeAdditionalAuthParam(GrantType.CODE, "c"));
		// Removing a name never added under REFRESH returns false, even though ALL holds it.
		assertFalse(client.removeAdditionalAuthParam(GrantType.REFRESH, "a"));
		// Combined parameters merge ALL with the grant's own set, with the grant's values winning;
		// PASSWORD has no entries of its own, so it sees ALL unchanged.
		assertEquals(Map.of("a", "1", "b", "code"), toMap(client.getCombinedAdditionalAuthParams(GrantType.CODE)));
		assertEquals(Map.of("a", "1", "b", "all"), toMap(client.getCombinedAdditionalAuthParams(GrantType.PASSWORD)));

		final OpenIdConnectClient copy = newOidcClient();
		// The result of getAdditionalAuthParams(true) is read back by setAdditionalAuthParams, and
		// every grant type of the copy must then match the original.
		copy.setAdditionalAuthParams(client.getAdditionalAuthParams(true));
		for (final GrantType type : GrantType.values())
			assertEquals(toMap(client.getAdditionalAuthParams(type)), toMap(copy.getAdditionalAuthParams(type)), type.toXml());
		// A grant key that matches no GrantType makes the JSON form fail with JSONParseException.
		assertThrows(JSONParseException.class, () -> copy.setAdditionalAuthParams("{\"nosuchgrant\":{\"a\":\"1\"}}"));
	}
}
