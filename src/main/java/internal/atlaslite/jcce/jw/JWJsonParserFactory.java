package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.json.JSONParser;

import java.io.Reader;

/**
 * Makes the JSON parsers used for JOSE and JWT content.
 */
public final class JWJsonParserFactory {
	private static final JWJsonParserFactory INSTANCE = new JWJsonParserFactory();

	private JWJsonParserFactory() {
	}

	/**
	 * Gets the shared factory.
	 *
	 * @return the factory
	 */
	public static JWJsonParserFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Makes a parser of the reader's content.
	 *
	 * @param reader the source
	 * @return the parser
	 */
	public JSONParser newParser(final Reader reader) {
		return new JSONParser(reader);
	}
}
