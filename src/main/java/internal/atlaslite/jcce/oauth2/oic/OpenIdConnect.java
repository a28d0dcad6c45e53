package internal.atlaslite.jcce.oauth2.oic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * OpenID Connect Core 1.0 helpers.
 */
public final class OpenIdConnect {
	private OpenIdConnect() {
	}

	/**
	 * Calculates a token hash ({@code at_hash}, {@code c_hash}) as OpenID Connect Core 3.1.3.6
	 * says: the left half of the hash of the token's ASCII octets, with the hash of the ID
	 * token's JWS algorithm.
	 *
	 * @param alg the JWS algorithm of the ID token, e.g. {@code RS256}
	 * @param token the token
	 * @return the left half of the hash
	 * @throws NoSuchAlgorithmException if the algorithm names no known hash
	 */
	public static byte[] calcTokenHash(final String alg, final String token) throws NoSuchAlgorithmException {
		final String hash;
		if (alg != null && alg.matches("(HS|RS|PS|ES)(256|384|512)|ES256K"))
			hash = "SHA-" + alg.substring(2, 5);
		else if ("EdDSA".equals(alg) || "Ed25519".equals(alg))
			hash = "SHA-512";
		else
			throw new NoSuchAlgorithmException("No token hash for algorithm " + alg);
		final byte[] digest = MessageDigest.getInstance(hash).digest(token.getBytes(StandardCharsets.US_ASCII));
		return Arrays.copyOf(digest, digest.length / 2);
	}
}
