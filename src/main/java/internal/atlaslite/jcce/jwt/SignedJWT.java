package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jws.JWSHeader;

/**
 * A JSON Web Token whose signature was verified.
 *
 * @param <C> the claims type
 */
public class SignedJWT<C extends JWTClaims> extends JWT<JWSHeader, C> {
	/**
	 * Creates the token.
	 *
	 * @param header the JWS header
	 * @param claims the claims
	 */
	public SignedJWT(final JWSHeader header, final C claims) {
		super(header, claims);
	}
}
