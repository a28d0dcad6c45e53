package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONObjectHandler;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The claims of a token.
 */
public class JWTClaims implements JSONObjectHandler {
	private Map<String, Object> m_claims = new LinkedHashMap<String, Object>();

	@Override
	public void handleObject(final Map<String, Object> object) {
		m_claims = object;
	}

	/**
	 * Gets a claim as a string: a string claim as is, another value as its text.
	 *
	 * @param name the claim name
	 * @return the value; {@code null} if absent
	 */
	public String getStringValue(final String name) {
		final Object value = m_claims.get(name);
		return (value != null) ? String.valueOf(value) : null;
	}

	/**
	 * Gets a claim as strings: a single value gives one string, an array its items as strings.
	 *
	 * @param name the claim name
	 * @return the values; empty if absent, never {@code null}
	 */
	public Collection<? extends String> getArrayOfStringsValue(final String name) {
		return toStrings(m_claims.get(name));
	}

	/**
	 * Gets the names of the claims.
	 *
	 * @return the claim names
	 */
	public Collection<? extends String> getValueNames() {
		return Collections.unmodifiableCollection(m_claims.keySet());
	}

	/**
	 * Converts a JSON value to strings: {@code null} gives none, an array its items' text, any
	 * other value its text. The text of an object is its JSON.
	 *
	 * @param value the JSON value
	 * @return the strings; never {@code null}
	 */
	public static Collection<String> toStrings(final Object value) {
		final Collection<String> result = new ArrayList<String>();
		if (value instanceof Collection) {
			for (final Object item : (Collection<?>) value) {
				if (item != null)
					result.add(toText(item));
			}
		} else if (value != null) {
			result.add(toText(value));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static String toText(final Object value) {
		return (value instanceof Map) ? JSONObjectUtils.toJSONString((Map<String, ?>) value) : String.valueOf(value);
	}
}
