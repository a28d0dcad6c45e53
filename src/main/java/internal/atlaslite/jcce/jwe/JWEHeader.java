package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * The protected header of a JWE object.
 */
public class JWEHeader extends JOSEHeader {
	private final String m_encryptionAlgorithm;

	/**
	 * Creates the header.
	 *
	 * @param header the parsed nimbus header
	 * @throws JWValidationException if a certificate of the chain cannot be parsed
	 */
	@SuppressWarnings("deprecation") // x5t (SHA-1) is still read: callers look keys up by it
	public JWEHeader(final com.nimbusds.jose.JWEHeader header) throws JWValidationException {
		super(header, header.getKeyID(), header.getX509CertThumbprint(), header.getX509CertSHA256Thumbprint(),
				header.getX509CertChain());
		m_encryptionAlgorithm = header.getEncryptionMethod().getName();
	}

	/**
	 * Gets the {@code enc} value: the content encryption algorithm.
	 *
	 * @return the algorithm name
	 */
	public String getEncryptionAlgorithm() {
		return m_encryptionAlgorithm;
	}
}
