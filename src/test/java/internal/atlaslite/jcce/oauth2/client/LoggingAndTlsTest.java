/*
 * Checks what the clients log through a caller's CommonLogger and how they reach a provider over
 * https. The logger records every message at or above a chosen level into m_log, and the tests
 * search the joined log for masked request lines and bodies while making sure no secret value
 * appears. The TLS tests replace m_server and m_issuer with an https provider before any client is
 * made, so clients from newOidcClient then point at it.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import no.nav.security.mock.oauth2.http.MockWebServerWrapper;
import no.nav.security.mock.oauth2.http.Ssl;
import no.nav.security.mock.oauth2.token.OAuth2TokenProvider;

import org.junit.jupiter.api.Test;

class LoggingAndTlsTest extends ProviderTestBase {
	/** A loopback address the provider's certificate does not name (it names localhost and 127.0.0.1). */
	private static final String TLS_HOST = "127.0.0.2";

	/**
	 * Messages from the current test's logger, kept in call order.
	 */
	private final List<String> m_log = new ArrayList<>();

	/** A caller's logger that keeps what it takes, from the level given up. */
	private CommonLogger logger(final Level least) {
		return new CommonLogger() {
			@Override
			public boolean isLoggable(final Level level) {
				// Compares java.util.logging level values: at FINER, for example, FINE and above
				// pass but FINEST does not.
				return level.intValue() >= least.intValue();
			}

			@Override
			public void log(final Level level, final String message) {
				m_log.add(message);
			}
		};
	}

	/** Replaces the provider with one on https, with its own self-signed certificate, at TLS_HOST. */
	private SSLSocketFactory startHttpsProvider() throws Exception {
		// The http provider is shut down first, and the replacement then takes its place in
		// m_server.
		m_server.shutdown();
		final Ssl ssl = new Ssl();
		// The Ssl instance supplies a self-signed certificate, and the wrapper serves https with
		// it.
		m_server = new MockOAuth2Server(new OAuth2Config(false, null, null, false, new OAuth2TokenProvider(), Set.of(), new MockWebServerWrapper(ssl)));
		// Binding to TLS_HOST under that name puts a host into the URL that the certificate does
		// not list.
		m_server.start(InetAddress.getByAddress(TLS_HOST, new byte[] { 127, 0, 0, 2 }), 0);
		m_issuer = m_server.issuerUrl("default").toString();
		// Trust is built only from the provider's keystore, so the returned factory accepts this
		// certificate.
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(ssl.getSslKeystore().getKeyStore());
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	@Test
	void requestsAreLoggedWithSecretsMasked() throws Exception {
		// At FINEST the client logs bodies as well as request lines.
		final OpenIdConnectClient client = new OpenIdConnectClient(m_issuer, CLIENT_ID, SECRETS, logger(Level.FINEST));
		final String password = "pa55word", verifier = "a-code-verifier-of-43-characters-at-least-1";
		final String pwToken = client.resourceOwnerCredentialsGrant("alice", password).getAccessToken();
		final String code = authorize(verifier);
		final AccessTokenResponse tokens = client.requestAccessToken(code, REDIRECT, new CodeVerifierParameter(verifier));
		client.readAttrs(tokens.getAccessToken(), null);
		// Password, code, user info, refresh and revocation calls together put every kind of
		// secret through the log.
		client.revokeToken(client.refreshAccessToken(tokens.getRefreshToken()).getRefreshToken(), "refresh_token");

		final String log = String.join("\n", m_log);
		// Secret values show as *****, while endpoints, parameter names and the kind of
		// authorization stay readable.
		for (final String shown : List.of("GET " + m_server.wellKnownUrl("default"), "POST " + m_server.tokenEndpointUrl("default") + " (Basic authorization)",
				"grant_type=password&username=alice&password=*****", "grant_type=authorization_code&code=*****", "code_verifier=*****",
				"grant_type=refresh_token&refresh_token=*****", "token=*****&token_type_hint=refresh_token",
				"\"refresh_token\":\"*****\"", "GET " + m_server.userInfoUrl("default") + " (Bearer authorization)"))
			assertTrue(log.contains(shown), shown + " in " + log);
		// Dropping the first six characters, "Basic ", leaves the encoded credentials, which must
		// not appear either.
		for (final String secret : List.of(BASIC.substring(6), SECRET, password, code, verifier, pwToken,
				tokens.getAccessToken(), tokens.getRefreshToken(), tokens.getIdToken()))
			assertFalse(log.contains(secret), secret);
	}

	@Test
	void terseLogHoldsRequestLinesOnly() throws Exception {
		new OpenIdConnectClient(m_issuer, CLIENT_ID, SECRETS, logger(Level.FINER)).clientCredentialsGrant();
		// At FINER the last message holds only the request line and the status line.
		assertEquals("POST " + m_server.tokenEndpointUrl("default") + " (Basic authorization)\nHTTP 200 OK", m_log.get(m_log.size() - 1));
	}

	@Test
	void httpsProviderThroughTrustedSocketFactory() throws Exception {
		final SSLSocketFactory trusted = startHttpsProvider();
		final OpenIdConnectClient client = newOidcClient();
		client.setSocketFactory(trusted);
		// The verifier accepts only TLS_HOST, which the certificate does not name, so the
		// connection can go ahead.
		client.setHostnameVerifier((host, session) -> TLS_HOST.equals(host));
		final String accessToken = m_server.issueToken("default", "alice").serialize();
		// Reading attributes and the later grant both go over https through the trusted factory.
		assertEquals("{sub=[alice]}", client.getAttrs(accessToken, List.of("sub")).toString());
		client.clientCredentialsGrant();
		assertEquals(BASIC, takeRequest("/token").getHeader("Authorization"));
	}

	@Test
	void httpsProviderNeedsTrustAndAcceptedHostname() throws Exception {
		final SSLSocketFactory trusted = startHttpsProvider();
		final OpenIdConnectClient client = newOidcClient();
		// Without the factory, the default trust rejects the self-signed certificate.
		assertThrows(SSLHandshakeException.class, client::getProviderMd);
		client.setSocketFactory(trusted);
		// With trust in place, the hostname check still fails the handshake, and the message names
		// the host.
		assertTrue(assertThrows(SSLHandshakeException.class, client::getProviderMd).getMessage().contains(TLS_HOST));
		client.setHostnameVerifier((host, session) -> false);
		// A verifier that refuses every host causes an IOException whose message contains
		// "hostname wrong".
		assertTrue(assertThrows(IOException.class, client::getProviderMd).getMessage().contains("hostname wrong"));
	}
}
