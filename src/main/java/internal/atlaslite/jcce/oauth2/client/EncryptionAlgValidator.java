package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;

import java.util.regex.Pattern;

/**
 * Accepts the JWE key management algorithms (RSA, AES key wrap, AES-GCM key wrap, ECDH-ES and
 * {@code dir}; not PBES2) and the JWE content encryption algorithms.
 */
final class EncryptionAlgValidator implements JOSEAlgValidator {
	private static final Pattern ALGS = Pattern.compile("RSA1_5|RSA-OAEP(-256|-384|-512)?|dir|A(128|192|256)(GCM)?KW"
			+ "|ECDH-ES(\\+A(128|192|256)KW)?|A(128|192|256)GCM|A128CBC-HS256|A192CBC-HS384|A256CBC-HS512");

	@Override
	public boolean isValid(final String alg) {
		return alg != null && ALGS.matcher(alg).matches();
	}
}
