package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jose.JOSEHeaderFactory;
import internal.atlaslite.jcce.jw.JWValidationException;

import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;
import java.util.Map;

/**
 * Recognizes compact JWS serializations (three dot-separated parts) and parses their headers.
 */
public final class GenericJWSFactory extends JOSEHeaderFactory<JWSHeader> {
	private static final GenericJWSFactory INSTANCE = new GenericJWSFactory();

	private GenericJWSFactory() {
		super(3);
	}

	/**
	 * Gets the shared instance.
	 *
	 * @return the factory
	 */
	public static GenericJWSFactory getInstance() {
		return INSTANCE;
	}

	@Override
	protected JWSHeader parse(final Map<String, Object> json, final Base64URL encoded) throws ParseException, JWValidationException {
		return new JWSHeader(com.nimbusds.jose.JWSHeader.parse(json, encoded));
	}
}
