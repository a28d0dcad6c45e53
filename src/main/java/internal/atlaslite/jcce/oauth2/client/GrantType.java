/*
 * Each constant carries a short XML name, returned by toXml and resolved by fromXml through
 * XMLEnumImpl, and the grant_type parameter value that fromParameterValue matches.
 */
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

public enum GrantType implements XMLEnum<GrantType> {
    ALL("all", "all"),
    IMPLICIT("implicit", "implicit"),
    CODE("code", "authorization_code"),
    PASSWORD("password", "password"),
    CLIENT("client_credentials", "client_credentials"),
    REFRESH("refresh", "refresh_token"),
    EXTENSION("ext", null);

    private final String m_xml, m_paramValue;

    private GrantType(String xml, String paramValue) {
        m_xml = xml;
        m_paramValue = paramValue;
    }

    @Override
    public GrantType fromXml(String value) {
        return XMLEnumImpl.fromXml(value, this);
    }

    public static GrantType fromParameterValue(String paramValue) {
        if (StringUtil.isDefined(paramValue)) {
            // URN-prefixed values map to EXTENSION here, since its null parameter value never
            // matches in the loop.
            if (paramValue.startsWith("urn:ietf:params:oauth:grant-type:")) return EXTENSION;
            for (GrantType g : values()) {
                if (paramValue.equals(g.m_paramValue)) return g;
            }
        }
        // Undefined or unknown values give null; "refresh" gives null, as REFRESH matches only
        // "refresh_token".
        return null;
    }

    public String toXml() {
        return m_xml;
    }

    @Override
    public GrantType[] enumValues() {
        return values();
    }
}
