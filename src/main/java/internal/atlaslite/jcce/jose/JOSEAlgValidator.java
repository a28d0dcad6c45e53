package internal.atlaslite.jcce.jose;

/**
 * Says whether a JOSE algorithm name is accepted.
 */
public interface JOSEAlgValidator {
	/**
	 * Indicates if the algorithm is accepted.
	 *
	 * @param alg the algorithm name, e.g. {@code RS256}
	 * @return {@code true} if accepted
	 */
	boolean isValid(String alg);
}
