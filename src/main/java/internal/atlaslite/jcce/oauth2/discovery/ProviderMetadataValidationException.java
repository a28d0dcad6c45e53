package internal.atlaslite.jcce.oauth2.discovery;

/**
 * Thrown when a provider's metadata document is not acceptable.
 */
public class ProviderMetadataValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message what is wrong with the document
	 */
	public ProviderMetadataValidationException(final String message) {
		super(message);
	}
}
