package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.JWValidationException;

import com.nimbusds.jose.Header;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The protected header of a JWS or JWE object: the members both kinds share.
 */
public abstract class JOSEHeader {
	private final String m_algorithm;
	private final String m_type;
	private final String m_keyId;
	private final Base64URL m_x5t;
	private final Base64URL m_x5tS256;
	private final List<X509Certificate> m_certChain;

	/**
	 * Creates the header from the values of a parsed nimbus header.
	 *
	 * @param header the nimbus header
	 * @param keyId the {@code kid}; {@code null} if absent
	 * @param x5t the {@code x5t}; {@code null} if absent
	 * @param x5tS256 the {@code x5t#S256}; {@code null} if absent
	 * @param x5c the {@code x5c}; {@code null} if absent
	 * @throws JWValidationException if a certificate of the chain cannot be parsed
	 */
	protected JOSEHeader(final Header header, final String keyId, final Base64URL x5t, final Base64URL x5tS256,
			final List<Base64> x5c) throws JWValidationException {
		m_algorithm = header.getAlgorithm().getName();
		m_type = (header.getType() != null) ? header.getType().getType() : null;
		m_keyId = keyId;
		m_x5t = x5t;
		m_x5tS256 = x5tS256;
		if (x5c != null && !x5c.isEmpty()) {
			final List<X509Certificate> chain = new ArrayList<X509Certificate>(x5c.size());
			for (final Base64 der : x5c) {
				final X509Certificate certificate = X509CertUtils.parse(der.decode());
				if (certificate == null)
					throw new JWValidationException("Invalid x5c certificate in JOSE header");
				chain.add(certificate);
			}
			m_certChain = Collections.unmodifiableList(chain);
		} else {
			m_certChain = null;
		}
	}

	/**
	 * Gets the {@code alg} value.
	 *
	 * @return the algorithm name
	 */
	public String getAlgorithm() {
		return m_algorithm;
	}

	/**
	 * Gets the {@code typ} value.
	 *
	 * @return the type; {@code null} if absent
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * Gets the {@code kid} value.
	 *
	 * @return the key id; {@code null} if absent
	 */
	public String getKeyId() {
		return m_keyId;
	}

	/**
	 * Gets the {@code x5t} value: the SHA-1 thumbprint of the certificate.
	 *
	 * @return the thumbprint; {@code null} if absent
	 */
	public byte[] getX509SHA1Thumbprint() {
		return (m_x5t != null) ? m_x5t.decode() : null;
	}

	/**
	 * Gets the {@code x5t#S256} value: the SHA-256 thumbprint of the certificate.
	 *
	 * @return the thumbprint; {@code null} if absent
	 */
	public byte[] getX509SHA256Thumbprint() {
		return (m_x5tS256 != null) ? m_x5tS256.decode() : null;
	}

	/**
	 * Gets the {@code x5c} certificate chain, the certificate of the key first.
	 *
	 * @return the certificates; {@code null} if absent
	 */
	public Collection<X509Certificate> getX509CertChain() {
		return m_certChain;
	}
}
