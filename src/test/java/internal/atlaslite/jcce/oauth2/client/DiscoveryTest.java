/*
 * Checks how the clients find provider metadata: which well-known paths they request, in what
 * order each LocationOrder tries them, how the result is cached, and when issuer validation
 * rejects a document. paths() drains the mock web server's queue of recorded requests, so each
 * assertion sees only the requests made since the previous drain.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadata;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase.LocationOrder;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import no.nav.security.mock.oauth2.http.MockWebServerWrapper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class DiscoveryTest extends ProviderTestBase {
	/**
	 * Issuer-path form of RFC 8414, where the well-known segment goes before the issuer path;
	 * APPENDED puts it after the issuer path "default".
	 */
	private static final String RFC8414 = "/.well-known/oauth-authorization-server/default";
	private static final String APPENDED = "/default/.well-known/oauth-authorization-server";

	/** Takes the paths of all requests received so far. */
	private List<String> paths() throws InterruptedException {
		// Reaches the underlying MockWebServer through the provider's config in order to read its
		// recorded requests.
		final MockWebServer web = ((MockWebServerWrapper) m_server.getConfig().getHttpServer()).getMockWebServer();
		final List<String> paths = new ArrayList<>();
		// A zero timeout returns null as soon as the queue is empty, which ends the loop without
		// waiting.
		for (RecordedRequest request; (request = web.takeRequest(0, TimeUnit.SECONDS)) != null;)
			paths.add(request.getPath());
		return paths;
	}

	private OAuth2Client newClient(final LocationOrder order) {
		final OAuth2Client client = new OAuth2Client(m_issuer, CLIENT_ID, SECRETS);
		client.setProviderMdLocationOrder(order);
		return client;
	}

	@Test
	void discovery() throws Exception {
		final OAuth2Client client = new OAuth2Client(m_issuer, CLIENT_ID, SECRETS);
		final OAuth2ProviderMetadata md = client.getProviderMd();
		assertEquals(m_issuer, md.getIssuer());
		assertEquals(m_server.tokenEndpointUrl("default").toString(), md.getTokenEndpoint());
		// The second call returns the same instance, so a client fetches its metadata once.
		assertSame(md, client.getProviderMd());
		// The default order tries the RFC 8414 path first and then the appended one; both paths
		// appear because this provider does not answer the first.
		assertEquals(List.of(RFC8414, APPENDED), paths());
		assertEquals(m_server.userInfoUrl("default").toString(), newOidcClient().getProviderMd().getUserInfoEndpoint());
		// An OpenID Connect client asks for openid-configuration, trying the same two locations in
		// the same order.
		assertEquals(List.of("/.well-known/openid-configuration/default", "/default/.well-known/openid-configuration"), paths());
	}

	@Test
	void locationOrder() throws Exception {
		newClient(LocationOrder.APPENDED_ONLY).getProviderMd();
		assertEquals(List.of(APPENDED), paths());
		// The mock provider only answers the appended form, so RFC 8414 alone fails with
		// HttpException.
		assertThrows(HttpException.class, newClient(LocationOrder.RFC8414_ONLY)::getProviderMd);
		assertEquals(List.of(RFC8414), paths());
		enqueueResponse(new MockResponse().setResponseCode(500));
		// The queued 500 answers the appended request, and the RFC 8414 attempt then fails with
		// 405; the thrown exception carries that last status.
		assertEquals(405, assertThrows(HttpException.class, newClient(LocationOrder.APPENDED_THEN_RFC8414)::getProviderMd).getStatusCode());
		assertEquals(List.of(APPENDED, RFC8414), paths());
	}

	@Test
	void issuerValidation() throws Exception {
		final String other = "{\"issuer\":\"http://other.example/default\",\"token_endpoint\":\"http://other.example/token\"}";
		final OAuth2Client client = newClient(LocationOrder.APPENDED_ONLY);
		client.setValidateIssuer(true);
		enqueueResponse(new MockResponse().setBody(other));
		// With validation on, metadata naming an issuer other than the configured one is rejected.
		assertThrows(ProviderMetadataValidationException.class, client::getProviderMd);
		client.setValidateIssuer(false);
		enqueueResponse(new MockResponse().setBody("{\"token_endpoint\":\"http://other.example/token\"}"));
		// Even with validation off, a document with no issuer at all is refused; no rejected
		// document is cached, so each call fetches the next queued response.
		assertThrows(ProviderMetadataValidationException.class, client::getProviderMd);
		enqueueResponse(new MockResponse().setBody(other));
		// With validation off, a foreign issuer is accepted and its token endpoint is used.
		assertEquals("http://other.example/token", client.getProviderMd().getTokenEndpoint());
	}
}
