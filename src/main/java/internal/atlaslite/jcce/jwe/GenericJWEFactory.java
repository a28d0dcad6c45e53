package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEHeaderFactory;
import internal.atlaslite.jcce.jw.JWValidationException;

import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;
import java.util.Map;

/**
 * Recognizes compact JWE serializations (five dot-separated parts) and parses their headers.
 */
public final class GenericJWEFactory extends JOSEHeaderFactory<JWEHeader> {
	private static final GenericJWEFactory INSTANCE = new GenericJWEFactory();

	private GenericJWEFactory() {
		super(5);
	}

	/**
	 * Gets the shared instance.
	 *
	 * @return the factory
	 */
	public static GenericJWEFactory getInstance() {
		return INSTANCE;
	}

	@Override
	protected JWEHeader parse(final Map<String, Object> json, final Base64URL encoded) throws ParseException, JWValidationException {
		return new JWEHeader(com.nimbusds.jose.JWEHeader.parse(json, encoded));
	}
}
