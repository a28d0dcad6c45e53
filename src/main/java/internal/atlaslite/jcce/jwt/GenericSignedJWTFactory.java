package internal.atlaslite.jcce.jwt;

/**
 * A factory of signed JWTs with plain claims and no checks beyond those of
 * {@link SignedJWTFactory}.
 */
public final class GenericSignedJWTFactory extends SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> {
	private GenericSignedJWTFactory() {
	}

	/**
	 * Creates a new factory.
	 *
	 * @return the factory
	 */
	public static GenericSignedJWTFactory getNewInstance() {
		return new GenericSignedJWTFactory();
	}
}
