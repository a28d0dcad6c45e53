package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;

/**
 * The keys of a provider: its JWKS, fetched once from the JWKS URI and cached until
 * {@link #reset()}, plus the symmetric keys made from the client secrets.
 */
public class ProviderKeySet {
	private static final Pattern AES_KW = Pattern.compile("A(\\d+)(GCM)?KW");

	private final String m_jwksUri;
	private final HasClientSecrets m_clientSecrets;
	private final SSLSocketFactory m_socketFactory;
	private final HostnameVerifier m_hostnameVerifier;
	private final CommonLogger m_logger;
	private JOSEKeySelector m_selector;

	/**
	 * Creates a key set.
	 *
	 * @param jwksUri the provider's JWKS URI
	 * @param clientSecrets the client secrets; {@code null} for none
	 * @param socketFactory the socket factory for HTTPS; {@code null} for the default
	 * @param hostnameVerifier the hostname verifier for HTTPS; {@code null} for the default
	 * @param logger the logger
	 */
	public ProviderKeySet(final String jwksUri, final HasClientSecrets clientSecrets, final SSLSocketFactory socketFactory,
			final HostnameVerifier hostnameVerifier, final CommonLogger logger) {
		m_jwksUri = jwksUri;
		m_clientSecrets = clientSecrets;
		m_socketFactory = socketFactory;
		m_hostnameVerifier = hostnameVerifier;
		m_logger = logger;
	}

	/**
	 * Gets the selector over the provider's keys, fetching the JWKS first if it is not cached.
	 *
	 * @return the key selector
	 * @throws IOException if an I/O error occurs or the JWKS cannot be parsed
	 * @throws HttpException if a non-success HTTP status is received
	 */
	public synchronized JOSEKeySelector getKeySelector() throws IOException, HttpException {
		if (m_selector == null) {
			final JsonRequest<JWKSet, HttpException> request = new JsonRequest<>(HttpMethod.GET, m_jwksUri, content -> {
				try {
					return JWKSet.parse(content);
				} catch (final ParseException x) {
					throw new IOException("Bad JWKS from " + m_jwksUri + ": " + x.getMessage(), x);
				}
			}, null, null, null, m_socketFactory, m_hostnameVerifier);
			try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, m_logger)) {
				request.setLogMessageBuilder(log);
				m_selector = new Selector(request.issue().getKeys());
			}
		}
		return m_selector;
	}

	/**
	 * Drops the cached JWKS, so the next {@link #getKeySelector()} fetches it again.
	 */
	public synchronized void reset() {
		m_selector = null;
	}

	/** Selects among the keys of one JWKS and the client secrets. */
	private final class Selector implements JOSEKeySelector {
		private final List<JWK> m_jwks;

		Selector(final List<JWK> jwks) {
			m_jwks = List.copyOf(jwks);
		}

		@Override
		public PublicKey getPublicKey(final String alg, final String keyId) {
			return (PublicKey) find(alg, false, jwk -> Objects.equals(keyId, jwk.getKeyID()));
		}

		@Override
		public PublicKey getPublicKey(final String alg, final byte[] thumbprint) {
			return (PublicKey) find(alg, false, jwk -> hasThumbprint(jwk, thumbprint));
		}

		@Override
		public PublicKey getPublicKey(final String alg, final X509Certificate certificate) {
			return (PublicKey) find(alg, false, jwk -> hasCertificate(jwk, certificate));
		}

		@Override
		public PrivateKey getPrivateKey(final String alg, final String keyId) {
			return (PrivateKey) find(alg, true, jwk -> Objects.equals(keyId, jwk.getKeyID()));
		}

		@Override
		public PrivateKey getPrivateKey(final String alg, final byte[] thumbprint) {
			return (PrivateKey) find(alg, true, jwk -> hasThumbprint(jwk, thumbprint));
		}

		@Override
		public PrivateKey getPrivateKey(final String alg, final X509Certificate certificate) {
			return (PrivateKey) find(alg, true, jwk -> hasCertificate(jwk, certificate));
		}

		@Override
		public SecretKey getSymmetricKey(final String alg, final String keyId) {
			final boolean mac = alg != null && alg.startsWith("HS");
			final String jcaAlg = mac ? "HmacSHA" + alg.substring(2) : "AES";
			for (final JWK jwk : m_jwks)
				if (jwk instanceof OctetSequenceKey && Objects.equals(keyId, jwk.getKeyID()))
					return ((OctetSequenceKey) jwk).toSecretKey(jcaAlg);
			final char[] secret = (keyId != null && m_clientSecrets != null) ? m_clientSecrets.getClientSecret(keyId) : null;
			if (secret == null)
				return null;
			final ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
			final byte[] octets = Arrays.copyOf(buffer.array(), buffer.limit());
			Arrays.fill(secret, '\0');
			Arrays.fill(buffer.array(), (byte) 0);
			try {
				if (mac)
					return new SecretKeySpec(octets, jcaAlg);
				// OpenID Connect Core 10.2: the left-most bits of the SHA-2 hash of the octets.
				int bits = (alg != null) ? EncryptionMethod.parse(alg).cekBitLength() : 0;
				final Matcher kw = (alg != null) ? AES_KW.matcher(alg) : null;
				if (bits == 0 && kw != null && kw.matches())
					bits = Integer.parseInt(kw.group(1));
				if (bits == 0 || bits > 512)
					return null;
				final byte[] hash = MessageDigest.getInstance((bits <= 256) ? "SHA-256" : (bits <= 384) ? "SHA-384" : "SHA-512").digest(octets);
				final SecretKey key = new SecretKeySpec(hash, 0, bits / 8, "AES");
				Arrays.fill(hash, (byte) 0);
				return key;
			} catch (final NoSuchAlgorithmException x) {
				throw new IllegalStateException(x);
			} finally {
				Arrays.fill(octets, (byte) 0);
			}
		}

		/** The first public or private key of an asymmetric JWK that fits the alg and matches. */
		private Key find(final String alg, final boolean isPrivate, final Predicate<JWK> matches) {
			final KeyType type = (alg != null) ? KeyType.forAlgorithm(new Algorithm(alg)) : null;
			for (final JWK jwk : m_jwks) {
				// ECDH-ES may also use an OKP (X25519) key.
				final boolean fits = type == null || type.equals(jwk.getKeyType())
						|| (KeyType.OKP.equals(jwk.getKeyType()) && alg.startsWith("ECDH-ES"));
				if (jwk instanceof AsymmetricJWK && fits && (!isPrivate || jwk.isPrivate()) && matches.test(jwk)) {
					try {
						return isPrivate ? ((AsymmetricJWK) jwk).toPrivateKey() : ((AsymmetricJWK) jwk).toPublicKey();
					} catch (final JOSEException x) {
						// A key the JCA cannot represent: try the next one
					}
				}
			}
			return null;
		}
	}

	/** Whether the JWK's x5t (20 octets) or x5t#S256 (32 octets), declared or computed, is the thumbprint. */
	private static boolean hasThumbprint(final JWK jwk, final byte[] thumbprint) {
		if (thumbprint == null || (thumbprint.length != 20 && thumbprint.length != 32))
			return false;
		final boolean sha1 = thumbprint.length == 20;
		@SuppressWarnings("deprecation")
		final Base64URL declared = sha1 ? jwk.getX509CertThumbprint() : jwk.getX509CertSHA256Thumbprint();
		if (declared != null)
			return Arrays.equals(declared.decode(), thumbprint);
		final List<X509Certificate> chain = jwk.getParsedX509CertChain();
		if (chain == null || chain.isEmpty())
			return false;
		try {
			return MessageDigest.isEqual(MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(chain.get(0).getEncoded()), thumbprint);
		} catch (final NoSuchAlgorithmException | CertificateEncodingException x) {
			return false;
		}
	}

	/** Whether the JWK's first x5c certificate is the certificate. */
	private static boolean hasCertificate(final JWK jwk, final X509Certificate certificate) {
		final List<X509Certificate> chain = jwk.getParsedX509CertChain();
		return certificate != null && chain != null && !chain.isEmpty() && chain.get(0).equals(certificate);
	}
}
