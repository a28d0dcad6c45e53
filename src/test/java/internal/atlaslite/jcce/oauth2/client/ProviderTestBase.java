/*
 * Each test gets a fresh mock OpenID provider, plus helpers for what the client code does not do
 * itself: a user agent getting an authorization code with a PKCE S256 challenge, a one-shot
 * override of the provider's next HTTP reply, and readers for the requests the provider recorded.
 * startProvider runs before each test and sets m_server and m_issuer, which the instance helpers
 * read. stopProvider shuts the server down after each test.
 */
package internal.atlaslite.jcce.oauth2.client;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.http.MockWebServerWrapper;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts mock-oauth2-server on a free loopback port for each test.
 */
abstract class ProviderTestBase {
	static final String CLIENT_ID = "client1";
	static final String SECRET = "secret1";
	/**
	 * HTTP Basic header value built from the client id and secret joined by a colon and
	 * base64-encoded.
	 */
	static final String BASIC = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + SECRET).getBytes());
	static final String REDIRECT = "http://localhost/cb";
	/**
	 * Secret lookup that knows CLIENT_ID alone; any other id yields null.
	 */
	static final HasClientSecrets SECRETS = id -> CLIENT_ID.equals(id) ? SECRET.toCharArray() : null;

	MockOAuth2Server m_server;
	String m_issuer;

	@BeforeEach
	void startProvider() {
		m_server = new MockOAuth2Server();
		// Port 0 lets the system pick a free port, so runs do not clash on a fixed one.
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

	/** Gets a code from the provider's authorize endpoint (PKCE S256), as the browser of a user would. */
	String authorize(final String verifier) throws Exception {
		// The S256 challenge is the base64url encoding, without padding, of the SHA-256 digest of
		// the verifier bytes.
		final String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes()));
		final HttpURLConnection connection = (HttpURLConnection) new URL(m_issuer + "/authorize?response_type=code&scope=openid&state=s&client_id="
				+ CLIENT_ID + "&redirect_uri=" + REDIRECT + "&code_challenge_method=S256&code_challenge=" + challenge).openConnection();
		// The redirect is not followed, so the Location header holding the code stays readable;
		// getHeaderField then sends the request.
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location").replaceAll(".*[?&]code=([^&]+).*", "$1");
	}

	/** Answers the next request with the response (the provider's enqueueResponse is unsupported in 6.x). */
	void enqueueResponse(final MockResponse response) {
		final MockWebServer web = ((MockWebServerWrapper) m_server.getConfig().getHttpServer()).getMockWebServer();
		final Dispatcher provider = web.getDispatcher();
		web.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(final RecordedRequest request) {
				// The provider's own dispatcher is put back before answering, so only the very
				// next request gets the canned response.
				web.setDispatcher(provider);
				return response;
			}
		});
	}

	/** Takes the requests up to the one whose path ends with the suffix. */
	RecordedRequest takeRequest(final String pathSuffix) {
		RecordedRequest request;
		do {
			// Requests before the wanted one are dropped; a null after the wait ends the loop and
			// is returned to the caller.
			request = m_server.takeRequest(5);
		} while (request != null && !request.getPath().split("\\?")[0].endsWith(pathSuffix));
		return request;
	}

	/** Decodes the form body of a request. */
	static Map<String, String> form(final RecordedRequest request) {
		final Map<String, String> form = new HashMap<>();
		for (final String pair : request.getBody().readUtf8().split("&"))
			form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return form;
	}
}
