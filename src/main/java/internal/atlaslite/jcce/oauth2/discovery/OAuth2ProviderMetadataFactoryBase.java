package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.content.JsonContentReader;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fetches and checks a provider's metadata document from its well-known locations.
 *
 * @param <M> the metadata type made
 * @param <F> the concrete factory type
 */
public abstract class OAuth2ProviderMetadataFactoryBase<M extends OAuth2ProviderMetadataBase<M>, F extends OAuth2ProviderMetadataFactoryBase<M, F>> {
	/**
	 * The well-known locations tried, and their order.
	 */
	public enum LocationOrder {
		/** Only the suffix inserted between host and path (RFC 8414 section 3). */
		RFC8414_ONLY,
		/** Only the suffix appended to the issuer (OpenID Connect Discovery style). */
		APPENDED_ONLY,
		/** The RFC 8414 location, then the appended one (the default). */
		RFC8414_THEN_APPENDED,
		/** The appended location, then the RFC 8414 one. */
		APPENDED_THEN_RFC8414
	}

	private final CommonLogger m_logger;
	private LocationOrder m_locationOrder = LocationOrder.RFC8414_THEN_APPENDED;
	private SSLSocketFactory m_socketFactory;
	private HostnameVerifier m_hostnameVerifier;
	private boolean m_validateIssuer = true;

	/**
	 * Creates a factory.
	 *
	 * @param logger the logger of the requests; {@code null} for none
	 */
	protected OAuth2ProviderMetadataFactoryBase(final CommonLogger logger) {
		m_logger = (logger != null) ? logger : NullCommonLogger.INSTANCE;
	}

	/**
	 * Gets the well-known URI suffix of the metadata document, e.g. {@code openid-configuration}.
	 *
	 * @return the suffix
	 */
	protected abstract String getWellKnownSuffix();

	/**
	 * Creates an empty metadata object to fill.
	 *
	 * @return the new object
	 */
	protected abstract M newMetadata();

	/**
	 * Gets the locations tried and their order.
	 *
	 * @return the location order
	 */
	public LocationOrder getLocationOrder() {
		return m_locationOrder;
	}

	/**
	 * Sets the locations tried and their order.
	 *
	 * @param order the location order; {@code null} for the default
	 */
	public void setLocationOrder(final LocationOrder order) {
		m_locationOrder = (order != null) ? order : LocationOrder.RFC8414_THEN_APPENDED;
	}

	/**
	 * Sets the socket factory for HTTPS requests.
	 *
	 * @param factory the factory; {@code null} for the default
	 */
	public void setSocketFactory(final SSLSocketFactory factory) {
		m_socketFactory = factory;
	}

	/**
	 * Sets the hostname verifier for HTTPS requests.
	 *
	 * @param verifier the verifier; {@code null} for the default
	 */
	public void setHostnameVerifier(final HostnameVerifier verifier) {
		m_hostnameVerifier = verifier;
	}

	/**
	 * Indicates if the document's issuer must equal the issuer asked for.
	 *
	 * @return {@code true} if checked (the default)
	 */
	public boolean isValidateIssuer() {
		return m_validateIssuer;
	}

	/**
	 * Sets if the document's issuer must equal the issuer asked for.
	 *
	 * @param validateIssuer {@code true} to check it
	 */
	public void setValidateIssuer(final boolean validateIssuer) {
		m_validateIssuer = validateIssuer;
	}

	/**
	 * Fetches the issuer's metadata from the first location that answers with success, and
	 * checks it.
	 *
	 * @param issuer the issuer identifier
	 * @return the metadata
	 * @throws MalformedURLException if the issuer is not a valid URL
	 * @throws ProviderMetadataValidationException if the document lacks an issuer or names another
	 * @throws IOException if an I/O error occurs or the document cannot be parsed
	 * @throws HttpException if every location answers with a non-success status (the last one)
	 */
	public M newInstanceFromProvider(final String issuer)
			throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		final URL url = new URL(issuer);
		final String path = stripTrailingSlashes(url.getPath());
		final String inserted = url.getProtocol() + "://" + url.getAuthority() + "/.well-known/" + getWellKnownSuffix() + path;
		final String appended = stripTrailingSlashes(issuer) + "/.well-known/" + getWellKnownSuffix();
		final List<String> locations = new ArrayList<String>();
		if (m_locationOrder != LocationOrder.APPENDED_ONLY)
			locations.add(inserted);
		if (m_locationOrder != LocationOrder.RFC8414_ONLY && !locations.contains(appended))
			locations.add(m_locationOrder == LocationOrder.APPENDED_THEN_RFC8414 ? 0 : locations.size(), appended);

		M result = null;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, m_logger)) {
			StringUtil.labelTerse(log, "Reading provider metadata for " + issuer, 0);
			for (int i = 0; result == null; i++) {
				final JsonRequest<M, HttpException> request = new JsonRequest<M, HttpException>(HttpMethod.GET, locations.get(i),
						new JsonContentReader<M>(newMetadata()), null, null, null, m_socketFactory, m_hostnameVerifier);
				request.setLogMessageBuilder(log);
				request.setLogIndentLevel(1);
				try {
					result = request.issue();
				} catch (final HttpException x) {
					if (i == locations.size() - 1)
						throw x;
				}
			}
		}

		final String mdIssuer = result.getIssuer();
		if (!StringUtil.isDefined(mdIssuer))
			throw new ProviderMetadataValidationException("Provider metadata for " + issuer + " has no issuer");
		if (m_validateIssuer && !mdIssuer.equals(issuer))
			throw new ProviderMetadataValidationException("Provider metadata issuer " + mdIssuer + " does not match " + issuer);
		return result;
	}

	private static String stripTrailingSlashes(final String value) {
		int end = value.length();
		while (end > 0 && value.charAt(end - 1) == '/')
			end--;
		return value.substring(0, end);
	}
}
