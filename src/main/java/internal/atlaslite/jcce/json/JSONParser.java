package internal.atlaslite.jcce.json;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.text.ParseException;

/**
 * Parses a whole JSON object from a reader into plain Java values (Map, List, String, Number,
 * Boolean, {@code null}) and hands it to its handler.
 */
public class JSONParser {
	private final Reader m_reader;
	private JSONObjectHandler m_handler;

	/**
	 * Creates a parser.
	 *
	 * @param reader the source of the JSON content
	 */
	public JSONParser(final Reader reader) {
		m_reader = reader;
	}

	/**
	 * Sets the handler that takes the parsed object.
	 *
	 * @param handler the handler
	 */
	public void setHandler(final JSONObjectHandler handler) {
		m_handler = handler;
	}

	/**
	 * Parses the content and hands the object to the handler.
	 *
	 * @throws JSONParseException if the content is not a JSON object
	 */
	public void parse() throws JSONParseException {
		final StringWriter content = new StringWriter();
		try {
			m_reader.transferTo(content);
			m_handler.handleObject(JSONObjectUtils.parse(content.toString()));
		} catch (final IOException | ParseException x) {
			throw new JSONParseException("Invalid JSON object: " + x.getMessage(), x);
		}
	}
}
