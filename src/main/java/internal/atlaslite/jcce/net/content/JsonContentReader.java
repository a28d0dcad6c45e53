package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.JSONObjectHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.jw.JWJsonParserFactory;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a JSON response body into the object it was made with.
 *
 * @param <T> the type of the object filled
 */
public class JsonContentReader<T extends JSONObjectHandler> extends ContentFormatterBase implements ResponseReader<T> {
	private final T m_object;

	/**
	 * Creates a reader.
	 *
	 * @param object the object to fill
	 */
	public JsonContentReader(final T object) {
		m_object = object;
	}

	@Override
	public T read(final String content) throws IOException {
		final JSONParser parser = JWJsonParserFactory.getInstance().newParser(new StringReader((content != null) ? content : ""));
		parser.setHandler(m_object);
		try {
			parser.parse();
		} catch (final JSONParseException x) {
			throw new IOException(x.getMessage(), x);
		}
		return m_object;
	}
}
