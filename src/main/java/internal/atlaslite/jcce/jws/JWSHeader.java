package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * The protected header of a JWS object.
 */
public class JWSHeader extends JOSEHeader {
	/**
	 * Creates the header.
	 *
	 * @param header the parsed nimbus header
	 * @throws JWValidationException if a certificate of the chain cannot be parsed
	 */
	@SuppressWarnings("deprecation") // x5t (SHA-1) is still read: callers look keys up by it
	public JWSHeader(final com.nimbusds.jose.JWSHeader header) throws JWValidationException {
		super(header, header.getKeyID(), header.getX509CertThumbprint(), header.getX509CertSHA256Thumbprint(),
				header.getX509CertChain());
	}
}
