/*
 * Forwards addParameters to a wrapped HasAdditionalParameters, which subclasses reach through
 * getDelegate and can override.
 */
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;

public class HasAdditionalParametersDelegate implements HasAdditionalParameters {
    private final HasAdditionalParameters m_delegate;

    public HasAdditionalParametersDelegate(HasAdditionalParameters delegate) {
        m_delegate = delegate;
    }

    protected HasAdditionalParameters getDelegate() {
        return m_delegate;
    }

    @Override
    public void addParameters(FormUrlEncodedContentWriter contentWriter) {
        // A null delegate adds no parameters rather than failing.
        if (getDelegate() == null) return;
        getDelegate().addParameters(contentWriter);
    }
}
