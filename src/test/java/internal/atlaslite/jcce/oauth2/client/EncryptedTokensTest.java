/*
 * Checks how OpenIdConnectClient reads encrypted and signed tokens that are built locally with
 * Nimbus JOSE. Tokens are encrypted either with a generated RSA key or with a key derived from the
 * client secret, then passed to getAttrs, getClaims and getTokenFormat. Private keys reach the
 * client only through a JOSEKeySelector given to setEncKeySelector, while symmetric keys come from
 * the client secret. In these tests a token the client cannot open is classed as OPAQUE, and its
 * attributes are read from the user info endpoint instead.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.oauth2.client.util.TokenFormat;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.PasswordBasedEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

class EncryptedTokensTest extends ProviderTestBase {
	/** HS256 needs a secret of at least 256 bits. */
	private static final String SECRET32 = "a client secret of 32 characters";

	/**
	 * Regenerated before each test by makeKey; its public half encrypts tokens and its private
	 * half is handed to the selectors.
	 */
	private RSAKey m_encKey;

	@BeforeEach
	void makeKey() throws JOSEException {
		m_encKey = new RSAKeyGenerator(2048).keyID("enc1").generate();
	}

	/** A caller's selector: the key for its kid, wherever a key of that kind is asked for. */
	private static JOSEKeySelector selector(final String kid, final Key key) {
		// Answers every selector method the same way: it returns the key when the second argument
		// equals kid and the method's return type can hold the key, and otherwise null, so an RSA
		// private key is only offered where a key of that kind is asked for.
		return (JOSEKeySelector) Proxy.newProxyInstance(JOSEKeySelector.class.getClassLoader(), new Class<?>[] { JOSEKeySelector.class },
				(proxy, method, args) -> kid.equals(args[1]) && method.getReturnType().isInstance(key) ? key : null);
	}

	private OpenIdConnectClient secretClient() {
		// The 32-character secret is long enough for HS256 and yields the direct encryption key;
		// any other id gets null.
		return new OpenIdConnectClient(m_issuer, CLIENT_ID, id -> CLIENT_ID.equals(id) ? SECRET32.toCharArray() : null);
	}

	private String providerToken() {
		// Signed by the mock provider with its own key and carrying a name claim, used as the
		// inner token of most JWEs here.
		return m_server.issueToken("default", "alice", "api", Map.of("name", "Alice")).serialize();
	}

	private String signed(final JWSAlgorithm alg, final String kid, final JWSSigner signer) throws JOSEException {
		// Only sub and iss are set, so the outcome depends on how the signature is handled rather
		// than on provider claims.
		final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(alg).keyID(kid).build(), new JWTClaimsSet.Builder().subject("alice").issuer(m_issuer).build());
		jwt.sign(signer);
		return jwt.serialize();
	}

	private static String jwe(final JWEAlgorithm alg, final EncryptionMethod enc, final String kid, final JWEEncrypter encrypter, final String jwt)
			throws JOSEException {
		// Content type JWT marks the payload as a nested signed token.
		final JWEObject jwe = new JWEObject(new JWEHeader.Builder(alg, enc).keyID(kid).contentType("JWT").build(), new Payload(jwt));
		jwe.encrypt(encrypter);
		return jwe.serialize();
	}

	private static String rsaJwe(final RSAKey key, final String jwt) throws JOSEException {
		// RSA-OAEP-256 key wrapping with A256GCM content encryption, using the key's own kid.
		return jwe(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM, key.getKeyID(), new RSAEncrypter(key), jwt);
	}

	/** OpenID Connect Core 10.2: the left 128 bits of SHA-256 over the client secret, for A128GCM. */
	private static String dirJwe(final String kid, final String jwt) throws Exception {
		final byte[] hash = MessageDigest.getInstance("SHA-256").digest(SECRET32.getBytes(StandardCharsets.UTF_8));
		// The 32-byte digest is cut to its first 16 bytes for the direct key.
		return jwe(JWEAlgorithm.DIR, EncryptionMethod.A128GCM, kid, new DirectEncrypter(Arrays.copyOf(hash, 16)), jwt);
	}

	@Test
	void encryptedAccessTokenIsDecryptedOrReadFromUserInfo() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		client.setEncKeySelector(selector("enc1", m_encKey.toPrivateKey()));
		final String jwt = providerToken();
		// The TreeMap sorts the attributes so the string is stable; each value is a list, hence
		// [Alice].
		assertEquals("{name=[Alice], sub=[alice]}", new TreeMap<>(client.getAttrs(rsaJwe(m_encKey, jwt), List.of("sub", "name"))).toString());

		// Same key material relabelled enc2, so the selector returns no key and the token cannot
		// be opened locally.
		final String unreadable = rsaJwe(new RSAKey.Builder(m_encKey).keyID("enc2").build(), jwt);
		enqueueResponse(new MockResponse().setBody("{\"sub\":\"bob\"}"));
		assertEquals("{sub=[bob]}", client.getAttrs(unreadable, List.of("sub")).toString());
		// The unreadable token was sent to user info as a bearer token, and the queued response
		// supplied the attributes.
		assertEquals("Bearer " + unreadable, takeRequest("/userinfo").getHeader("Authorization"));
	}

	@Test
	void encryptedIdTokenAndNestedChecks() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		client.setEncKeySelector(selector("enc1", m_encKey.toPrivateKey()));
		// Issued with the client id as audience, as an ID token needs, then wrapped in RSA JWE.
		final String idToken = rsaJwe(m_encKey, m_server.issueToken("default", "alice", CLIENT_ID, Map.of()).serialize());
		assertEquals("{sub=[alice]}", client.getClaims(idToken, List.of("sub")).toString());

		final String forged = signed(JWSAlgorithm.RS256, "default", new RSASSASigner(m_encKey));
		// Signed with the encryption key under kid "default": decryption works, but the inner
		// signature check fails.
		assertThrows(JWSignatureValidationException.class, () -> client.getAttrs(rsaJwe(m_encKey, forged), List.of("sub")));
		// PBES2 password-based key wrapping is refused, and the message lists both the alg and the
		// enc.
		final String pbes2 = jwe(JWEAlgorithm.PBES2_HS256_A128KW, EncryptionMethod.A128GCM, "enc1", new PasswordBasedEncrypter("password", 8, 1000), providerToken());
		assertEquals("JWE algorithms not accepted: PBES2-HS256+A128KW, A128GCM",
				assertThrows(JWValidationException.class, () -> client.getAttrs(pbes2, List.of("sub"))).getMessage());
	}

	@Test
	void tokenFormats() throws Exception {
		final OpenIdConnectClient client = secretClient();
		client.setEncKeySelector(selector("enc1", m_encKey.toPrivateKey()));
		assertEquals(TokenFormat.SIGNED, client.getTokenFormat(providerToken()));
		// An HS256 token under the client's own id as kid counts as signed, since the client
		// secret can verify it.
		assertEquals(TokenFormat.SIGNED, client.getTokenFormat(signed(JWSAlgorithm.HS256, CLIENT_ID, new MACSigner(SECRET32))));
		// DIR encryption with the secret-derived key counts as symmetric, RSA JWE with a selector
		// key as asymmetric.
		assertEquals(TokenFormat.ENCRYPTED_SYMMETRIC, client.getTokenFormat(dirJwe(CLIENT_ID, providerToken())));
		assertEquals(TokenFormat.ENCRYPTED_ASYMMETIC, client.getTokenFormat(rsaJwe(m_encKey, providerToken())));
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat("opaque-token"));
	}

	@Test
	void tokensNoKeyMatchesAreOpaque() throws Exception {
		final OpenIdConnectClient client = secretClient();
		final MACSigner mac = new MACSigner(SECRET32);
		// HS256 under kid client2, or with no kid at all, finds no secret and is OPAQUE.
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(signed(JWSAlgorithm.HS256, "client2", mac)));
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(signed(JWSAlgorithm.HS256, null, mac)));
		// RS256 under kid enc1 finds no verification key here, so it is OPAQUE as well.
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(signed(JWSAlgorithm.RS256, "enc1", new RSASSASigner(m_encKey))));
		// Three dot-separated parts alone do not make a usable JWS.
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat("e30.e30.sig"));

		final String noKid = dirJwe(null, providerToken());
		// With no kid the client falls back to its own id and opens the token.
		assertEquals(TokenFormat.ENCRYPTED_SYMMETRIC, client.getTokenFormat(noKid));
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(noKid, List.of("client2")));
		// Given a list, only the ids in it are tried: client2 alone fails, while adding CLIENT_ID
		// succeeds.
		assertEquals(TokenFormat.ENCRYPTED_SYMMETRIC, client.getTokenFormat(noKid, List.of("client2", CLIENT_ID)));

		final String rsa = rsaJwe(m_encKey, providerToken());
		// RSA JWE depends on the selector: with none the token is opaque, a selector for enc1
		// opens it, and one for enc2 does not.
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(rsa));
		client.setEncKeySelector(selector("enc1", m_encKey.toPrivateKey()));
		assertEquals(TokenFormat.ENCRYPTED_ASYMMETIC, client.getTokenFormat(rsa));
		client.setEncKeySelector(selector("enc2", m_encKey.toPrivateKey()));
		assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(rsa));
	}

	@Test
	void clientSecretKeysOpenAndVerifyTokens() throws Exception {
		final OpenIdConnectClient client = secretClient();
		assertEquals("{sub=[alice]}", client.getAttrs(dirJwe(CLIENT_ID, providerToken()), List.of("sub")).toString());
		assertEquals("{sub=[alice]}", client.getAttrs(signed(JWSAlgorithm.HS256, CLIENT_ID, new MACSigner(SECRET32)), List.of("sub")).toString());
		final String otherSecret = signed(JWSAlgorithm.HS256, CLIENT_ID, new MACSigner(SECRET32.toUpperCase()));
		// A token MAC'd with the upper-cased secret has a matching kid, so it fails verification
		// instead of being called opaque.
		assertThrows(JWSignatureValidationException.class, () -> client.getAttrs(otherSecret, List.of("sub")));
	}
}
