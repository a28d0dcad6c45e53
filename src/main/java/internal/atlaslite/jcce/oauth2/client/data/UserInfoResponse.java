package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONObjectHandler;
import internal.atlaslite.jcce.jwt.JWTClaims;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The claims a UserInfo endpoint returned.
 */
public class UserInfoResponse implements JSONObjectHandler {
	private final Map<String, Collection<String>> m_claims = new LinkedHashMap<String, Collection<String>>();

	@Override
	public void handleObject(final Map<String, Object> object) {
		m_claims.clear();
		for (final Map.Entry<String, Object> member : object.entrySet())
			m_claims.put(member.getKey(), JWTClaims.toStrings(member.getValue()));
	}

	/**
	 * Gets the claims, each with its values as strings (an array gives one string per item).
	 *
	 * @return the claims by name
	 */
	public Map<String, Collection<String>> getClaims() {
		return m_claims;
	}
}
