package internal.atlaslite.jcce.jwa;

import java.util.regex.Pattern;

/**
 * Classifies JSON Web Algorithms (RFC 7518) by name.
 */
public final class JWA {
	private static final Pattern SIGNATURE = Pattern.compile("(RS|PS|ES)(256|384|512)|ES256K|EdDSA|Ed25519|Ed448");
	private static final Pattern MAC = Pattern.compile("HS(256|384|512)");
	private static final Pattern ASYMMETRIC_KEY = Pattern.compile("RSA1_5|RSA-OAEP.*|ECDH-ES.*");

	private JWA() {
	}

	/**
	 * Indicates if the algorithm is a JWS digital signature algorithm (RS*, PS*, ES*, EdDSA).
	 *
	 * @param alg the algorithm name; may be {@code null}
	 * @return {@code true} if so
	 */
	public static boolean isSignatureAlgorithm(final String alg) {
		return alg != null && SIGNATURE.matcher(alg).matches();
	}

	/**
	 * Indicates if the algorithm is a JWS MAC algorithm (HS*).
	 *
	 * @param alg the algorithm name; may be {@code null}
	 * @return {@code true} if so
	 */
	public static boolean isMacAlgorithm(final String alg) {
		return alg != null && MAC.matcher(alg).matches();
	}

	/**
	 * Indicates if the algorithm is a JWE key management algorithm that uses an asymmetric key
	 * (RSA1_5, RSA-OAEP*, ECDH-ES*).
	 *
	 * @param alg the algorithm name; may be {@code null}
	 * @return {@code true} if so
	 */
	public static boolean isAsymmetricKeyAlgorithm(final String alg) {
		return alg != null && ASYMMETRIC_KEY.matcher(alg).matches();
	}
}
