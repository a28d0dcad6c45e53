package internal.atlaslite.jcce.oauth2.client.util;

/**
 * The format of a token, as far as the client can tell.
 */
public enum TokenFormat {
	/** A JWS-signed JWT. */
	SIGNED,
	/** A JWE encrypted with a symmetric key. */
	ENCRYPTED_SYMMETRIC,
	/** A JWE encrypted with an asymmetric key. */
	ENCRYPTED_ASYMMETIC,
	/** Not a JWT the client can read. */
	OPAQUE
}
