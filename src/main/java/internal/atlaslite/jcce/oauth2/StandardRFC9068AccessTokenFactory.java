package internal.atlaslite.jcce.oauth2;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;

/**
 * A factory of JWT access tokens that also checks the profile of RFC 9068: header {@code typ}
 * {@code at+jwt} and the claims {@code iss}, {@code exp}, {@code aud}, {@code sub},
 * {@code client_id}, {@code iat} and {@code jti} present.
 */
public final class StandardRFC9068AccessTokenFactory extends SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> {
	private static final String[] REQUIRED_CLAIMS = { "iss", "exp", "aud", "sub", "client_id", "iat", "jti" };

	private StandardRFC9068AccessTokenFactory() {
	}

	/**
	 * Creates a new factory.
	 *
	 * @return the factory
	 */
	public static StandardRFC9068AccessTokenFactory getNewInstance() {
		return new StandardRFC9068AccessTokenFactory();
	}

	@Override
	protected void validate(final SignedJWT<JWTClaims> jwt) throws JWValidationException {
		final String type = jwt.getHeader().getType();
		if (!"at+jwt".equalsIgnoreCase(type) && !"application/at+jwt".equalsIgnoreCase(type))
			throw new JWValidationException("Not an RFC 9068 access token: typ is " + type);
		for (final String name : REQUIRED_CLAIMS) {
			if (jwt.getClaims().getArrayOfStringsValue(name).isEmpty())
				throw new JWValidationException("RFC 9068 access token lacks the " + name + " claim");
		}
	}
}
