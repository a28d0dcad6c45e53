package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEHeader;

/**
 * A JSON Web Token: its header and its claims.
 *
 * @param <H> the header type
 * @param <C> the claims type
 */
public class JWT<H extends JOSEHeader, C extends JWTClaims> {
	private final H m_header;
	private final C m_claims;

	/**
	 * Creates the token.
	 *
	 * @param header the header
	 * @param claims the claims
	 */
	public JWT(final H header, final C claims) {
		m_header = header;
		m_claims = claims;
	}

	/**
	 * Gets the header.
	 *
	 * @return the header
	 */
	public H getHeader() {
		return m_header;
	}

	/**
	 * Gets the claims.
	 *
	 * @return the claims
	 */
	public C getClaims() {
		return m_claims;
	}
}
