package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jwa.JWA;

/**
 * Accepts the JWS digital signature and MAC algorithms; never {@code none}.
 */
final class SigningAlgValidator implements JOSEAlgValidator {
	@Override
	public boolean isValid(final String alg) {
		return JWA.isSignatureAlgorithm(alg) || JWA.isMacAlgorithm(alg);
	}
}
