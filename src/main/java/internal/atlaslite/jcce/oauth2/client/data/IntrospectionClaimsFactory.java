package internal.atlaslite.jcce.oauth2.client.data;

/**
 * Makes {@link IntrospectionClaims}.
 */
public final class IntrospectionClaimsFactory {
	private static final IntrospectionClaimsFactory INSTANCE = new IntrospectionClaimsFactory();

	private IntrospectionClaimsFactory() {
	}

	/**
	 * Gets the factory.
	 *
	 * @return the shared instance
	 */
	public static IntrospectionClaimsFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates empty claims to fill from an introspection response.
	 *
	 * @return the new claims
	 */
	public IntrospectionClaims newInstance() {
		return new IntrospectionClaims();
	}
}
