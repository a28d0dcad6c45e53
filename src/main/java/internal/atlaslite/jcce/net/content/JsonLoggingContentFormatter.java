package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.JSONSerializer;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats a JSON body for a log, masking the values of sensitive members (or of all members).
 */
public class JsonLoggingContentFormatter {
	private static final String MASK = "*****";

	private Collection<? extends String> m_sensitiveNames = Collections.emptyList();
	private boolean m_allSensitive;
	private boolean m_indent;
	private String m_whitespace = "";

	/**
	 * Sets the names of the members whose values are masked.
	 *
	 * @param names the member names
	 */
	public void setSensitiveMemberNames(final Collection<? extends String> names) {
		m_sensitiveNames = (names != null) ? names : Collections.<String>emptyList();
	}

	/**
	 * Sets if the values of all members are masked.
	 *
	 * @param allSensitive {@code true} to mask every value
	 */
	public void setAllSensitive(final boolean allSensitive) {
		m_allSensitive = allSensitive;
	}

	/**
	 * Sets if the output is indented.
	 *
	 * @param indent {@code true} to indent
	 */
	public void setIndent(final boolean indent) {
		m_indent = indent;
	}

	/**
	 * Sets the whitespace of one indent level.
	 *
	 * @param whitespace the whitespace
	 */
	public void setWhitespace(final String whitespace) {
		m_whitespace = whitespace;
	}

	/**
	 * Formats the JSON content; content that is not a JSON object is masked whole.
	 *
	 * @param content the content
	 * @return the content to log
	 */
	public String format(final String content) {
		final Map<String, Object> masked = new LinkedHashMap<String, Object>();
		try {
			for (final Map.Entry<String, Object> member : JSONObjectUtils.parse(content).entrySet()) {
				final boolean sensitive = m_allSensitive || m_sensitiveNames.contains(member.getKey());
				masked.put(member.getKey(), sensitive ? MASK : member.getValue());
			}
			final StringWriter out = new StringWriter();
			final JSONSerializer serializer = new JSONSerializer(out);
			serializer.setIndent(m_indent);
			serializer.setWhitespace(m_whitespace);
			serializer.write(masked);
			return out.toString();
		} catch (final ParseException | IOException x) {
			return MASK;
		}
	}
}
