/*
 * Checks GrantType's two string forms, the XML name used as a key in additional-parameter JSON and
 * the OAuth grant_type value, and checks where per-grant and delegate parameters land in the token
 * request body.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class GrantTypeTest extends ProviderTestBase {
	@Test
	void grantTypesAndDelegatedParametersReachTheTokenRequest() throws Exception {
		final OpenIdConnectClient client = newOidcClient();
		// JSON keys are GrantType XML names, so the refresh grant is keyed "refresh" and not
		// "refresh_token".
		client.setAdditionalAuthParams("{\"password\":{\"p\":\"1\"},\"client_credentials\":{\"c\":\"2\"},\"refresh\":{\"r\":\"3\"}}");
		client.resourceOwnerCredentialsGrant("alice", "pw");
		// The grant's own parameters follow grant_type directly and come before username and
		// password.
		assertEquals("grant_type=password&p=1&username=alice&password=pw", takeRequest("/token").getBody().readUtf8());
		// A delegate's writer adds its parameters after the per-grant ones, and ':' is
		// form-encoded as %3A.
		client.clientCredentialsGrant(CLIENT_ID, new HasAdditionalParametersDelegate(writer -> writer.addValue("resource", "urn:api")));
		assertEquals("grant_type=client_credentials&c=2&resource=urn%3Aapi", takeRequest("/token").getBody().readUtf8());
		// A null delegate adds nothing.
		client.clientCredentialsGrant(CLIENT_ID, new HasAdditionalParametersDelegate(null));
		assertEquals("grant_type=client_credentials&c=2", takeRequest("/token").getBody().readUtf8());
	}

	@Test
	void grantTypeValues() {
		for (final GrantType type : GrantType.values())
			assertSame(type, GrantType.ALL.fromXml(type.toXml()));
		// "authorization_code" is a parameter value, not an XML name, so fromXml returns null.
		assertNull(GrantType.ALL.fromXml("authorization_code"));
		assertEquals("ext", GrantType.EXTENSION.toXml());

		assertSame(GrantType.CODE, GrantType.fromParameterValue("authorization_code"));
		assertSame(GrantType.PASSWORD, GrantType.fromParameterValue("password"));
		assertSame(GrantType.CLIENT, GrantType.fromParameterValue("client_credentials"));
		assertSame(GrantType.REFRESH, GrantType.fromParameterValue("refresh_token"));
		assertSame(GrantType.IMPLICIT, GrantType.fromParameterValue("implicit"));
		// A URN grant type such as jwt-bearer maps to EXTENSION.
		assertSame(GrantType.EXTENSION, GrantType.fromParameterValue("urn:ietf:params:oauth:grant-type:jwt-bearer"));
		// The response type "code", the empty string and null all give null rather than an
		// exception.
		assertNull(GrantType.fromParameterValue("code"));
		assertNull(GrantType.fromParameterValue(""));
		assertNull(GrantType.fromParameterValue(null));
	}
}
