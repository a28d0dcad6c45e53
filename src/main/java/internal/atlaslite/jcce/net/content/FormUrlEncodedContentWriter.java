package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.uri.FormQuery;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers {@code application/x-www-form-urlencoded} request content. Sensitive values, and
 * values given as characters, are masked in logs.
 */
public class FormUrlEncodedContentWriter {
	/** The content type of the written content. */
	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	private static final String MASK = "*****";

	private final List<String> m_content = new ArrayList<String>();
	private final List<String> m_logContent = new ArrayList<String>();

	/**
	 * Adds a value; a {@code null} value is not added.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void addValue(final String name, final String value) {
		if (value != null)
			add(name, FormQuery.encode(value), false);
	}

	/**
	 * Adds a secret value, masked in logs; a {@code null} value is not added.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void addValue(final String name, final char[] value) {
		if (value != null)
			add(name, FormQuery.encode(CharBuffer.wrap(value)), true);
	}

	/**
	 * Adds a value masked in logs; a {@code null} value is not added.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void addSensitiveValue(final String name, final String value) {
		if (value != null)
			add(name, FormQuery.encode(value), true);
	}

	private void add(final String name, final CharSequence encodedValue, final boolean sensitive) {
		final String encodedName = FormQuery.encode(name).toString();
		m_content.add(encodedName + "=" + encodedValue);
		m_logContent.add(encodedName + "=" + (sensitive ? MASK : encodedValue));
	}

	/**
	 * Gets the encoded content.
	 *
	 * @return the {@code name=value&...} content
	 */
	public String getEncodedContent() {
		return String.join("&", m_content);
	}

	/**
	 * Gets the encoded content with sensitive values masked.
	 *
	 * @return the content to log
	 */
	public String toLogString() {
		return String.join("&", m_logContent);
	}
}
