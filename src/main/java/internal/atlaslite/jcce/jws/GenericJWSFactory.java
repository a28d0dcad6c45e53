package internal.atlaslite.jcce.jws;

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
 * Recognizes compact JWS serializations and parses their headers.
 */
public final class GenericJWSFactory {
	private static final GenericJWSFactory INSTANCE = new GenericJWSFactory();
	private static final Pattern COMPACT = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]*){2}");

	private GenericJWSFactory() {
	}

	/**
	 * Gets the shared instance.
	 *
	 * @return the factory
	 */
	public static GenericJWSFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Indicates if the value looks like a compact JWS: three dot-separated base64url parts.
	 *
	 * @param value the value; may be {@code null}
	 * @return {@code true} if so
	 */
	public boolean isLikelyCompactSerialization(final String value) {
		return value != null && COMPACT.matcher(value).matches();
	}

	/**
	 * Gets the factory of JWS headers.
	 *
	 * @return this factory
	 */
	public GenericJWSFactory getHeaderFactory() {
		return this;
	}

	/**
	 * Parses a JWS header.
	 *
	 * @param base64urlHeader the base64url-encoded header
	 * @return the header
	 * @throws JWValidationException if it is not a valid JWS header (e.g. no {@code alg})
	 * @throws JSONParseException if it is not base64url-encoded JSON
	 */
	public JWSHeader newInstance(final String base64urlHeader) throws JWValidationException, JSONParseException {
		final Map<String, Object> json;
		try {
			json = JSONObjectUtils.parse(new String(Base64.getUrlDecoder().decode(base64urlHeader), StandardCharsets.UTF_8));
		} catch (final RuntimeException | ParseException x) {
			throw new JSONParseException("Invalid JOSE header: " + x.getMessage(), x);
		}
		try {
			return new JWSHeader(com.nimbusds.jose.JWSHeader.parse(json, new Base64URL(base64urlHeader)));
		} catch (final ParseException | RuntimeException x) {
			// nimbus throws unchecked exceptions on some malformed headers (e.g. a JWE without enc)
			throw new JWValidationException("Invalid JWS header: " + x.getMessage(), x);
		}
	}
}
