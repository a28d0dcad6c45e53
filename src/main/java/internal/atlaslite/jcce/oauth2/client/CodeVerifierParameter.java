package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;

/**
 * The PKCE {@code code_verifier} parameter of an authorization code grant (RFC 7636).
 */
public class CodeVerifierParameter implements HasAdditionalParameters {
	private final String m_codeVerifier;

	/**
	 * Creates the parameter.
	 *
	 * @param codeVerifier the code verifier whose challenge was sent in the authorization request
	 */
	public CodeVerifierParameter(final String codeVerifier) {
		m_codeVerifier = codeVerifier;
	}

	@Override
	public void addParameters(final FormUrlEncodedContentWriter contentWriter) {
		contentWriter.addSensitiveValue("code_verifier", m_codeVerifier);
	}
}
