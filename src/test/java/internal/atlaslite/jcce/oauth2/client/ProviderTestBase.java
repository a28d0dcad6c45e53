package internal.atlaslite.jcce.oauth2.client;

import java.net.InetAddress;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts mock-oauth2-server on a free loopback port for each test.
 */
abstract class ProviderTestBase {
	static final String CLIENT_ID = "client1";
	static final String SECRET = "secret1";
	static final HasClientSecrets SECRETS = id -> CLIENT_ID.equals(id) ? SECRET.toCharArray() : null;

	MockOAuth2Server m_server;
	String m_issuer;

	@BeforeEach
	void startProvider() {
		m_server = new MockOAuth2Server();
		m_server.start(InetAddress.getLoopbackAddress(), 0);
		m_issuer = m_server.issuerUrl("default").toString();
	}

	@AfterEach
	void stopProvider() {
		m_server.shutdown();
	}

	OpenIdConnectClient newOidcClient() {
		return new OpenIdConnectClient(m_issuer, CLIENT_ID, SECRETS);
	}

	/** Takes the requests up to the one whose path ends with the suffix. */
	RecordedRequest takeRequest(final String pathSuffix) {
		RecordedRequest request;
		do {
			request = m_server.takeRequest(5);
		} while (request != null && !request.getPath().split("\\?")[0].endsWith(pathSuffix));
		return request;
	}
}
