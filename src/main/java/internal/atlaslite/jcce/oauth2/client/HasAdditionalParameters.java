package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;

/**
 * Adds parameters to a request's form content.
 */
public interface HasAdditionalParameters {
	/**
	 * Adds the parameters.
	 *
	 * @param contentWriter the form content of the request
	 */
	void addParameters(FormUrlEncodedContentWriter contentWriter);
}
