package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.jw.JWJsonParserFactory;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jws.GenericJWSFactory;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.factories.DefaultJWEDecrypterFactory;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;

import java.io.StringReader;
import java.math.BigDecimal;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.function.Function;

/**
 * Parses and validates signed JWTs in compact form, plain (JWS) or nested in a JWE: checks the
 * algorithms, decrypts, verifies the signature, and checks {@code exp} and {@code nbf}.
 *
 * @param <T> the token type
 * @param <C> the claims type
 */
public class SignedJWTFactory<T extends SignedJWT<C>, C extends JWTClaims> {
	private static final DefaultJWSVerifierFactory VERIFIERS = new DefaultJWSVerifierFactory();
	private static final DefaultJWEDecrypterFactory DECRYPTERS = new DefaultJWEDecrypterFactory();

	private volatile long m_maxClockSkew;

	/**
	 * Creates the factory, with no clock skew allowed.
	 */
	protected SignedJWTFactory() {
	}

	/**
	 * Indicates if the value looks like a compact JWS or JWE.
	 *
	 * @param token the value; may be {@code null}
	 * @return {@code true} if so
	 */
	public boolean isLikelyCompactSerialization(final String token) {
		return GenericJWSFactory.getInstance().isLikelyCompactSerialization(token)
				|| GenericJWEFactory.getInstance().isLikelyCompactSerialization(token);
	}

	/**
	 * Sets the clock skew allowed when checking {@code exp} and {@code nbf}.
	 *
	 * @param msec the skew in msec; a negative value counts as zero
	 */
	public void setMaxClockSkew(final long msec) {
		m_maxClockSkew = Math.max(0, msec);
	}

	/**
	 * Parses and validates a token.
	 *
	 * @param token the compact JWS, or a compact JWE holding one
	 * @param encAlgs accepts the JWE {@code alg} and {@code enc}
	 * @param encKeys the keys to decrypt with
	 * @param sigAlgs accepts the JWS {@code alg}
	 * @param sigKeys the keys to verify with
	 * @return the token
	 * @throws JWSignatureValidationException if no key is found or the signature is bad
	 * @throws JWEKeyManagementException if no key is found or decryption fails
	 * @throws JWValidationException if the token is otherwise invalid, e.g. expired
	 * @throws JSONParseException if a header or the claims are not JSON
	 */
	@SuppressWarnings("unchecked")
	public T newInstance(final String token, final JOSEAlgValidator encAlgs, final JOSEKeySelector encKeys,
			final JOSEAlgValidator sigAlgs, final JOSEKeySelector sigKeys) throws JWValidationException, JSONParseException {
		final String jws = GenericJWEFactory.getInstance().isLikelyCompactSerialization(token)
				? decrypt(token, encAlgs, encKeys) : token;
		final GenericJWSFactory jwsFactory = GenericJWSFactory.getInstance();
		if (!jwsFactory.isLikelyCompactSerialization(jws))
			throw new JWValidationException("Not a compact signed JWT");
		final JWSHeader header = jwsFactory.newInstance(jws.substring(0, jws.indexOf('.')));
		final String alg = header.getAlgorithm();
		if (sigAlgs == null || !sigAlgs.isValid(alg))
			throw new JWValidationException("JWS algorithm not accepted: " + alg);
		final Key key;
		if (sigKeys == null)
			key = null;
		else if (JWA.isMacAlgorithm(alg))
			key = sigKeys.getSymmetricKey(alg, header.getKeyId());
		else
			key = findKey(header, id -> sigKeys.getPublicKey(alg, id), print -> sigKeys.getPublicKey(alg, print),
					cert -> sigKeys.getPublicKey(alg, cert));
		if (key == null)
			throw new JWSignatureValidationException("No key to verify the " + alg + " signature");
		final JWSObject object;
		try {
			object = JWSObject.parse(jws);
		} catch (final ParseException x) {
			throw new JWValidationException("Invalid JWS: " + x.getMessage(), x);
		}
		try {
			if (!object.verify(VERIFIERS.createJWSVerifier(object.getHeader(), key)))
				throw new JWSignatureValidationException("Invalid JWS signature");
		} catch (final JOSEException x) {
			throw new JWSignatureValidationException("Cannot verify the JWS signature: " + x.getMessage(), x);
		}
		final JWTClaims claims = new JWTClaims();
		final JSONParser parser = JWJsonParserFactory.getInstance().newParser(new StringReader(object.getPayload().toString()));
		parser.setHandler(claims);
		parser.parse();
		final long now = System.currentTimeMillis();
		final Double exp = getTime(claims, "exp");
		final Double nbf = getTime(claims, "nbf");
		if (exp != null && now >= exp + m_maxClockSkew)
			throw new JWValidationException("JWT expired");
		if (nbf != null && now + m_maxClockSkew < nbf)
			throw new JWValidationException("JWT not yet valid");
		final T result = (T) new SignedJWT<C>(header, (C) claims);
		validate(result);
		return result;
	}

	/**
	 * Adds checks of a subclass on the header and claims of a token whose signature and times
	 * passed. Does nothing here.
	 *
	 * @param jwt the token
	 * @throws JWValidationException if the token fails the checks
	 */
	protected void validate(final T jwt) throws JWValidationException {
	}

	private static String decrypt(final String token, final JOSEAlgValidator encAlgs, final JOSEKeySelector encKeys)
			throws JWValidationException, JSONParseException {
		final JWEHeader header = GenericJWEFactory.getInstance().newInstance(token.substring(0, token.indexOf('.')));
		final String alg = header.getAlgorithm();
		final String enc = header.getEncryptionAlgorithm();
		if (encAlgs == null || !encAlgs.isValid(alg) || !encAlgs.isValid(enc))
			throw new JWValidationException("JWE algorithms not accepted: " + alg + ", " + enc);
		final Key key;
		if (encKeys == null)
			key = null;
		else if ("dir".equals(alg))
			key = encKeys.getSymmetricKey(enc, header.getKeyId());
		else if (JWA.isAsymmetricKeyAlgorithm(alg))
			key = findKey(header, id -> encKeys.getPrivateKey(alg, id), print -> encKeys.getPrivateKey(alg, print),
					cert -> encKeys.getPrivateKey(alg, cert));
		else
			key = encKeys.getSymmetricKey(alg, header.getKeyId());
		if (key == null)
			throw new JWEKeyManagementException("No key to decrypt the " + alg + " JWE");
		final JWEObject object;
		try {
			object = JWEObject.parse(token);
		} catch (final ParseException x) {
			throw new JWValidationException("Invalid JWE: " + x.getMessage(), x);
		}
		try {
			object.decrypt(DECRYPTERS.createJWEDecrypter(object.getHeader(), key));
		} catch (final JOSEException x) {
			throw new JWEKeyManagementException("Cannot decrypt the JWE: " + x.getMessage(), x);
		}
		return object.getPayload().toString();
	}

	/** Looks a key up by kid, else x5t, else x5t#S256, else the first x5c certificate. */
	private static Key findKey(final JOSEHeader header, final Function<String, Key> byId,
			final Function<byte[], Key> byThumbprint, final Function<X509Certificate, Key> byCertificate) {
		Key key = StringUtil.isDefined(header.getKeyId()) ? byId.apply(header.getKeyId()) : null;
		if (key == null && header.getX509SHA1Thumbprint() != null)
			key = byThumbprint.apply(header.getX509SHA1Thumbprint());
		if (key == null && header.getX509SHA256Thumbprint() != null)
			key = byThumbprint.apply(header.getX509SHA256Thumbprint());
		if (key == null && header.getX509CertChain() != null)
			key = byCertificate.apply(CollectionUtil.getFirst(header.getX509CertChain()));
		return key;
	}

	/** Gets a NumericDate claim in msec; {@code null} when absent. */
	private static Double getTime(final JWTClaims claims, final String name) throws JWValidationException {
		final String value = claims.getStringValue(name);
		try {
			return (value != null) ? new BigDecimal(value).doubleValue() * 1000 : null;
		} catch (final NumberFormatException x) {
			throw new JWValidationException("Claim " + name + " is not a number", x);
		}
	}
}
