/*
 * Combines several key selectors into one, asking them in a fixed order for each kind of lookup
 * and returning the first key found. Every lookup method passes its arguments unchanged to the
 * shared first helper.
 */
package internal.atlaslite.jcce.jose;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.function.Function;

import javax.crypto.SecretKey;

/**
 * A key selector over several selectors: each lookup returns the first non-{@code null} answer
 * of its selectors, in order.
 */
public class ManifoldKeySelector implements JOSEKeySelector {
	private final JOSEKeySelector[] m_selectors;

	/**
	 * Creates the selector.
	 *
	 * @param selectors the selectors to ask, in order; {@code null} items are skipped
	 */
	public ManifoldKeySelector(final JOSEKeySelector... selectors) {
		// The array is cloned so later changes to the caller's array do not alter the order; a
		// null array leaves no selectors, so every lookup returns null.
		m_selectors = (selectors != null) ? selectors.clone() : new JOSEKeySelector[0];
	}

	/**
	 * Stops at the first non-null result, so later selectors are not asked; e.g. with [null, A
	 * answering null, B answering k, C] the result is k and C is never called.
	 */
	private <T> T first(final Function<JOSEKeySelector, T> lookup) {
		for (final JOSEKeySelector selector : m_selectors) {
			final T result = (selector != null) ? lookup.apply(selector) : null;
			if (result != null)
				return result;
		}
		return null;
	}

	@Override
	public PublicKey getPublicKey(final String alg, final String keyId) {
		return first(s -> s.getPublicKey(alg, keyId));
	}

	@Override
	public PublicKey getPublicKey(final String alg, final byte[] thumbprint) {
		return first(s -> s.getPublicKey(alg, thumbprint));
	}

	@Override
	public PublicKey getPublicKey(final String alg, final X509Certificate certificate) {
		return first(s -> s.getPublicKey(alg, certificate));
	}

	@Override
	public SecretKey getSymmetricKey(final String alg, final String keyId) {
		return first(s -> s.getSymmetricKey(alg, keyId));
	}

	@Override
	public PrivateKey getPrivateKey(final String alg, final String keyId) {
		return first(s -> s.getPrivateKey(alg, keyId));
	}

	@Override
	public PrivateKey getPrivateKey(final String alg, final byte[] thumbprint) {
		return first(s -> s.getPrivateKey(alg, thumbprint));
	}

	@Override
	public PrivateKey getPrivateKey(final String alg, final X509Certificate certificate) {
		return first(s -> s.getPrivateKey(alg, certificate));
	}
}
