package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.json.JSONObjectHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONSerializer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Reads and writes a client's additional authorization parameters as JSON: one object keyed by
 * {@link GrantType#toXml()}, each holding an object of parameter names to string values.
 */
class AdditionalAuthParams implements JSONObjectHandler {
	private final OAuth2ClientBase<?> m_client;

	/**
	 * Creates the reader and writer of the client's parameters.
	 *
	 * @param client the client
	 */
	AdditionalAuthParams(final OAuth2ClientBase<?> client) {
		m_client = client;
	}

	/**
	 * Replaces the parameters of each grant type that the object names.
	 */
	@Override
	public void handleObject(final Map<String, Object> object) throws JSONParseException {
		for (final Entry<String, Object> type : object.entrySet()) {
			final GrantType grantType = GrantType.ALL.fromXml(type.getKey());
			if (grantType == null || !(type.getValue() instanceof Map))
				throw new JSONParseException("Invalid additional parameters of grant type " + type.getKey(), null);
			final Map<String, String> params = new LinkedHashMap<String, String>();
			for (final Entry<?, ?> param : ((Map<?, ?>) type.getValue()).entrySet())
				params.put(String.valueOf(param.getKey()), (param.getValue() != null) ? String.valueOf(param.getValue()) : null);
			m_client.setAdditionalAuthParams(grantType, params);
		}
	}

	/**
	 * Writes the parameters of each grant type that has any.
	 *
	 * @param out the serializer to write to
	 * @throws IOException if an I/O error occurs
	 */
	public void toJson(final JSONSerializer out) throws IOException {
		final Map<String, Object> object = new LinkedHashMap<String, Object>();
		for (final GrantType grantType : GrantType.values()) {
			final Map<String, String> params = new LinkedHashMap<String, String>();
			for (final Entry<? extends String, ? extends String> param : m_client.getAdditionalAuthParams(grantType))
				params.put(param.getKey(), param.getValue());
			if (!params.isEmpty())
				object.put(grantType.toXml(), params);
		}
		out.write(object);
	}
}
