package internal.atlaslite.jcce.jwe;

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
 * Recognizes compact JWE serializations and parses their headers.
 */
public final class GenericJWEFactory {
	private static final GenericJWEFactory INSTANCE = new GenericJWEFactory();
	private static final Pattern COMPACT = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]*){4}");

	private GenericJWEFactory() {
	}

	/**
	 * Gets the shared instance.
	 *
	 * @return the factory
	 */
	public static GenericJWEFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Indicates if the value looks like a compact JWE: five dot-separated base64url parts.
	 *
	 * @param value the value; may be {@code null}
	 * @return {@code true} if so
	 */
	public boolean isLikelyCompactSerialization(final String value) {
		return value != null && COMPACT.matcher(value).matches();
	}

	/**
	 * Gets the factory of JWE headers.
	 *
	 * @return this factory
	 */
	public GenericJWEFactory getHeaderFactory() {
		return this;
	}

	/**
	 * Parses a JWE header.
	 *
	 * @param base64urlHeader the base64url-encoded header
	 * @return the header
	 * @throws JWValidationException if it is not a valid JWE header (e.g. no {@code alg} or {@code enc})
	 * @throws JSONParseException if it is not base64url-encoded JSON
	 */
	public JWEHeader newInstance(final String base64urlHeader) throws JWValidationException, JSONParseException {
		final Map<String, Object> json;
		try {
			json = JSONObjectUtils.parse(new String(Base64.getUrlDecoder().decode(base64urlHeader), StandardCharsets.UTF_8));
		} catch (final RuntimeException | ParseException x) {
			throw new JSONParseException("Invalid JOSE header: " + x.getMessage(), x);
		}
		try {
			return new JWEHeader(com.nimbusds.jose.JWEHeader.parse(json, new Base64URL(base64urlHeader)));
		} catch (final ParseException | RuntimeException x) {
			// nimbus throws unchecked exceptions on some malformed headers (e.g. a JWE without enc)
			throw new JWValidationException("Invalid JWE header: " + x.getMessage(), x);
		}
	}
}
