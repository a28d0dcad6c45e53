package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.util.HttpUtil.Authorization;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP request that sends form content (if any) and reads a JSON response.
 *
 * @param <T> the type of the response read
 * @param <E> the type of the error made from a non-success response
 */
public class JsonRequest<T, E extends HttpException> {
	/**
	 * Makes the error for a non-success response.
	 *
	 * @param <E> the error type
	 */
	public interface ErrorFactory<E extends HttpException> {
		/**
		 * Makes the error from the response.
		 *
		 * @param statusCode the HTTP status code
		 * @param message the HTTP status message
		 * @param content the response body; {@code null} if none
		 * @return the error; {@code null} if the body holds none
		 */
		E newInstance(int statusCode, String message, String content);
	}

	private final HttpMethod m_method;
	private final URL m_url;
	private final ResponseReader<T> m_reader;
	private final FormUrlEncodedContentWriter m_content;
	private final ErrorFactory<E> m_errorFactory;
	private final Proxy m_proxy;
	private final SSLSocketFactory m_socketFactory;
	private final HostnameVerifier m_hostnameVerifier;
	private Authorization m_authorization;
	private LogMessageBuilder m_log;
	private int m_logIndent;

	/**
	 * Creates a request.
	 *
	 * @param method the HTTP method
	 * @param url the URL
	 * @param reader the reader of a success body; {@code null} to ignore the body
	 * @param content the form content to send; {@code null} for none
	 * @param errorFactory makes the error of a non-success body; {@code null} for none
	 * @param proxy the proxy; {@code null} for none
	 * @param socketFactory the socket factory for HTTPS; {@code null} for the default
	 * @param hostnameVerifier the hostname verifier for HTTPS; {@code null} for the default
	 * @throws MalformedURLException if the URL is malformed
	 */
	public JsonRequest(final HttpMethod method, final String url, final ResponseReader<T> reader,
			final FormUrlEncodedContentWriter content, final ErrorFactory<E> errorFactory, final Proxy proxy,
			final SSLSocketFactory socketFactory, final HostnameVerifier hostnameVerifier) throws MalformedURLException {
		m_method = method;
		m_url = new URL(url);
		m_reader = reader;
		m_content = content;
		m_errorFactory = errorFactory;
		m_proxy = proxy;
		m_socketFactory = socketFactory;
		m_hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Sets the authorization to send.
	 *
	 * @param authorization the authorization; {@code null} for none
	 */
	public void setAuthorization(final Authorization authorization) {
		m_authorization = authorization;
	}

	/**
	 * Sets the builder of the request's log lines.
	 *
	 * @param log the builder; {@code null} for none
	 */
	public void setLogMessageBuilder(final LogMessageBuilder log) {
		m_log = log;
	}

	/**
	 * Sets the indent level of the request's log lines.
	 *
	 * @param indent the indent level
	 */
	public void setLogIndentLevel(final int indent) {
		m_logIndent = indent;
	}

	/**
	 * Sends the request and reads the response.
	 *
	 * @return what the reader read; {@code null} with no reader
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success status is received and the factory gives no error
	 * @throws E if a non-success status is received
	 */
	public T issue() throws IOException, HttpException, E {
		final HttpURLConnection conn = (HttpURLConnection) ((m_proxy != null) ? m_url.openConnection(m_proxy) : m_url.openConnection());
		try {
			if (conn instanceof HttpsURLConnection) {
				if (m_socketFactory != null)
					((HttpsURLConnection) conn).setSSLSocketFactory(m_socketFactory);
				if (m_hostnameVerifier != null)
					((HttpsURLConnection) conn).setHostnameVerifier(m_hostnameVerifier);
			}
			conn.setRequestMethod(m_method.name());
			conn.setRequestProperty("Accept", "application/json");
			if (m_authorization != null)
				conn.setRequestProperty("Authorization", m_authorization.getHeaderValue());
			logTerse(m_method + " " + m_url + ((m_authorization != null) ? " (" + m_authorization.getScheme() + " authorization)" : ""));
			if (m_content != null) {
				logVerbose(m_content.toLogString());
				final byte[] body = m_content.getEncodedContent().getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", FormUrlEncodedContentWriter.CONTENT_TYPE);
				try (final OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}

			final int status = conn.getResponseCode();
			final String message = conn.getResponseMessage();
			logTerse("HTTP " + status + " " + message);
			final boolean success = status >= 200 && status < 300;
			final InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
			final String content = (in != null) ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
			if (content != null && !content.isEmpty() && m_log != null && m_log.isLoggableVerbose())
				logVerbose((m_reader instanceof ContentFormatterBase) ? ((ContentFormatterBase) m_reader).formatForLog(content) : content);

			if (success)
				return (m_reader != null) ? m_reader.read(content) : null;

			final E error = (m_errorFactory != null) ? m_errorFactory.newInstance(status, message, content) : null;
			if (error != null)
				throw error;
			throw new HttpException(status, "HTTP " + status + " " + message + " from " + m_url);
		} finally {
			conn.disconnect();
		}
	}

	private void logTerse(final String line) {
		if (m_log != null)
			m_log.appendTerse(m_logIndent, line);
	}

	private void logVerbose(final String line) {
		if (m_log != null)
			m_log.appendVerbose(m_logIndent + 1, line);
	}
}
