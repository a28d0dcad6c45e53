package internal.atlaslite.jcce.json;

import com.nimbusds.jose.util.JSONStringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes JSON values: compact, or with indentation, one member or item a line indented by the
 * whitespace.
 */
public class JSONSerializer {
	private final Writer m_writer;
	private boolean m_indent;
	private String m_whitespace = "";

	/**
	 * Creates a serializer.
	 *
	 * @param writer the destination
	 */
	public JSONSerializer(final Writer writer) {
		m_writer = writer;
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
	 * Sets the whitespace used for one indent level.
	 *
	 * @param whitespace the whitespace
	 */
	public void setWhitespace(final String whitespace) {
		m_whitespace = whitespace;
	}

	/**
	 * Writes a value: a Map as an object, a Collection as an array, a String as a string, any
	 * other value as its text.
	 *
	 * @param value the value
	 * @throws IOException if an I/O error occurs
	 */
	public void write(final Object value) throws IOException {
		write(value, 0);
	}

	private void write(final Object value, final int depth) throws IOException {
		if (value instanceof Map) {
			writeItems('{', ((Map<?, ?>) value).entrySet().iterator(), '}', depth);
		} else if (value instanceof Collection) {
			writeItems('[', ((Collection<?>) value).iterator(), ']', depth);
		} else if (value instanceof String) {
			m_writer.write(JSONStringUtils.toJSONString((String) value));
		} else {
			m_writer.write(String.valueOf(value));
		}
	}

	private void writeItems(final char open, final Iterator<?> items, final char close, final int depth) throws IOException {
		m_writer.write(open);
		boolean any = false;
		while (items.hasNext()) {
			if (any)
				m_writer.write(',');
			any = true;
			newLine(depth + 1);
			final Object item = items.next();
			if (item instanceof Map.Entry) {
				m_writer.write(JSONStringUtils.toJSONString(String.valueOf(((Map.Entry<?, ?>) item).getKey())));
				m_writer.write(m_indent ? ": " : ":");
				write(((Map.Entry<?, ?>) item).getValue(), depth + 1);
			} else {
				write(item, depth + 1);
			}
		}
		if (any)
			newLine(depth);
		m_writer.write(close);
	}

	private void newLine(final int depth) throws IOException {
		if (m_indent)
			m_writer.write("\n" + m_whitespace.repeat(depth));
	}
}
