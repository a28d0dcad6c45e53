package internal.atlaslite.jcce.jose;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Selects the keys of JOSE objects. Each method returns {@code null} where it has no such key.
 * A thumbprint is the SHA-1 ({@code x5t}, 20 octets) or SHA-256 ({@code x5t#S256}, 32 octets)
 * digest of a certificate's DER encoding.
 */
public interface JOSEKeySelector {
	/**
	 * Gets a public key by key id.
	 *
	 * @param alg the algorithm the key is for
	 * @param keyId the key id
	 * @return the key; {@code null} if none
	 */
	PublicKey getPublicKey(String alg, String keyId);

	/**
	 * Gets a public key by certificate thumbprint.
	 *
	 * @param alg the algorithm the key is for
	 * @param thumbprint the SHA-1 or SHA-256 thumbprint
	 * @return the key; {@code null} if none
	 */
	PublicKey getPublicKey(String alg, byte[] thumbprint);

	/**
	 * Gets a public key by certificate.
	 *
	 * @param alg the algorithm the key is for
	 * @param certificate the certificate
	 * @return the key; {@code null} if none
	 */
	PublicKey getPublicKey(String alg, X509Certificate certificate);

	/**
	 * Gets a symmetric key by key id.
	 *
	 * @param alg the algorithm the key is for
	 * @param keyId the key id
	 * @return the key; {@code null} if none
	 */
	SecretKey getSymmetricKey(String alg, String keyId);

	/**
	 * Gets a private key by key id.
	 *
	 * @param alg the algorithm the key is for
	 * @param keyId the key id
	 * @return the key; {@code null} if none
	 */
	PrivateKey getPrivateKey(String alg, String keyId);

	/**
	 * Gets a private key by certificate thumbprint.
	 *
	 * @param alg the algorithm the key is for
	 * @param thumbprint the SHA-1 or SHA-256 thumbprint
	 * @return the key; {@code null} if none
	 */
	PrivateKey getPrivateKey(String alg, byte[] thumbprint);

	/**
	 * Gets a private key by certificate.
	 *
	 * @param alg the algorithm the key is for
	 * @param certificate the certificate
	 * @return the key; {@code null} if none
	 */
	PrivateKey getPrivateKey(String alg, X509Certificate certificate);
}
