package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Recognizes the compact serializations of one kind of JOSE object and parses their headers.
 *
 * @param <H> the header type
 */
public abstract class JOSEHeaderFactory<H extends JOSEHeader> {
	private final Pattern m_compact;

	/**
	 * Creates the factory.
	 *
	 * @param parts the number of dot-separated parts of the compact serialization
	 */
	protected JOSEHeaderFactory(final int parts) {
		m_compact = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]*){" + (parts - 1) + "}");
	}

	/**
	 * Indicates if the value looks like a compact serialization: the factory's number of
	 * dot-separated base64url parts.
	 *
	 * @param value the value; may be {@code null}
	 * @return {@code true} if so
	 */
	public boolean isLikelyCompactSerialization(final String value) {
		return value != null && m_compact.matcher(value).matches();
	}

	/**
	 * Gets the factory of headers.
	 *
	 * @return this factory
	 */
	public JOSEHeaderFactory<H> getHeaderFactory() {
		return this;
	}

	/**
	 * Parses a header.
	 *
	 * @param base64urlHeader the base64url-encoded header
	 * @return the header
	 * @throws JWValidationException if it is not a valid header of this kind (e.g. no {@code alg})
	 * @throws JSONParseException if it is not base64url-encoded JSON
	 */
	public H newInstance(final String base64urlHeader) throws JWValidationException, JSONParseException {
		final Map<String, Object> json;
		try {
			json = JSONObjectUtils.parse(new String(Base64.getUrlDecoder().decode(base64urlHeader), StandardCharsets.UTF_8));
		} catch (final RuntimeException | ParseException x) {
			throw new JSONParseException("Invalid JOSE header: " + x.getMessage(), x);
		}
		try {
			return parse(json, new Base64URL(base64urlHeader));
		} catch (final ParseException | RuntimeException x) {
			// nimbus throws unchecked exceptions on some malformed headers (e.g. a JWE without enc)
			throw new JWValidationException("Invalid JOSE header: " + x.getMessage(), x);
		}
	}

	/**
	 * Makes the header from its JSON members.
	 *
	 * @param json the members
	 * @param encoded the encoded header
	 * @return the header
	 * @throws ParseException if it is not a valid header of this kind
	 * @throws JWValidationException if it is not a valid header of this kind
	 */
	protected abstract H parse(Map<String, Object> json, Base64URL encoded) throws ParseException, JWValidationException;
}
