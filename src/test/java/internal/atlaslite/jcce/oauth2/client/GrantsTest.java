package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import internal.atlaslite.jcce.oauth2.client.data.ClientCredentialsResponse;

import java.util.Base64;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class GrantsTest extends ProviderTestBase {
	@Test
	void clientCredentialsGrant() throws Exception {
		final ClientCredentialsResponse response = newOidcClient().clientCredentialsGrant();
		assertNotNull(response.getAccessToken());
		assertEquals("Bearer", response.getTokenType());
		final RecordedRequest request = takeRequest("/token");
		assertEquals("Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + SECRET).getBytes()), request.getHeader("Authorization"));
		assertEquals("grant_type=client_credentials", request.getBody().readUtf8());
	}
}
