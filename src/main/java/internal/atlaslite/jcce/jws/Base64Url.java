package internal.atlaslite.jcce.jws;

import java.util.Base64;

/**
 * Base64url encoding (RFC 4648 section 5) as JOSE uses it: without padding.
 */
public final class Base64Url {
	private Base64Url() {
	}

	/**
	 * Encodes octets.
	 *
	 * @param data the octets
	 * @return the base64url text without padding
	 */
	public static String encode(final byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
