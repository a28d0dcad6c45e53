package internal.atlaslite.jcce.uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * {@code application/x-www-form-urlencoded} encoding.
 */
public final class FormQuery {
	private FormQuery() {
	}

	/**
	 * Form-encodes the value with UTF-8.
	 *
	 * @param value the value to encode
	 * @return the encoded value
	 */
	public static CharSequence encode(final CharSequence value) {
		return URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
	}
}
